package com.renvator.apimyjoxko.apiobjects;

import android.content.Context;

import com.renvator.apimyjoxko.Functions;
import com.renvator.apimyjoxko.R;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * Class represent the promotionnal code used to get reduction on cart item's
 */
public class CartPromotion implements Serializable {
    /**
     * is_pourcent and selected are 0/1 flags; only 1 reads as true.
     */
    int id, account_id, supplier_id, service_id, product_id, country_id, nbUse_max, nbUse_act, is_pourcent, selected;
    String name, description, date_max;
    String referenceCode;
    double value, sum_discount;

    /**
     * @return The id of this promotion
     */
    public int getId() {
        return id;
    }

    public CartPromotion(){}

    /**
     * Create a promotion code from it base value
     * @param id The id of the promotion
     * @param description The description of the promotion
     */
    public CartPromotion(int id, String description){
        // Every other field keeps its default, so sum_discount is 0.
        this.id = id;
        this.description = description;
    }

    /**
     * Return a human readable string providing for each promotion the description and the total discount applied to all cartItem
     * @return The description with the discount
     */
    public String getDescriptionHumanReadable(){
        // An id of -1 shows the description alone. Otherwise the total discount is appended, e.g.
        // "Summer (-" + formatted 5 + ")".
        if(id == -1)
            return description;
        return description+" (-"+ Functions.formatPriceToEuro(sum_discount)+")";
    }

    /**
     * @return True if this promotion is applyed on any cartItem in the cart
     */
    public boolean isApplyedToCart(){
        return selected == 1;
    }

    /**
     * @return True if this promotion is a pourcent (if this promotion is the pourcent of the cart item value)
     */
    public boolean getIs_pourcent() {
        return is_pourcent == 1;
    }

    /**
     * @return The promotional code numerical vluae
     */
    public double getValue() {
        return value;
    }

    /**
     * @return the promotional code
     */
    public String getReferenceCode() {
        return referenceCode;
    }

    /**
     * @return The calendar instance corresponding to the last and maximum date where this promotion code can be applied
     */
    public Calendar getCalendarDateEnd() {
        // date_max must match this pattern, with literal ".000" and "Z". Callers treat a null
        // Calendar as an unknown date.
        return Functions.getDateFromString(date_max, "yyyy-MM-dd'T'HH:mm:ss.000'Z'");
    }

    /**
     * A human readable string corresponding to the time left before the end of the promotion will be returned
     * @param c Current activity, accessible with this.getActivity() in a fragment
     * @return A human readable string corresponding to the remaining the time, or "-" if the expiring date is unknwown
     */
    public String getRemainingTimeHumanReadable(Context c){
        Calendar now = Calendar.getInstance();
        Calendar end = getCalendarDateEnd();
        if(end == null) return "-";

        Date startDate = now.getTime();
        Date endDate = end.getTime();

        // Milliseconds from now to the end. After expiry this is negative, and the divisions below
        // truncate toward zero.
        long diff = endDate.getTime() - startDate.getTime();

        // Example: 90,061,000 ms gives 1 day, 1 hour and 1 minute. 86,400,000 still fits
        // in an int.
        long diffDays = diff / (24 * 60 * 60 * 1000);
        diff = diff % (24 * 60 * 60 * 1000);
        long diffHours = diff / (60 * 60 * 1000);

        diff = diff % (60 * 60 * 1000);
        long diffMinutes = diff / (60 * 1000);

        // One day or more shows days and hours. One hour or more shows hours and minutes. Anything
        // less shows minutes only, so under a minute or after expiry shows 0 or a negative count.
        if(diffDays >= 1){
            return c.getString(R.string.promotion_remaining_days, diffDays, diffHours);
        }
        else if(diffHours>=1){
            return c.getString(R.string.promotion_remaining_hours, diffHours, diffMinutes);
        }else{
            return c.getString(R.string.promotion_remaining_minutes, diffMinutes);
        }
    }
}
