package com.renvator.apimyjoxko.apiobjects;

import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.R;

import java.io.Serializable;
import java.util.Locale;

/**
 * Object which holds the informations about a transaction is the history.
 */
public class HistoryTransaction implements Serializable {
    int id;
    int account_id;
    int shopping_cart_ref;
    String edit_date;
    String creation_date;
    String transaction_reference;

    int product_id;
    String product_name;
    String product_description;
    int is_requested;
    double fv_selected;
    double price_selected;
    double fv_promoted;
    double fee;
    double discount;
    int transaction_state_id;
    String beneficiary_number;
    int codePromo_id;

    int service_id;

    int supplier_id;
    int provider_id;
    HistoryOperator supplier;

    String format_fv;
    HistoryPromocode promocode;
    HistoryCurrency currency;
    int currency_id;
    String reclamation_link;

    /**
     * State ids as stored in transaction_state_id. getTransactionStateLocalizedName maps each one
     * to a string, and any other value to the unknown-state text with the raw id.
     */
    public static final int TRANSACTION_STATE_ID_PANIER = 1;
    public static final int TRANSACTION_STATE_ID_EN_ATTENTE = 2;
    public static final int TRANSACTION_STATE_ID_SUCCES = 3;
    public static final int TRANSACTION_STATE_ID_RECLAMATION = 4;
    public static final int TRANSACTION_STATE_ID_ECHEC = 5;

    /**
     * Returns the service ID of the transaction.
     * @return The service ID.
     */
    public int getService_id() {
        return service_id;
    }

    /**
     * Returns the transaction reference.
     * @return The transaction reference.
     */
    public String getTransaction_reference() {
        return transaction_reference;
    }

    /**
     * Returns the transaction state ID.
     * @return The transaction state ID.
     */
    public int getTransaction_state_id() {
        return transaction_state_id;
    }

    /**
     * Returns the transaction face value in a human readable format: [f.v. (%)] [currency]
     * @return The Face Value in a human readable format: 99.99 USD (+10%)
     */
    public String getFacialValueHumanReadable() {
        // A bonus is shown only when the promoted value is above the selected one. Equal or lower
        // values print the selected value alone.
        if (this.fv_promoted > this.fv_selected) { //The customer has a bonus applied
            double bonus = this.fv_promoted - this.fv_selected;
            // The percentage is the bonus over the selected value, rounded to a whole number.
            // Selected 10.00 and promoted 11.50 give "11.50 USD (+15%)". The decimal separator
            // follows the device locale.
            return String.format(Locale.getDefault(), "%.2f %s (+%.0f%%)", this.fv_promoted, getFacialCurrency(), (bonus / this.fv_selected) * 100);
        }

        return String.format(Locale.getDefault(), "%.2f %s", this.fv_selected,  getFacialCurrency());
    }

    /**
     * Returns the promocode object with the associated discount value.
     * @return the promocode object with the associated discount value.
     */
    public HistoryPromocode getPromocode() {
        return promocode;
    }

    /**
     * Returns the currency code.
     * @return The currency code.
     */
    public String getFacialCurrency() {
        // Removes every "X_" from format_fv, so "X_USD" becomes "USD". format_fv must not be null.
        return format_fv.replace("X_", "");
    }

    /**
     * Gets the transaction state translated.
     * @return The transaction state.
     */
    public String getTransactionStateLocalizedName() {
        switch (transaction_state_id) {
            case TRANSACTION_STATE_ID_PANIER:
                return API.getContext().getString(R.string.history_transaction_state_panier);
            case TRANSACTION_STATE_ID_EN_ATTENTE:
                return API.getContext().getString(R.string.history_transaction_state_en_attente);
            case TRANSACTION_STATE_ID_SUCCES:
                return API.getContext().getString(R.string.history_transaction_state_succes);
            case TRANSACTION_STATE_ID_RECLAMATION:
                return API.getContext().getString(R.string.history_transaction_state_reclamation);
            case TRANSACTION_STATE_ID_ECHEC:
                return API.getContext().getString(R.string.history_transaction_state_echec);
            default:
                return API.getContext().getString(R.string.history_transaction_state_unknnown, transaction_state_id);
        }
    }
}
