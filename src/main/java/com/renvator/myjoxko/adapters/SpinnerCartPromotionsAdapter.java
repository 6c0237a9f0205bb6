/*
 * Backs a spinner with a fixed array of cart promotions and renders each entry as its
 * human-readable description. The closed view and the drop-down rows share one inflation path.
 * getItemPosition maps a promotion id to its spinner index, so a caller can preselect an entry.
 */
package com.renvator.myjoxko.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvator.apimyjoxko.apiobjects.CartPromotion;
import com.renvator.myjoxko.R;

public class SpinnerCartPromotionsAdapter extends ArrayAdapter<CartPromotion> {

    private final Context ctx;
    /**
     * The array given to the constructor is stored by reference, and getCount, getItem and
     * getCustomView all read from it.
     */
    private final CartPromotion[] cartPromotions;

    public SpinnerCartPromotionsAdapter(Context context, int textViewResourceId, CartPromotion[] cartPromotions) {
        super(context, textViewResourceId, cartPromotions);
        this.ctx = context;
        this.cartPromotions = cartPromotions;
    }

    @Override
    public int getCount() {
        // The count comes from the stored array, not from ArrayAdapter's internal list.
        return this.cartPromotions.length;
    }

    @Override
    public CartPromotion getItem(int position) {
        return this.cartPromotions[position];
    }

    /**
     * Does a linear scan and returns the index of the first promotion with a matching id, or -1 if
     * none matches. Callers should check for -1 before passing the result to setSelection.
     */
    public int getItemPosition(int id){
        int i = 0;
        for(CartPromotion promotion : this.cartPromotions) {
            if(promotion.getId() == id) {
                return i;
            }
            i++;
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id, so ids are not stable if the array order changes.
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
     * Inflates a new row on every call and never reuses convertView. The parent is passed with
     * attachToRoot false, so the row gets the parent's layout params but is not added to it.
     */
    public View getCustomView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View spinner = inflater.inflate(R.layout.spinner_value_cart_promotion, parent, false);
        TextView tvPromotionCode = spinner.findViewById(R.id.tv_promotion_code);
        tvPromotionCode.setText(cartPromotions[position].getDescriptionHumanReadable());
        return spinner;
    }
}
