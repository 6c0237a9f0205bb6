/*
 * Backs a spinner with a fixed array of message statuses, each shown by its name. The closed view
 * and the drop-down rows share one inflation path. getItemPosition maps a string status id to its
 * spinner index, so a caller can preselect an entry.
 */
package com.renvator.myjoxko.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvator.apimyjoxko.apiobjects.MessageStatus;
import com.renvator.myjoxko.R;

public class SpinnerMessageStatusesAdapter extends ArrayAdapter<MessageStatus> {

    private final Context ctx;
    /**
     * The array given to the constructor is stored by reference, and all the overrides read from
     * it.
     */
    private final MessageStatus[] messageStatuses;

    public SpinnerMessageStatusesAdapter(Context context, int textViewResourceId, MessageStatus[] messageStatuses) {
        super(context, textViewResourceId, messageStatuses);
        this.ctx = context;
        this.messageStatuses = messageStatuses;
    }

    @Override
    public int getCount() {
        return this.messageStatuses.length;
    }

    @Override
    public MessageStatus getItem(int position) {
        return this.messageStatuses[position];
    }

    /**
     * Does a linear scan using String.equals and returns the first matching index, or -1 if none
     * matches. A null argument matches nothing, and an element with a null id makes the scan
     * throw.
     */
    public int getItemPosition(String id){
        int i = 0;
        for(MessageStatus status : this.messageStatuses) {
            if(status.getId().equals(id)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id.
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // Routing through getCustomView makes the drop-down rows look the same as the closed
        // spinner.
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        return getCustomView(position, convertView, parent);
    }

    /**
     * Inflates a new row on every call and ignores convertView.
     */
    public View getCustomView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View spinner = inflater.inflate(R.layout.spinner_value_message_status, parent, false);
        TextView tvMessageStatus = spinner.findViewById(R.id.tv_message_status);
        tvMessageStatus.setText(messageStatuses[position].getName());
        return spinner;
    }
}
