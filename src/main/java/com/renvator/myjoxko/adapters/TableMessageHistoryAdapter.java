/*
 * Renders each Message row as four text cells for the sortable message table: date, subject, tag
 * and status. Every cell of an unread message is drawn in bold. The tag and status texts are
 * looked up through the stored Context. Long-press cells reuse the normal rendering, and
 * getPosition maps a message id to its index in the list given at construction.
 */
package com.renvator.myjoxko.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvator.apimyjoxko.apiobjects.Message;

import de.codecrafters.tableview.TableView;
import de.codecrafters.tableview.toolkit.LongPressAwareTableDataAdapter;

import java.util.List;

public class TableMessageHistoryAdapter extends LongPressAwareTableDataAdapter<Message> {

    private final Context context;
    /**
     * The same list reference that is handed to the superclass, and getPosition scans it.
     */
    private final List<Message> messages;

    public TableMessageHistoryAdapter(Context context, List<Message> data, TableView<Message> tableView) {
        super(context, data, tableView);
        this.context = context;
        this.messages = data;
    }

    @Override
    public View getDefaultCellView(int rowIndex, int columnIndex, ViewGroup parentView) {
        View renderedView = null;

        try {
            Message message = getRowData(rowIndex);

            switch (columnIndex) {
                case 0:
                    renderedView = renderString(message.getDate(), message.getIsRead());
                    break;
                case 1:
                    renderedView = renderString(message.getSubject(), message.getIsRead());
                    break;
                case 2:
                    // The tag text shown here comes from the Context-based getTag.
                    renderedView = renderString(message.getTag(this.context), message.getIsRead());
                    break;
                case 3:
                    renderedView = renderString(message.getStatus(this.context), message.getIsRead());
                    break;
                default:
                    break;
            }
        }
        catch(Exception e) {}

        return renderedView;
    }

    /**
     * Does a linear scan of the construction-time list and returns the index of the first matching
     * message id, or -1 if none matches.
     */
    public int getPosition(int messageId) {
        int pos = 0;
        for (Message message : this.messages) {
            if(messageId == message.getId()) {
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

    private View renderString(String value, boolean isRead) {
        TextView textView = new TextView(getContext());
        textView.setText(value);
        // The horizontal padding of 20 px is wider than the 10 px used by the history table cells.
        textView.setPadding(20, 15, 20, 15);
        textView.setTextSize(14);
        // Unread messages are shown in bold
        if(!isRead) textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        return textView;
    }
}
