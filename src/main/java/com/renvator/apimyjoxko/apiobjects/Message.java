package com.renvator.apimyjoxko.apiobjects;

import android.content.Context;

import com.renvator.apimyjoxko.Functions;
import com.renvator.apimyjoxko.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A message thread as listed in the inbox: head id, time of the last message, read flag and
 * header.
 */
public class Message implements Serializable {
    int message_head_id;
    String last_message;
    int isRead;
    MessageHead head;

    /**
     * Gets the message id.
     *
     * @return The message id.
     */
    public int getId() {
        return message_head_id;
    }

    public Calendar getCalendarDate() {
        // The fraction must literally be .000 and Z is a literal, so this pattern does not match
        // other millisecond values or offsets.
        return Functions.getDateFromString(this.last_message, "yyyy-MM-dd'T'HH:mm:ss.000'Z'");
    }

    /**
     * Gets the date where the last message was sent, shifted to the local time zone.
     *
     * @return The string of the date with format: dd/MM/yyyy HH:mm:ss, or "-" if the date cannot be read.
     */
    public String getDate() {
        Calendar date = Functions.getDateFromString(this.last_message, "yyyy-MM-dd'T'HH:mm:ss.000'Z'");

        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        if (date != null) {
            TimeZone tz = TimeZone.getDefault();
            // Moves the parsed time forward by the zone's raw offset, plus the DST savings when
            // daylight time applies on the message's date. With +1h raw and +1h DST, a 10:00 stamp
            // shows as 12:00.
            date.add(Calendar.MILLISECOND, tz.getOffset(date.getTimeInMillis()));
            return f.format(date.getTime());
        } else {
            return "-";
        }
    }

    /**
     * Gets the Subject of the message.
     *
     * @return The Subject of the message.
     */
    public String getSubject() {
        return head.object;
    }

    /**
     * Gets the Tag of the message.
     *
     * @param context The context in which the function is called. Allows to get resources strings.
     * @return The localized string of the Tag.
     */
    public String getTag(Context context) {
        // Known tag ids get a localized label. Any other id falls back to the name sent in the
        // tag.
        switch (head.Tag.getId()) {
            case MessageTag.TAG_ID_INFORMATION:
                return context.getResources().getString(R.string.api_object_message_tag_information);
            case MessageTag.TAG_ID_RECLAMATION:
                return context.getResources().getString(R.string.api_object_message_tag_reclamation);
            case MessageTag.TAG_ID_PROMOTION:
                return context.getResources().getString(R.string.api_object_message_tag_promotion);
            case MessageTag.TAG_ID_VIP:
                return context.getResources().getString(R.string.api_object_message_tag_vip);
            case MessageTag.TAG_ID_JOXKO_TEAM:
                return context.getResources().getString(R.string.api_object_message_tag_equipe_joxko);
            default:
                return head.Tag.getMessage_type_name();
        }
    }

    /**
     * Gets the Status of the message.
     *
     * @param context The context in which the function is called. Allows to get resources strings.
     * @return The localized string of the Status.
     */
    public String getStatus(Context context) {
        // A null or empty status returns the unknown label before the switch, because switching on
        // a null string throws.
        if (head.status == null || head.status.equals("")) {
            return context.getResources().getString(R.string.api_object_message_status_unknown);
        }
        // Matches the French labels exactly, accents and case included. Any other text is reported
        // as unknown.
        switch (head.status) {
            case "En cours":
                return context.getResources().getString(R.string.api_object_message_status_in_progress);
            case "Ouvert":
                return context.getResources().getString(R.string.api_object_message_status_opened);
            case "Fermé":
                return context.getResources().getString(R.string.api_object_message_status_closed);
            case "Résolu":
                return context.getResources().getString(R.string.api_object_message_status_resolved);
            default:
                return context.getResources().getString(R.string.api_object_message_status_unknown);
        }
    }

    /**
     * Gets the Tag of the message.
     *
     * @return The string of the Tag.
     */
    public String getTag() {
        return head.Tag.getMessage_type_name();
    }

    /**
     * Checks if the message was read by the customer.
     *
     * @return true if the customer consulted the message prior to this API request.
     */
    public Boolean getIsRead() {
        // Any non-zero value counts as read. setIsRead writes back only 1 or 0.
        return isRead != 0;
    }

    /**
     * Sets the message as read.
     * @param value If set to true, the message is set as read.
     */
    public void setIsRead(boolean value) {
        isRead = value ? 1 : 0;
    }
}
