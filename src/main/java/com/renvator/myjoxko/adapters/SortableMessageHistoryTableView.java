/*
 * Configures a sortable four-column table of Message rows (date, subject, tag, status) with the
 * same header colours, alternating row colours and sort arrows as the history table. All setup
 * runs in the three-argument constructor, which the shorter constructors reach by delegation.
 * Every column gets its own comparator, so the user can sort by any column. The status comparator
 * keeps the Context because the status text it compares is looked up through that Context.
 */
package com.renvator.myjoxko.adapters;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.renvator.apimyjoxko.apiobjects.Message;
import com.renvator.myjoxko.R;

import de.codecrafters.tableview.SortableTableView;
import de.codecrafters.tableview.model.TableColumnWeightModel;
import de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter;
import de.codecrafters.tableview.toolkit.SortStateViewProviders;
import de.codecrafters.tableview.toolkit.TableDataRowBackgroundProviders;

import java.util.Comparator;

public class SortableMessageHistoryTableView extends SortableTableView<Message> {

    /**
     * Passes null attributes so that all setup runs once, in the three-argument constructor.
     */
    public SortableMessageHistoryTableView(final Context context) {
        this(context, null);
    }

    public SortableMessageHistoryTableView(final Context context, final AttributeSet attributes) {
        // Falls back to the platform list view style when no style attribute is supplied.
        this(context, attributes, android.R.attr.listViewStyle);
    }

    public SortableMessageHistoryTableView(final Context context, final AttributeSet attributes, final int styleAttributes) {
        super(context, attributes, styleAttributes);

        // The order of these labels fixes the column indices 0 to 3, and it matches the cases in
        // TableMessageHistoryAdapter.getDefaultCellView: date, subject, tag, status.
        final SimpleTableHeaderAdapter simpleTableHeaderAdapter = new SimpleTableHeaderAdapter(context, new int[] {
                R.string.messaging_history_col_date,
                R.string.messaging_history_col_subject,
                R.string.messaging_history_col_tag,
                R.string.messaging_history_col_statut
        });
        simpleTableHeaderAdapter.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
        setHeaderAdapter(simpleTableHeaderAdapter);
        setDataRowBackgroundProvider(TableDataRowBackgroundProviders.alternatingRowColors(ContextCompat.getColor(context, R.color.colorPaletteBrownExtraExtraLight), ContextCompat.getColor(context, R.color.colorWhite)));
        setHeaderSortStateViewProvider(SortStateViewProviders.brightArrows());
        setHeaderBackgroundColor(ContextCompat.getColor(context, R.color.colorPaletteBrown1));

        // All four weights are 1, so each column takes one quarter of the width.
        final TableColumnWeightModel columnModel = new TableColumnWeightModel(4);
        columnModel.setColumnWeight(0,1);//Date
        columnModel.setColumnWeight(1,1);//Subject
        columnModel.setColumnWeight(2,1);//Tag
        columnModel.setColumnWeight(3,1);//Status

        setColumnModel(columnModel);

        // Each comparator index must match the header order above, or a click on one header would
        // sort by another field.
        setColumnComparator(0, new MessageDateComparators());
        setColumnComparator(1, new MessageSubjectComparators());
        setColumnComparator(2, new MessageTagComparators());
        setColumnComparator(3, new MessageStatusComparators(context));
    }

    /**
     * Sorts in ascending calendar-date order, and a null date on either row makes compareTo throw.
     */
    private static class MessageDateComparators implements Comparator<Message>
    {
        @Override
        public int compare(Message lhsMsg, Message rhsMsg)
        {
            return lhsMsg.getCalendarDate().compareTo(rhsMsg.getCalendarDate());
        }
    }

    /**
     * Orders rows by the natural ordering of their subject values, and a null subject on the
     * left-hand row throws.
     */
    private static class MessageSubjectComparators implements Comparator<Message>
    {
        @Override
        public int compare(Message lhsMsg, Message rhsMsg)
        {
            return lhsMsg.getSubject().compareTo(rhsMsg.getSubject());
        }
    }

    /**
     * Sorts by the no-argument getTag(), while the table cell displays getTag(context).
     */
    private static class MessageTagComparators implements Comparator<Message>
    {
        @Override
        public int compare(Message lhsMsg, Message rhsMsg)
        {
            return lhsMsg.getTag().compareTo(rhsMsg.getTag());
        }
    }

    /**
     * Sorts by the same context-dependent status text that TableMessageHistoryAdapter shows in
     * column 3.
     */
    private static class MessageStatusComparators implements Comparator<Message>
    {
        /**
         * Kept because Message.getStatus needs a Context on every comparison.
         */
        private final Context context;

        public MessageStatusComparators(Context context) {
            this.context = context;
        }

        @Override
        public int compare(Message lhsMsg, Message rhsMsg)
        {
            return lhsMsg.getStatus(context).compareTo(rhsMsg.getStatus(context));
        }

    }
}
