// A replacement written for this project: no registry serves de.codecrafters.tableview. Rows that show
// their long-press cells once long-pressed, until that row or another one is long-pressed.
package de.codecrafters.tableview.toolkit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import de.codecrafters.tableview.TableDataAdapter;
import de.codecrafters.tableview.TableView;

import java.util.List;

public abstract class LongPressAwareTableDataAdapter<T> extends TableDataAdapter<T> {

    private int longPressedRowIndex = -1;

    public LongPressAwareTableDataAdapter(Context context, List<T> data, TableView<T> tableView) {
        super(context, data, tableView);
    }

    public abstract View getDefaultCellView(int rowIndex, int columnIndex, ViewGroup parentView);

    public abstract View getLongPressCellView(int rowIndex, int columnIndex, ViewGroup parentView);

    @Override
    public View getCellView(int rowIndex, int columnIndex, ViewGroup parentView) {
        return rowIndex == longPressedRowIndex ? getLongPressCellView(rowIndex, columnIndex, parentView) : getDefaultCellView(rowIndex, columnIndex, parentView);
    }

    @Override
    protected boolean onRowLongPressed(int rowIndex) {
        longPressedRowIndex = rowIndex == longPressedRowIndex ? -1 : rowIndex;
        notifyDataSetChanged();
        return true;
    }
}
