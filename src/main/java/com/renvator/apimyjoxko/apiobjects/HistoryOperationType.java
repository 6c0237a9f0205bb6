/*
 * Carries an operation type's id, name and description, and turns the id into a localized label.
 * The label text comes from the context returned by API.getContext(). The four public constants
 * are the only ids the switch recognizes. Any other id falls back to a generic unknown label that
 * shows the number.
 */
package com.renvator.apimyjoxko.apiobjects;

import android.content.Context;

import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.R;

import java.io.Serializable;

public class HistoryOperationType implements Serializable {
    /**
     * History compares against these ids to choose the reference string and the icons it shows.
     */
    public static final int OPERATION_TYPE_ID_TRANSACTION = 1;
    public static final int OPERATION_TYPE_ID_REMBOURSEMENT = 2;
    public static final int OPERATION_TYPE_ID_CREDIT_COMPTE = 3;
    public static final int OPERATION_TYPE_ID_FIDELITE = 4;

    int id;
    String name, description;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * API.getContext() must already return a context when this runs. For example, id 7 takes the
     * default branch and formats the unknown-type string with 7.
     */
    public String getLocalizedName(){
        Context C = API.getContext();
        switch (id){
            default:
                return C.getString(R.string.history_transaction_type_unknnown, id);
            case OPERATION_TYPE_ID_TRANSACTION:
                return C.getString(R.string.history_transaction_type_transaction);
            case OPERATION_TYPE_ID_REMBOURSEMENT:
                return C.getString(R.string.history_transaction_type_remboursement);
            case OPERATION_TYPE_ID_CREDIT_COMPTE:
                return C.getString(R.string.history_transaction_type_credit_compte);
            case OPERATION_TYPE_ID_FIDELITE:
                return C.getString(R.string.history_transaction_type_fidelite);
        }
    }
}
