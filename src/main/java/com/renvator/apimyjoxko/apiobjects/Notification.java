package com.renvator.apimyjoxko.apiobjects;

import java.io.Serializable;

/**
 * Object fetched from the API that holds notifications of the customer.
 */
public class Notification implements Serializable {
    /**
     * Each field defaults to 0, so a value that is never set reads as zero instead of being left
     * undefined.
     */
    int promoactive = 0;
    int newMessage = 0;
    double solde = 0;

    /**
     * Gets the number of active promotion.
     * @return The number of active promotion.
     */
    public int getNumberPromotionActive() {
        return promoactive;
    }

    /**
     * Gets the number of new messages.
     * @return The number of new messages.
     */
    public int getNumberNewMessage() {
        return newMessage;
    }

    /**
     * Gets the customer account balance.
     * @return The sold of the customer account.
     */
    public double getSolde() {
        return solde;
    }
}
