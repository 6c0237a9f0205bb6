package com.renvator.apimyjoxko.apiobjects;

import android.content.Context;

import com.renvator.apimyjoxko.Functions;
import com.renvator.apimyjoxko.R;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class HistoryPromocode implements Serializable {
    /**
     * is_pourcent and selected are 0/1 flags; only 1 reads as true.
     */
    int id, account_id, supplier_id, service_id, product_id, country_id, nbUse_max, nbUse_act, is_pourcent, selected;
    String name, description, date_max;
    String referenceCode;
    double value, sum_discount;

    public boolean getIs_pourcent() {
        return is_pourcent == 1;
    }

    public double getValue() {
        return value;
    }

    public String getReferenceCode() {
        return referenceCode;
    }

    public Calendar getCalendarDateEnd() {
        // date_max must match this pattern, with literal ".000" and "Z". A null Calendar is
        // treated as an unknown date.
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

        // Negative after expiry; the divisions below truncate toward zero.
        long diff = endDate.getTime() - startDate.getTime();

        // Example: 90,061,000 ms gives 1 day, 1 hour and 1 minute.
        long diffDays = diff / (24 * 60 * 60 * 1000);
        diff = diff % (24 * 60 * 60 * 1000);
        long diffHours = diff / (60 * 60 * 1000);

        diff = diff % (60 * 60 * 1000);
        long diffMinutes = diff / (60 * 1000);

        // One day or more shows days and hours. One hour or more shows hours and minutes.
        // Otherwise minutes only, which is 0 or negative under a minute or after expiry.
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
