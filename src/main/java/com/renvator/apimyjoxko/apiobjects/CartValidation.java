package com.renvator.apimyjoxko.apiobjects;

import java.io.Serializable;

/**
 * Response sent by the API when items are validated
 */
public class CartValidation implements Serializable {
    /**
     * Both values come only from the API response; this class has no setters.
     */
    double total, solde;

    /**
     * The solde of the user
     * @return A number corresponding to the solde
     */
    public double getSolde() {
        return solde;
    }

    /**
     * The cost of every items in the cart
     * @return A number corresponding to the cost
     */
    public double getTotal() {
        return total;
    }
}
