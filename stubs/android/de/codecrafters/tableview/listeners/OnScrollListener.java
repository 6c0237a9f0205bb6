// A replacement written for this project: no registry serves de.codecrafters.tableview. Told the visible
// and total row counts whenever the rows scroll or are laid out.
package de.codecrafters.tableview.listeners;

public interface OnScrollListener {

    void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount);
}
