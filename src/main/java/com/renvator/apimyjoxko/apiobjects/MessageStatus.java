package com.renvator.apimyjoxko.apiobjects;

import java.io.Serializable;

public class MessageStatus implements Serializable {
    /**
     * The status as the API names it ("Ouvert", "En cours", ...), or "" for every status.
     */
    String id;
    String name;

    public MessageStatus(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
