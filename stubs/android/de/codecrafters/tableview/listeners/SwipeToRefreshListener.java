// A replacement written for this project: no registry serves de.codecrafters.tableview. Called on a pull
// down at the top of the rows; the table's indicator spins until hide() is called.
package de.codecrafters.tableview.listeners;

public interface SwipeToRefreshListener {

    void onRefresh(RefreshIndicator refreshIndicator);

    interface RefreshIndicator {

        void hide();
    }
}
