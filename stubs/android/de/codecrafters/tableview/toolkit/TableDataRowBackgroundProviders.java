// A replacement written for this project: no registry serves de.codecrafters.tableview. Row background
// colours by row index.
package de.codecrafters.tableview.toolkit;

import java.util.function.IntUnaryOperator;

public final class TableDataRowBackgroundProviders {

    private TableDataRowBackgroundProviders() {
    }

    /** The first, third, ... rows get colorEvenRows (row indexes 0, 2, ...), the others colorOddRows. */
    public static IntUnaryOperator alternatingRowColors(int colorEvenRows, int colorOddRows) {
        return rowIndex -> rowIndex % 2 == 0 ? colorEvenRows : colorOddRows;
    }
}
