package com.renvator.apimyjoxko.apiobjects;

import com.renvator.apimyjoxko.Functions;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One message inside a conversation. Its date uses the same literal .000Z pattern as Message.
 */
public class MessageConversation implements Serializable {
    int head_number;
    String content;
    String date;
    int isFromMe;
    int isRead;

    /**
     * Gets the message id.
     *
     * @return The message id.
     */
    public int getId() {
        return head_number;
    }

    public Calendar getCalendarDate() {
        return Functions.getDateFromString(this.date, "yyyy-MM-dd'T'HH:mm:ss.000'Z'");
    }

    /**
     * Gets the date where the message was sent.
     *
     * @param isShort If set to true, the function will return only the month/day and time, else, the full date.
     * @return The string of the date with format: MMM dd HH:mm if isShort is true, else dd/MM/yyyy HH:mm:ss.
     */
    public String getDate(boolean isShort) {
        Calendar date = Functions.getDateFromString(this.date, "yyyy-MM-dd'T'HH:mm:ss.000'Z'");

        SimpleDateFormat f = isShort ? new SimpleDateFormat("MMM dd HH:mm", Locale.getDefault()) : new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        if (date != null) {
            TimeZone tz = TimeZone.getDefault();
            // Same shift as in Message.getDate: the raw offset plus the DST savings if daylight
            // time applies on the message's date.
            date.add(Calendar.MILLISECOND, tz.getOffset(date.getTimeInMillis()));
            return f.format(date.getTime());
        } else {
            return "-";
        }
    }

    /**
     * Gets the content of the message.
     *
     * @return The content of the message.
     */
    public String getContent() {
        return content;
    }

    /**
     * Returns if the message was sent by the customer.
     *
     * @return true if the message was sent by the customer.
     */
    public boolean getIsFromMe() {
        // Only exactly 1 means sent by the customer. Message.getIsRead, by contrast, accepts any
        // non-zero value.
        return isFromMe == 1;
    }
}
