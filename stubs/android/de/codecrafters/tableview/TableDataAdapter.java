// A replacement written for this project: no registry serves de.codecrafters.tableview. The rows of a TableView:
// each row lays out its cell views by the table's column weights, on the table's row background colour.
package de.codecrafters.tableview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.List;

public abstract class TableDataAdapter<T> extends BaseAdapter {

    private final Context context;
    private final List<T> data;
    private final TableView<T> tableView;

    protected TableDataAdapter(Context context, List<T> data, TableView<T> tableView) {
        this.context = context;
        this.data = data;
        this.tableView = tableView;
    }

    public abstract View getCellView(int rowIndex, int columnIndex, ViewGroup parentView);

    /** Called on a long press on a row; returns true when the press is used. */
    protected boolean onRowLongPressed(int rowIndex) {
        return false;
    }

    public Context getContext() {
        return context;
    }

    /** The list given to the constructor: changes to it show after notifyDataSetChanged(). */
    public List<T> getData() {
        return data;
    }

    public T getRowData(int rowIndex) {
        return data.get(rowIndex);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int rowIndex) {
        return data.get(rowIndex);
    }

    @Override
    public long getItemId(int rowIndex) {
        return rowIndex;
    }

    @Override
    public View getView(int rowIndex, View convertView, ViewGroup parent) {
        final LinearLayout row = new LinearLayout(context);
        for (int columnIndex = 0; columnIndex < tableView.columnModel.getColumnCount(); columnIndex++) {
            final View cell = getCellView(rowIndex, columnIndex, row);
            row.addView(cell != null ? cell : new View(context),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, tableView.columnModel.getColumnWeight(columnIndex)));
        }
        row.setBackgroundColor(tableView.dataRowBackgroundProvider.applyAsInt(rowIndex));
        return row;
    }
}
