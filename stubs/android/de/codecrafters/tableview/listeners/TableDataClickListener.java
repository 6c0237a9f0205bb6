// A replacement written for this project: no registry serves de.codecrafters.tableview. Called when a
// data row is tapped, with its index and its item.
package de.codecrafters.tableview.listeners;

public interface TableDataClickListener<T> {

    void onDataClicked(int rowIndex, T clickedData);
}
