package com.renvator.apimyjoxko.apiobjects;

import android.content.Context;

import com.renvator.apimyjoxko.Functions;
import com.renvator.apimyjoxko.R;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * Object which holds the promotions information.
 */
public class Promotion implements Serializable {
    int id;
    int supplier_id;
    String description;
    String nom;
    double min_price;
    double max_price;
    double bonus_min;
    double bonus_max;
    int is_actif;
    int is_pourcent;
    String date_begin;
    String date_end;
    String creation_date;
    String edit_date;
    PromotionOperator supplier;

    /**
     * Gets the promotion ID.
     * @return The promotion ID.
     */
    public int getId() {
        return id;
    }

    /**
     * Gets the promotion name.
     * @return The promotion name.
     */
    public String getName() {
        return nom;
    }

    /**
     * Gets the promotion description.
     * @return The promotion description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Gets if the promotion bonus is of type percentage or fixed bonus.
     * if the function returns true, then the bonu is a %.
     * @return true if the bonus is in percentage.
     */
    public boolean getIs_pourcent() {
        return is_pourcent == 1;
    }


    public String getBonusString(Context context) {
        // Equal bounds show a single value, otherwise a range. is_pourcent is not used here.
        if (bonus_min == bonus_max) {
            return context.getString(R.string.promotion_bonus_value_single, bonus_min);
        } else {
            return context.getString(R.string.promotion_bonus_value_multiple, bonus_min, bonus_max);
        }

    }

    /**
     * Gets the smallest amount for a transaction to be valid.
     * @return The smallest amount for a transaction to be valided.
     */
    public double getMin_price() {
        return min_price;
    }

    /**
     * Gets the highest amount for a transaction to be valid.
     * @return The highest amount for a transaction to be valid.
     */
    public double getMax_price() {
        return max_price;
    }

    /**
     * Checks if the promotion is valid (active and within the begin/end date).
     * @return true if the promotion is valid.
     */
    public boolean getIs_actif() {
        // Valid only when is_actif is exactly 1, both dates parse, and now lies between begin and
        // end, with both bounds included.
        Calendar now = Calendar.getInstance();
        Calendar begin = getCalendarDateBegin();
        Calendar end = getCalendarDateEnd();

        if (is_actif != 1) {
            return false;
        }

        // An unreadable date makes the promotion inactive instead of throwing.
        if (begin == null || end == null) {
            return false;
        }

        return !(begin.compareTo(now) > 0 || end.compareTo(now) < 0);
    }

    /**
     * Gets the object with the information of the supplier (operator).
     * @return The object with the information of the supplier (operator).
     */
    public PromotionOperator getPromotionOperator() {
        return supplier;
    }

    /**
     * Gets the begin date in a calendar format.
     * @return The begin date in a calendar format.
     */
    public Calendar getCalendarDateBegin() {
        // Accepts two formats, chosen by whether the text contains "T": ISO with a literal .000Z,
        // or "yyyy-MM-dd HH:mm:ss". date_begin must not be null.
        if (date_begin.contains("T")) {
            return Functions.getDateFromString(date_begin, "yyyy-MM-dd'T'HH:mm:ss.000'Z'");
        } else {
            return Functions.getDateFromString(date_begin, "yyyy-MM-dd HH:mm:ss");
        }
    }

    /**
     * Gets the end date in a calendar format.
     * @return The end date in a calendar format.
     */
    public Calendar getCalendarDateEnd() {
        // Same two formats as the begin date. date_end must not be null.
        if (date_end.contains("T")) {
            return Functions.getDateFromString(date_end, "yyyy-MM-dd'T'HH:mm:ss.000'Z'");
        } else {
            return Functions.getDateFromString(date_end, "yyyy-MM-dd HH:mm:ss");
        }
    }

    /**
     * Gets the remaining time of the promotion validity.
     * @param context The context in which the function is called. Allows to get resources strings.
     * @return The remaing time in a human readable format.
     */
    public String getRemainingTimeHumanReadable(Context context) {
        Calendar now = Calendar.getInstance();
        Calendar end = getCalendarDateEnd();
        if (end == null) {
            return "-";
        }

        Date startDate = now.getTime();
        Date endDate = end.getTime();

        // Splits the gap into units. 90,061,000 ms gives 1 day, 1 hour and 1 minute.
        long diff = endDate.getTime() - startDate.getTime();
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000) % 24;
        long diffDays = diff / (24 * 60 * 60 * 1000);

        // Shows the two largest units. Under an hour only minutes are shown, so the final minute
        // reads as 0.
        if (diffDays >= 1) {
            return context.getString(R.string.promotion_remaining_days, diffDays, diffHours);
        } else if (diffHours >= 1) {
            return context.getString(R.string.promotion_remaining_hours, diffHours, diffMinutes);
        } else {
            return context.getString(R.string.promotion_remaining_minutes, diffMinutes);
        }
    }
}
