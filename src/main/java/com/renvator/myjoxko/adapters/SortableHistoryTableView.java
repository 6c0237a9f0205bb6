/*
 * Configures a sortable four-column table of History rows (date, beneficiary, amount, balance)
 * with white header text on a brown header, alternating row colours and bright sort arrows. All
 * setup happens in the three-argument constructor, which the shorter constructors reach by
 * delegation, and the column widths come from a weight model. Only the date column is given a
 * comparator, which orders rows by each entry's calendar date.
 */
package com.renvator.myjoxko.adapters;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.renvator.apimyjoxko.apiobjects.History;
import com.renvator.myjoxko.R;

import de.codecrafters.tableview.SortableTableView;
import de.codecrafters.tableview.model.TableColumnWeightModel;
import de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter;
import de.codecrafters.tableview.toolkit.SortStateViewProviders;
import de.codecrafters.tableview.toolkit.TableDataRowBackgroundProviders;

import java.util.Comparator;

public class SortableHistoryTableView extends SortableTableView<History> {

    /**
     * Passes null attributes so that all setup runs once, in the three-argument constructor.
     */
    public SortableHistoryTableView(final Context context) {
        this(context, null);
    }

    public SortableHistoryTableView(final Context context, final AttributeSet attributes) {
        // Falls back to the platform list view style when no style attribute is supplied, so the
        // table is styled like a standard list.
        this(context, attributes, android.R.attr.listViewStyle);
    }

    public SortableHistoryTableView(final Context context, final AttributeSet attributes, final int styleAttributes) {
        super(context, attributes, styleAttributes);

        // The order of these labels fixes the column indices 0 to 3, and it matches the cases in
        // TableHistoryAdapter.getDefaultCellView: date, beneficiary, amount, balance.
        final SimpleTableHeaderAdapter simpleTableHeaderAdapter = new SimpleTableHeaderAdapter(context, new int[] {
                R.string.history_col_date,
                R.string.history_col_beneficiary,
                R.string.history_col_amount,
                R.string.history_col_balance
        });
        simpleTableHeaderAdapter.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
        setHeaderAdapter(simpleTableHeaderAdapter);
        setDataRowBackgroundProvider(TableDataRowBackgroundProviders.alternatingRowColors(ContextCompat.getColor(context, R.color.colorPaletteBrownExtraExtraLight), ContextCompat.getColor(context, R.color.colorWhite)));
        setHeaderSortStateViewProvider(SortStateViewProviders.brightArrows());
        setHeaderBackgroundColor(ContextCompat.getColor(context, R.color.colorPaletteBrown1));

        // The weights are relative shares of the width. They sum to 19, so the date column gets
        // 6/19 (about 32 percent) and the amount column gets 3/19 (about 16 percent). The column
        // count of 4 must match the number of header labels.
        final TableColumnWeightModel columnModel = new TableColumnWeightModel(4);
        columnModel.setColumnWeight(0,6);//Date
        columnModel.setColumnWeight(1,5);//Beneficiary
        columnModel.setColumnWeight(2,3);//Amount
        columnModel.setColumnWeight(3,5);//Balance

        setColumnModel(columnModel);

        // Column 0 is the only column given a comparator here.
        setColumnComparator(0, new HistoryDateComparators());
    }

    /**
     * Sorts in ascending calendar-date order, and a null date on either row makes compareTo throw.
     */
    private static class HistoryDateComparators implements Comparator<History>
    {
        @Override
        public int compare(History lhsHist, History rhsHist)
        {
            return lhsHist.getCalendarDate().compareTo(rhsHist.getCalendarDate());
        }
    }
}
