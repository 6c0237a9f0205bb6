// A replacement written for this project: no registry serves de.codecrafters.tableview. Relative column
// widths: a column takes its weight's share of the sum of the weights (1 each until set).
package de.codecrafters.tableview.model;

import java.util.Arrays;

public class TableColumnWeightModel {

    private final int[] columnWeights;

    public TableColumnWeightModel(int columnCount) {
        columnWeights = new int[columnCount];
        Arrays.fill(columnWeights, 1);
    }

    public void setColumnWeight(int columnIndex, int columnWeight) {
        columnWeights[columnIndex] = columnWeight;
    }

    public int getColumnCount() {
        return columnWeights.length;
    }

    public int getColumnWeight(int columnIndex) {
        return columnWeights[columnIndex];
    }
}
