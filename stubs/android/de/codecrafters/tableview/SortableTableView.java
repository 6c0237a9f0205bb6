// A replacement written for this project: no registry serves de.codecrafters.tableview. A TableView whose header
// cells with a comparator sort the rows: a first tap sorts ascending, a tap on the same column again reverses.
package de.codecrafters.tableview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.Comparator;
import java.util.function.IntFunction;

public class SortableTableView<T> extends TableView<T> {

    private final SparseArray<Comparator<T>> columnComparators = new SparseArray<>();
    /** Gives the arrow of a sortable column from its sort state: 1 ascending, -1 descending, 0 not sorted. */
    private IntFunction<Drawable> sortStateViewProvider = sortState -> null;
    private int sortedColumnIndex = -1;
    private boolean descending;

    public SortableTableView(Context context, AttributeSet attributes, int styleAttributes) {
        super(context, attributes, styleAttributes);
    }

    public void setColumnComparator(int columnIndex, Comparator<T> columnComparator) {
        columnComparators.put(columnIndex, columnComparator);
        renderHeader();
    }

    public void setHeaderSortStateViewProvider(IntFunction<Drawable> sortStateViewProvider) {
        this.sortStateViewProvider = sortStateViewProvider;
        renderHeader();
    }

    @Override
    protected View getHeaderCellView(int columnIndex) {
        final View title = super.getHeaderCellView(columnIndex);
        if (columnComparators.get(columnIndex) == null) return title;
        final LinearLayout cell = new LinearLayout(getContext());
        cell.setGravity(Gravity.CENTER_VERTICAL);
        cell.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        final ImageView arrow = new ImageView(getContext());
        arrow.setImageDrawable(sortStateViewProvider.apply(columnIndex != sortedColumnIndex ? 0 : descending ? -1 : 1));
        cell.addView(arrow);
        cell.setOnClickListener(view -> sortBy(columnIndex));
        return cell;
    }

    private void sortBy(int columnIndex) {
        descending = columnIndex == sortedColumnIndex && !descending;
        sortedColumnIndex = columnIndex;
        final Comparator<T> comparator = columnComparators.get(columnIndex);
        Collections.sort(dataAdapter.getData(), descending ? comparator.reversed() : comparator);
        dataAdapter.notifyDataSetChanged();
        renderHeader();
    }
}
