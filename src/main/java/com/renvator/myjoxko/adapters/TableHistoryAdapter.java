/*
 * Renders each History row as four text cells for the sortable history table: the date with an
 * operation-type icon, the beneficiary, the credit amount, and the new balance with a
 * transaction-state icon. Long-press cells reuse the normal cell rendering. getPosition maps a
 * history id to its index in the list given at construction.
 */
package com.renvator.myjoxko.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvator.apimyjoxko.apiobjects.History;

import de.codecrafters.tableview.TableView;
import de.codecrafters.tableview.toolkit.LongPressAwareTableDataAdapter;

import java.util.List;

public class TableHistoryAdapter extends LongPressAwareTableDataAdapter<History> {

    private final Context context;
    /**
     * The same list reference that is handed to the superclass, and getPosition scans it.
     */
    private final List<History> histories;

    public TableHistoryAdapter(Context context, List<History> data, TableView<History> tableView) {
        super(context, data, tableView);
        this.context = context;
        this.histories = data;
    }

    @Override
    public View getDefaultCellView(int rowIndex, int columnIndex, ViewGroup parentView) {
        View renderedView = null;

        try {
            History srvHist = getRowData(rowIndex);

            switch (columnIndex) {
                case 0:
                    // Puts the date text with the operation-type drawable on its left.
                    renderedView = renderTransactionTypeAndDate(srvHist);
                    break;
                case 1:
                    renderedView = renderString(srvHist.getBeneficiary());
                    break;
                case 2:
                    // Shows the credit amount string, called with the argument false.
                    renderedView = renderString(srvHist.getCreditAmountString(false));
                    break;
                case 3:
                    // Puts the new balance text with the transaction-state drawable on its right.
                    renderedView = renderAccountBalanceAndStatus(srvHist);
                    break;
                default:
                    break;
            }
        }
        catch(Exception e) {
            Log.d("MyJoxko", "Error while displaying table view: " + e.getMessage());
        }

        return renderedView;
    }

    /**
     * Does a linear scan of the construction-time list and returns the index of the first matching
     * history id, or -1 if none matches.
     */
    public int getPosition(int historyId) {
        int pos = 0;
        for (History srvHist : this.histories) {
            if(historyId == srvHist.getId()) {
                return pos;
            }
            pos++;
        }

        return -1;
    }

    @Override
    public View getLongPressCellView(int rowIndex, int columnIndex, ViewGroup parentView) {
        // Long-pressed cells look exactly like normal cells.
        return getDefaultCellView(rowIndex, columnIndex, parentView);
    }

    private View renderAccountBalanceAndStatus(History srvHist)
    {
        TextView textView = new TextView(getContext());
        textView.setText(srvHist.getNewAccountBalanceString());
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, srvHist.getTransactionStateDrawable(getContext()), null);
        // Converts 8 dp to pixels using the display density. For example, a density of 2.0 gives
        // 16 px between the icon and the text.
        textView.setCompoundDrawablePadding((int) (8.0F * getContext().getResources().getDisplayMetrics().density));
        // These padding values are raw pixels, unlike the dp-based drawable padding above.
        textView.setPadding(10, 15, 10, 15);
        // With no unit given, setTextSize uses scaled pixels (sp).
        textView.setTextSize(14);
        return textView;
    }

    private View renderTransactionTypeAndDate(History srvHist)
    {
        TextView textView = new TextView(getContext());
        textView.setText(srvHist.getDate());
        textView.setCompoundDrawablesWithIntrinsicBounds(srvHist.getTransactionOperationTypeDrawable(getContext()), null, null, null);
        textView.setCompoundDrawablePadding((int) (8.0F * getContext().getResources().getDisplayMetrics().density));
        textView.setPadding(10, 15, 10, 15);
        textView.setTextSize(14);
        return textView;
    }

    /**
     * A plain text cell with the same padding and text size as the icon cells, but no drawable.
     */
    private View renderString(String value) {
        TextView textView = new TextView(getContext());
        textView.setText(value);
        textView.setPadding(10, 15, 10, 15);
        textView.setTextSize(14);
        return textView;
    }
}
