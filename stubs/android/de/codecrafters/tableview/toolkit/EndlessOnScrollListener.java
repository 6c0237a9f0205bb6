// A replacement written for this project: no registry serves de.codecrafters.tableview. Asks for more
// rows when the last row comes into view, once for each row count.
package de.codecrafters.tableview.toolkit;

import de.codecrafters.tableview.listeners.OnScrollListener;

public abstract class EndlessOnScrollListener implements OnScrollListener {

    /** The row count when more rows were last asked for. */
    private int lastTotalItems;
    /** Counts the reloads since the rows last shrank. */
    private int pageNumber;

    @Override
    public void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fewer rows than before (emptied for a refresh, or one removed): start counting again.
        if (totalItemCount < lastTotalItems) {
            lastTotalItems = 0;
            pageNumber = 0;
        }
        if (totalItemCount > lastTotalItems && firstVisibleItem + visibleItemCount >= totalItemCount) {
            lastTotalItems = totalItemCount;
            onReloadingTriggered(++pageNumber, visibleItemCount, totalItemCount);
        }
    }

    public abstract void onReloadingTriggered(int pageNumber, int visibleItems, int totalItems);
}
