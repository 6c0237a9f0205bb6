package com.renvator.apimyjoxko.apiobjects;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvator.apimyjoxko.Functions;
import com.renvator.apimyjoxko.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <p>This class is used to represent an historic datas for each request received from the API.
 * The date of each element can be obtained with the function {@link #getCalendarDate()}
 * </p>
 */
public class History implements Serializable {
    /**
     * currency is an integer id here, not a currency code.
     */
    int id, transaction_id, type_operation_id, account_id, currency;
    String reference, beneficiary_prefix_format, beneficiary_number_format, beneficiaire;
    double price;
    double credit_value, old_solde, new_solde;
    String date_creation;
    HistoryOperationType type_operation;
    HistoryTransaction transaction;

    /**
     * Shortcut for defining the string of the account type transaction using in the refund and the credit account transaction (when paying with a card)
     * @param c Current activity, accessible with this.getActivity() in a fragment
     * @return The literal string corresponding to the card account transaction
     */
    public String getCreditAccountTypeCardPdv(Context c){
        return c.getString(R.string.history_transaction_credit_account_type_card);
    }

    /**
     * Define whether this history object are a international topup type transaction
     * @return true of false whether this history is a international top up type
     */
    public boolean isInternationalTopup(){
        // A missing transaction or operation type counts as not an international top-up. Only
        // transaction-type operations with service id 1 qualify.
        HistoryTransaction transac =  getTransaction();
        HistoryOperationType type = getOperationType();
        if(transac == null || type == null)
            return false;
        return type.getId() == HistoryOperationType.OPERATION_TYPE_ID_TRANSACTION &&
                transac.getService_id() == ServiceProduct.SERVICE_ID_RECHARGE_INTERNATIONAL;
    }

    /**
     * This is the id of the history element
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * This is the string representation of the beneficiary of the transaction
     * @return The formatted prefix and number if both are known, otherwise the beneficiary
     */
    public String getBeneficiary() {
        // Both parts must be non-null and non-empty. Example: prefix "1" and number "555" give
        // "(+1) 555". Otherwise beneficiaire is returned.
        if(beneficiary_prefix_format!=null && beneficiary_number_format != null && !beneficiary_prefix_format.equals("") && !beneficiary_number_format.equals(""))
            return "(+"+beneficiary_prefix_format+") "+beneficiary_number_format;
        return beneficiaire;
    }

    /**
     * Return the id of the transaction
     * @return the string of the id of the transaction
     */
    public String getTransactionReference(){
        // A missing id shows as "0", since transaction_id is an int.
        return String.valueOf(transaction_id);
    }

    /**
     * Return the main string identifier of the object, depending to it operation type
     * @return A string identifying this element, null for a loyalty operation, "(?)" for an unknown operation type
     */
    public String getReference() {
        // Needs a non-null operation type. For transaction and refund types the transaction must
        // also be non-null.
        switch (getOperationType().getId()){
            // Listed first but only reached for ids other than 1 to 4.
            default:
                return "(?)";
            case HistoryOperationType.OPERATION_TYPE_ID_TRANSACTION:
            case HistoryOperationType.OPERATION_TYPE_ID_REMBOURSEMENT://Return the transaction reference of the product to get the number that reprensent the product refunded
                return transaction.getTransaction_reference();
            case HistoryOperationType.OPERATION_TYPE_ID_CREDIT_COMPTE:
                return String.valueOf(id);
            case HistoryOperationType.OPERATION_TYPE_ID_FIDELITE:
                return null;
        }
    }

    public String getSerialReference() {
        return reference;
    }

    public String getPriceString() {
        return Functions.formatPriceToEuro(price);
    }

    public String getCreditAmountString(boolean absolute) {
        if(absolute)
            return Functions.formatPriceToEuro(Math.abs(credit_value));
        // Negative amounts keep their own minus sign; zero and positive amounts get "+".
        return (credit_value < 0)?Functions.formatPriceToEuro(credit_value):("+"+Functions.formatPriceToEuro(credit_value));
    }

    public String getNewAccountBalanceString() {
        return Functions.formatPriceToEuro(new_solde);
    }

    public double getOldAccountBalance() { return old_solde; }

    public Calendar getCalendarDate(){
        return Functions.getDateFromString(date_creation, "yyyy-MM-dd'T'HH:mm:ss.000'Z'");
    }

    public String getDate(){
        // Returns "-" when date_creation cannot be parsed.
        Calendar c = Functions.getDateFromString(date_creation, "yyyy-MM-dd'T'HH:mm:ss.000'Z'");
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        if(c != null){
            TimeZone timezone = TimeZone.getDefault();
            // Adds the device's offset in force at the record's own date, raw plus DST if that date
            // is in daylight time. Example: raw +1h on a summer date adds 2h, so 10:00 shows 12:00.
            c.add(Calendar.MILLISECOND, timezone.getOffset(c.getTimeInMillis()));
            return sdf.format(c.getTime());
        }else{
            return "-";
        }
    }

    public HistoryOperationType getOperationType() {
        return type_operation;
    }

    public HistoryTransaction getTransaction() {
        return transaction;
    }

    /**
     * Transaction-type operations map states 2 to 5 to icons. Other operation types get an icon
     * only for state 4. Every other case returns null.
     */
    public Drawable getTransactionStateDrawable(Context c){
        HistoryTransaction transaction = getTransaction();
        if(transaction == null)
            return null;
        // Needs a non-null operation type whenever a transaction is present.
        if(getOperationType().getId() == HistoryOperationType.OPERATION_TYPE_ID_TRANSACTION){
            switch (transaction.getTransaction_state_id()){
                case HistoryTransaction.TRANSACTION_STATE_ID_EN_ATTENTE:
                    return AppCompatResources.getDrawable(c, R.drawable.ic_baseline_hour_orange);
                case HistoryTransaction.TRANSACTION_STATE_ID_SUCCES:
                    return AppCompatResources.getDrawable(c, R.drawable.ic_baseline_check_circle_green);
                case HistoryTransaction.TRANSACTION_STATE_ID_RECLAMATION:
                    return AppCompatResources.getDrawable(c, R.drawable.ic_baseline_support_agent_purple);
                case HistoryTransaction.TRANSACTION_STATE_ID_ECHEC:
                    return AppCompatResources.getDrawable(c, R.drawable.ic_baseline_cancel_red);
            }
        }else{
            if(transaction.getTransaction_state_id() == HistoryTransaction.TRANSACTION_STATE_ID_RECLAMATION)
                return AppCompatResources.getDrawable(c, R.drawable.ic_baseline_support_agent_purple);
        }
        return null;
    }
    /**
     * Invisible if not international topup or other type than transaction
     * @param c The context used to load the drawable
     * @return The drawable of the operation type, or null if there is none
     */
    public Drawable getTransactionOperationTypeDrawable(Context c) {
        // A missing operation type gives no icon. A transaction type gets an icon only when it is
        // an international top-up.
        HistoryOperationType operation = getOperationType();
        if(operation == null)
            return null;
        switch (operation.getId()){
            default: return null;
            case HistoryOperationType.OPERATION_TYPE_ID_FIDELITE:
                return AppCompatResources.getDrawable(c, R.drawable.ic_baseline_loyalty_green);
            case HistoryOperationType.OPERATION_TYPE_ID_CREDIT_COMPTE:
                return AppCompatResources.getDrawable(c, R.drawable.ic_baseline_credit_account_green);
            case HistoryOperationType.OPERATION_TYPE_ID_REMBOURSEMENT:
                return AppCompatResources.getDrawable(c, R.drawable.ic_baseline_refund_green);
            case HistoryOperationType.OPERATION_TYPE_ID_TRANSACTION:
                if(isInternationalTopup())
                    return AppCompatResources.getDrawable(c, R.drawable.ic_baseline_transaction_orange);
                return null;
        }
    }
}
