// A replacement written for this project: no registry serves de.codecrafters.tableview. A vertical layout with a
// header row, a refresh indicator and a ListView of the data rows, with the members the app calls.
package de.codecrafters.tableview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import de.codecrafters.tableview.listeners.OnScrollListener;
import de.codecrafters.tableview.listeners.SwipeToRefreshListener;
import de.codecrafters.tableview.listeners.TableDataClickListener;
import de.codecrafters.tableview.model.TableColumnWeightModel;
import de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

public class TableView<T> extends LinearLayout {

    /** How far (in dp) a pull down that starts with the rows at their top must go to ask for a refresh. */
    private static final int PULL_DOWN_DP = 64;

    private final LinearLayout header;
    private final ProgressBar refreshIndicator;
    private final ListView rows;
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private final List<TableDataClickListener<T>> dataClickListeners = new ArrayList<>();
    private SimpleTableHeaderAdapter headerAdapter;
    private boolean swipeToRefreshEnabled;
    private SwipeToRefreshListener swipeToRefreshListener;
    private float pullStartY;
    TableColumnWeightModel columnModel = new TableColumnWeightModel(0);
    IntUnaryOperator dataRowBackgroundProvider = rowIndex -> Color.TRANSPARENT;
    TableDataAdapter<T> dataAdapter;

    public TableView(Context context, AttributeSet attributes, int styleAttributes) {
        super(context, attributes, styleAttributes);
        setOrientation(VERTICAL);
        header = new LinearLayout(context);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        refreshIndicator = new ProgressBar(context);
        refreshIndicator.setVisibility(GONE);
        final LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        indicatorParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(refreshIndicator, indicatorParams);
        rows = new ListView(context);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        rows.setOnItemClickListener((parent, view, rowIndex, id) -> {
            for (TableDataClickListener<T> listener : dataClickListeners) {
                listener.onDataClicked(rowIndex, dataAdapter.getRowData(rowIndex));
            }
        });
        rows.setOnItemLongClickListener((parent, view, rowIndex, id) -> dataAdapter.onRowLongPressed(rowIndex));
        rows.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Scroll-state changes are dropped in this stub, whereas the library's
            // OnScrollListener is also told of them through onScrollStateChanged.
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                for (OnScrollListener listener : scrollListeners) {
                    listener.onScroll(firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    /** A pull down, started while the rows are at their top and released far enough below, asks for a refresh. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || rows.canScrollVertically(-1)) {
            pullStartY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && swipeToRefreshEnabled && swipeToRefreshListener != null
                && refreshIndicator.getVisibility() != VISIBLE
                && event.getY() - pullStartY > PULL_DOWN_DP * getResources().getDisplayMetrics().density) {
            refreshIndicator.setVisibility(VISIBLE);
            swipeToRefreshListener.onRefresh(() -> refreshIndicator.setVisibility(GONE));
        }
        return super.dispatchTouchEvent(event);
    }

    public void setHeaderAdapter(SimpleTableHeaderAdapter headerAdapter) {
        this.headerAdapter = headerAdapter;
        renderHeader();
    }

    public void setHeaderBackgroundColor(int color) {
        header.setBackgroundColor(color);
    }

    public void setDataRowBackgroundProvider(IntUnaryOperator dataRowBackgroundProvider) {
        this.dataRowBackgroundProvider = dataRowBackgroundProvider;
    }

    public void setColumnModel(TableColumnWeightModel columnModel) {
        this.columnModel = columnModel;
        renderHeader();
    }

    public void setDataAdapter(TableDataAdapter<T> dataAdapter) {
        this.dataAdapter = dataAdapter;
        rows.setAdapter(dataAdapter);
    }

    public void setSwipeToRefreshEnabled(boolean swipeToRefreshEnabled) {
        this.swipeToRefreshEnabled = swipeToRefreshEnabled;
    }

    public void setSwipeToRefreshListener(SwipeToRefreshListener swipeToRefreshListener) {
        this.swipeToRefreshListener = swipeToRefreshListener;
    }

    public void addOnScrollListener(OnScrollListener onScrollListener) {
        scrollListeners.add(onScrollListener);
    }

    public void addDataClickListener(TableDataClickListener<T> dataClickListener) {
        dataClickListeners.add(dataClickListener);
    }

    /** Rebuilds the header row: one cell a column, as wide as the column's weight. */
    protected void renderHeader() {
        header.removeAllViews();
        if (headerAdapter == null) return;
        for (int columnIndex = 0; columnIndex < columnModel.getColumnCount(); columnIndex++) {
            header.addView(getHeaderCellView(columnIndex), new LayoutParams(0, LayoutParams.WRAP_CONTENT, columnModel.getColumnWeight(columnIndex)));
        }
    }

    protected View getHeaderCellView(int columnIndex) {
        return headerAdapter.getHeaderView(columnIndex, header);
    }
}
