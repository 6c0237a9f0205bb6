/*
 * Holds a message's subject, status and tag, read through Message's getters.
 */
package com.renvator.apimyjoxko.apiobjects;

import java.io.Serializable;

public class MessageHead implements Serializable {
    String object;
    String status;
    MessageTag Tag;
}
