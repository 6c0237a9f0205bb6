/*
 * Holds an invoice received as base64 text and decodes it to raw bytes on demand, returning null
 * whenever decoding throws.
 */
package com.renvator.apimyjoxko.apiobjects;

import android.util.Base64;

import java.io.Serializable;

public class TransactionInvoice implements Serializable {

    // Fields
    String facture_base64;

    public byte[] getInvoice() {
        try {
            return Base64.decode(facture_base64, Base64.DEFAULT);
        } catch(Exception e) {
            return null;
        }
    }
}
