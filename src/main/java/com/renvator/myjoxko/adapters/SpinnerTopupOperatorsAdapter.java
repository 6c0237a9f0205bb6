/*
 * Backs a spinner with a fixed array of top-up operators, each shown as its name beside an
 * optional photo bitmap. The closed view and the drop-down rows share one inflation path. The
 * photo is hidden when an operator has no bitmap. getItemPosition maps an operator id to its
 * spinner index.
 */
package com.renvator.myjoxko.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvator.apimyjoxko.apiobjects.TopupOperator;
import com.renvator.myjoxko.R;

public class SpinnerTopupOperatorsAdapter extends ArrayAdapter<TopupOperator> {

    private final Context ctx;
    /**
     * The array given to the constructor is stored by reference and is the only data source for
     * the overrides.
     */
    private final TopupOperator[] topupOperators;

    public SpinnerTopupOperatorsAdapter(Context context, int textViewResourceId, TopupOperator[] topupOperators) {
        super(context, textViewResourceId, topupOperators);
        this.ctx = context;
        this.topupOperators = topupOperators;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it show up in this adapter.
     */
    public TopupOperator[] getTopupItems() {
        return topupOperators;
    }

    @Override
    public int getCount() {
        return this.topupOperators.length;
    }

    @Override
    public TopupOperator getItem(int position) {
        return this.topupOperators[position];
    }

    /**
     * Does a linear scan and returns the index of the first operator with a matching id, or -1 if
     * none matches.
     */
    public int getItemPosition(int id){
        int i = 0;
        for(TopupOperator operator : this.topupOperators) {
            if(operator.getId() == id) {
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
        View spinner = inflater.inflate(R.layout.spinner_value_topup_operator, parent, false);
        TextView operator = spinner.findViewById(R.id.tv_operator_name);
        ImageView photo = spinner.findViewById(R.id.iv_operator_photo);

        TopupOperator item = topupOperators[position];

        operator.setText(item.getName());

        // A null bitmap means there is no photo to show.
        Bitmap photoBitmap = item.getPhoto();

        if(photoBitmap != null) {
            photo.setImageBitmap(photoBitmap);
            photo.setVisibility(View.VISIBLE);
        }
        else {
            // GONE rather than INVISIBLE, so a row without a photo does not keep an empty gap.
            photo.setVisibility(View.GONE);
        }

        return spinner;
    }
}
