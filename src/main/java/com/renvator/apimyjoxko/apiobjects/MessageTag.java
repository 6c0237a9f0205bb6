/*
 * Describes a message category: an id compared against the TAG_ID constants, and a name that
 * Message.getTag(Context) shows when the id matches none of them.
 */
package com.renvator.apimyjoxko.apiobjects;

import java.io.Serializable;

public class MessageTag implements Serializable {
    public static final int TAG_ID_RECLAMATION = 1;
    public static final int TAG_ID_INFORMATION = 2;
    public static final int TAG_ID_PROMOTION = 3;
    public static final int TAG_ID_VIP = 4;
    public static final int TAG_ID_JOXKO_TEAM = 5;

    int message_type_id;
    String message_type_name;

    /**
     * The empty constructor leaves the id at 0 and the name null, so the id matches no TAG_ID
     * constant.
     */
    public MessageTag() {

    }

    public MessageTag(int message_type_id, String message_type_name) {
        this.message_type_id = message_type_id;
        this.message_type_name = message_type_name;
    }

    public int getId() {
        return message_type_id;
    }

    public String getMessage_type_name() {
        return message_type_name;
    }
}
