/*
 * Backs a spinner with a fixed array of message tags, each shown by its message type name. The
 * closed view and the drop-down rows share one inflation path. getItemPosition maps an int tag id
 * to its spinner index.
 */
package com.renvator.myjoxko.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvator.apimyjoxko.apiobjects.MessageTag;
import com.renvator.myjoxko.R;

public class SpinnerMessageTagsAdapter extends ArrayAdapter<MessageTag> {

    private final Context ctx;
    /**
     * The array given to the constructor is stored by reference, and all the overrides read from
     * it.
     */
    private final MessageTag[] messageTags;

    public SpinnerMessageTagsAdapter(Context context, int textViewResourceId, MessageTag[] messageTags) {
        super(context, textViewResourceId, messageTags);
        this.ctx = context;
        this.messageTags = messageTags;
    }

    @Override
    public int getCount() {
        return this.messageTags.length;
    }

    @Override
    public MessageTag getItem(int position) {
        return this.messageTags[position];
    }

    /**
     * Does a linear scan and returns the index of the first tag with a matching id, or -1 if none
     * matches.
     */
    public int getItemPosition(int id){
        int i = 0;
        for(MessageTag tag : this.messageTags) {
            if(tag.getId() == id) {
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
        View spinner = inflater.inflate(R.layout.spinner_value_message_tag, parent, false);
        TextView tvMessageTag = spinner.findViewById(R.id.tv_message_tag);
        tvMessageTag.setText(messageTags[position].getMessage_type_name());
        return spinner;
    }
}
