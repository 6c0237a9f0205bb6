/*
 * Backs a spinner with a fixed array of top-up product types, each shown by its localized name.
 * The closed view and the drop-down rows share one inflation path. getItemPosition maps a product
 * type id to its spinner index, so a caller can preselect an entry.
 */
package com.renvator.myjoxko.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvator.apimyjoxko.apiobjects.TopupOperatorProductType;
import com.renvator.myjoxko.R;

public class SpinnerTopupProductTypesAdapter extends ArrayAdapter<TopupOperatorProductType> {

    private final Context ctx;
    /**
     * The array given to the constructor is stored by reference and is the only data source for
     * the overrides.
     */
    private final TopupOperatorProductType[] topupOperatorProductTypes;

    public SpinnerTopupProductTypesAdapter(Context context, int textViewResourceId, TopupOperatorProductType[] topupOperatorProductTypes) {
        super(context, textViewResourceId, topupOperatorProductTypes);
        this.ctx = context;
        this.topupOperatorProductTypes = topupOperatorProductTypes;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it show up in this adapter.
     */
    public TopupOperatorProductType[] getTopupProductTypes() {
        return topupOperatorProductTypes;
    }

    @Override
    public int getCount() {
        return this.topupOperatorProductTypes.length;
    }

    @Override
    public TopupOperatorProductType getItem(int position) {
        return this.topupOperatorProductTypes[position];
    }

    /**
     * Does a linear scan and returns the index of the first product type with a matching id, or -1
     * if none matches.
     */
    public int getItemPosition(int id){
        int i = 0;
        for(TopupOperatorProductType productType : this.topupOperatorProductTypes) {
            if(productType.getId() == id) {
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
        View spinner = inflater.inflate(R.layout.spinner_value_topup_product_type, parent, false);
        TextView tvProductTypeName = spinner.findViewById(R.id.tv_product_type_name);
        tvProductTypeName.setText(topupOperatorProductTypes[position].getLocalizedName());
        return spinner;
    }
}
