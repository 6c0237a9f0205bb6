/*
 * Launches each screen of the app from a given activity, packing the shared login object and any
 * screen-specific values into intent extras under the key constants below. Every launch uses
 * startActivityForResult with the ordinal of an ACTIVITY_RESULT constant as request code, so the
 * outcome comes back to the calling activity's onActivityResult tagged with that number. The
 * methods keep no state and each builds a fresh intent, so they can be called in any order and
 * from any activity.
 */
package com.renvator.myjoxko;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;

import com.renvator.apimyjoxko.apiobjects.Favorite;
import com.renvator.apimyjoxko.apiobjects.History;
import com.renvator.apimyjoxko.apiobjects.Login;
import com.renvator.myjoxko.activities.AccountUpdateActivity;
import com.renvator.myjoxko.activities.BarcodeScannerActivity;
import com.renvator.myjoxko.activities.CartActivity;
import com.renvator.myjoxko.activities.CreditAccountActivity;
import com.renvator.myjoxko.activities.FavoriteAddActivity;
import com.renvator.myjoxko.activities.FavoriteAddServiceActivity;
import com.renvator.myjoxko.activities.FavoriteEditActivity;
import com.renvator.myjoxko.activities.FavoritesActivity;
import com.renvator.myjoxko.activities.HistoryActivity;
import com.renvator.myjoxko.activities.HistoryInvoiceActivity;
import com.renvator.myjoxko.activities.HowDoesItWorkActivity;
import com.renvator.myjoxko.activities.LoginActivity;
import com.renvator.myjoxko.activities.LoginRegisterAccountActivity;
import com.renvator.myjoxko.activities.LoginWelcomeActivity;
import com.renvator.myjoxko.activities.MainActivity;
import com.renvator.myjoxko.activities.MessagingActivity;
import com.renvator.myjoxko.activities.MessagingHistoryActivity;
import com.renvator.myjoxko.activities.TopupContactSelectionActivity;
import com.renvator.myjoxko.activities.TopupProductSelectionActivity;
import com.renvator.myjoxko.activities.WebViewActivity;

public class ActivityManager {

    // Enumerate
    public enum ACTIVITY_RESULT {
        /**
         * Request codes are these constants' ordinals, counted from 0 in declaration order:
         * MAIN_ACTIVITY is 0, CONTACT 2, MESSAGING 6, CONTACT_PICKUP 14, HISTORY_INVOICE 21.
         * Inserting or reordering a constant shifts the number of every one after it, and removing
         * one renumbers the rest. All values are non-negative, which Android requires for a result
         * to be returned.
         */
        MAIN_ACTIVITY,
        LOGIN,
        CONTACT,
        LOGIN_REGISTER_ACCOUNT,
        LOGIN_WELCOME,
        ACCOUNT_UPDATE,
        MESSAGING,
        MESSAGING_HISTORY,
        WEB_VIEW,
        HOW_DOES_IT_WORKS,
        FAVORITES,
        FAVORITE_ADD,
        FAVORITE_EDIT,
        FAVORITE_ADD_SERVICE,
        CONTACT_PICKUP,
        TOPUP_CONTACT_SELECTION,
        TOPUP_PRODUCT_SELECTION,
        CREDIT_ACCOUNT,
        BARCODE_SCAN,
        CART,
        HISTORY,
        HISTORY_INVOICE,
    }

    // Constants (Intent keys)
    public static final String INTENT_EXTRA_COMMON_LOGIN_INFOS = "INTENT_EXTRA_COMMON_LOGIN_INFOS";
    /**
     * Each key's value is its own name, so a screen must read an extra with this same string and
     * with the getter matching the type written here, for example getIntExtra for the web view
     * title and the country id.
     */
    public static final String INTENT_EXTRA_HISTORY = "INTENT_EXTRA_HISTORY";
    public static final String INTENT_EXTRA_LOGIN_ACTIVITY_IS_AUTO_LOGIN = "INTENT_EXTRA_LOGIN_ACTIVITY_IS_AUTO_LOGIN";
    public static final String INTENT_EXTRA_WEB_VIEW_TITLE = "INTENT_EXTRA_WEB_VIEW_TITLE";
    public static final String INTENT_EXTRA_WEB_VIEW_URL = "INTENT_EXTRA_WEB_VIEW_URL";
    public static final String INTENT_EXTRA_FAVORITE = "INTENT_EXTRA_FAVORITE";
    public static final String INTENT_EXTRA_PHONE_NUMBER = "INTENT_EXTRA_PHONE_NUMBER";
    public static final String INTENT_EXTRA_COUNTRY_ID = "INTENT_EXTRA_COUNTRY_ID";
    public static final String INTENT_EXTRA_SERVICE_PRODUCT_ID = "INTENT_EXTRA_SERVICE_PRODUCT_ID";
    public static final String INTENT_EXTRA_BARCODE_SCAN_RESULT = "INTENT_EXTRA_BARCODE_SCAN_RESULT";
    public static final String INTENT_EXTRA_TRANSACTION_REFERENCE = "INTENT_EXTRA_TRANSACTION_REFERENCE";

    // Methods
    public static void showMainActivity(Activity activity) {

        // Prepare the intent
        Intent intent = new Intent(activity, MainActivity.class);

        // Display the activity
        activity.startActivityForResult(intent, ACTIVITY_RESULT.MAIN_ACTIVITY.ordinal());
    }

    /**
     * Like showMainActivity, sends no extras, so the login screen starts without the shared login
     * object that the screens after it receive.
     */
    public static void showLoginActivity(Activity activity) {

        // Prepare the intent
        Intent intent = new Intent(activity, LoginActivity.class);

        // Display the activity
        activity.startActivityForResult(intent, ACTIVITY_RESULT.LOGIN.ordinal());
    }

    /**
     * Shares MessagingActivity with showMessagingActivity; the CONTACT request code (2) rather
     * than MESSAGING (6) is what lets the caller's onActivityResult tell which flow finished.
     */
    public static void showContactActivity(Activity activity, Login commonLoginInfos) {

        // Prepare the intent: contacting us is the message form, with no history to prefill it
        Intent intent = new Intent(activity, MessagingActivity.class);
        intent.putExtra(INTENT_EXTRA_COMMON_LOGIN_INFOS, commonLoginInfos);

        // Display the activity
        activity.startActivityForResult(intent, ACTIVITY_RESULT.CONTACT.ordinal());
    }

    /**
     * Passes the shared login object under INTENT_EXTRA_COMMON_LOGIN_INFOS, the same key every
     * screen launched here uses when it takes one.
     */
    public static void showLoginRegisterAccount(Activity activity, Login commonLoginInfos) {

        // Prepare the intent
        Intent intent = new Intent(activity, LoginRegisterAccountActivity.class);
        intent.putExtra(INTENT_EXTRA_COMMON_LOGIN_INFOS, commonLoginInfos);

        // Display the activity
        activity.startActivityForResult(intent, ACTIVITY_RESULT.LOGIN_REGISTER_ACCOUNT.ordinal());
    }

    public static void showLoginWelcomeActivity(Activity activity, Login commonLoginInfos) {

        // Prepare the intent
        Intent intent = new Intent(activity, LoginWelcomeActivity.class);
        intent.putExtra(INTENT_EXTRA_COMMON_LOGIN_INFOS, commonLoginInfos);

        // Display the activity
        activity.startActivityForResult(intent, ACTIVITY_RESULT.LOGIN_WELCOME.ordinal());
    }

    /**
     * Hands the same login object to the update form; its result returns with request code 5.
     */
    public static void showAccountUpdateActivity(Activity activity, Login commonLoginInfos) {

        // Prepare the intent
        Intent intent = new Intent(activity, AccountUpdateActivity.class);
        intent.putExtra(INTENT_EXTRA_COMMON_LOGIN_INFOS, commonLoginInfos);

        // Display the activity
        activity.startActivityForResult(intent, ACTIVITY_RESULT.ACCOUNT_UPDATE.ordinal());
    }

    /**
     * The history goes under INTENT_EXTRA_HISTORY, the only extra that sets this launch apart from
     * showContactActivity besides the request code.
     */
    public static void showMessagingActivity(Activity activity, Login commonLoginInfos, History history) {

        // Prepare the intent
        Intent intent = new Intent(activity, MessagingActivity.class);
        intent.putExtra(INTENT_EXTRA_COMMON_LOGIN_INFOS, commonLoginInfos);
        intent.putExtra(INTENT_EXTRA_HISTORY, history);

        // Display the activity
        activity.startActivityForResult(intent, ACTIVITY_RESULT.MESSAGING.ordinal());
    }

    public static void showMessagingHistoryActivity(Activity activity, Login commonLoginInfos) {

        // Prepare the intent
        Intent intent = new Intent(activity, MessagingHistoryActivity.class);
        intent.putExtra(INTENT_EXTRA_COMMON_LOGIN_INFOS, commonLoginInfos);

        // Display the activity
        activity.startActivityForResult(intent, ACTIVITY_RESULT.MESSAGING_HISTORY.ordinal());
    }

    /**
     * The title is an int and is stored as an int extra, so it must be read back with getIntExtra;
     * getStringExtra on that key would give null. The url goes in as a String.
     */
    public static void showWebViewActivity(Activity activity, int title, String url) {

        // Prepare the intent
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(INTENT_EXTRA_WEB_VIEW_TITLE, title);
        intent.putExtra(INTENT_EXTRA_WEB_VIEW_URL, url);

        // Display the activity
        activity.startActivityForResult(intent, ACTIVITY_RESULT.WEB_VIEW.ordinal());
    }

    public static void showHowDoesItWorksActivity(Activity activity, Login commonLoginInfos) {

        // Prepare the intent
        Intent intent = new Intent(activity, HowDoesItWorkActivity.class);
        intent.putExtra(INTENT_EXTRA_COMMON_LOGIN_INFOS, commonLoginInfos);

        // Display the activity
        activity.startActivityForResult(intent, ACTIVITY_RESULT.HOW_DOES_IT_WORKS.ordinal());
    }

    public static void showFavoritesActivity(Activity activity, Login commonLoginInfos) {

        // Prepare the intent
        Intent intent = new Intent(activity, FavoritesActivity.class);
        intent.putExtra(INTENT_EXTRA_COMMON_LOGIN_INFOS,commonLoginInfos);

        // Display the activity
        activity.startActivityForResult(intent, ACTIVITY_RESULT.FAVORITES.ordinal());
    }

    public static void showFavoriteAddActivity(Activity activity, Login commonLoginInfos) {

        // Prepare the intent
        Intent intent = new Intent(activity, FavoriteAddActivity.class);
        intent.putExtra(INTENT_EXTRA_COMMON_LOGIN_INFOS,commonLoginInfos);

        // Display the activity
        activity.startActivityForResult(intent, ACTIVITY_RESULT.FAVORITE_ADD.ordinal());
    }

    /**
     * The favorite travels under INTENT_EXTRA_FAVORITE; showFavoriteAddServiceActivity uses the
     * same key, so both screens read a favorite from one place.
     */
    public static void showFavoriteEditActivity(Activity activity, Login commonLoginInfos, Favorite favorite) {

        // Prepare the intent
        Intent intent = new Intent(activity, FavoriteEditActivity.class);
        intent.putExtra(INTENT_EXTRA_COMMON_LOGIN_INFOS,commonLoginInfos);
        intent.putExtra(INTENT_EXTRA_FAVORITE,favorite);

        // Display the activity
        activity.startActivityForResult(intent, ACTIVITY_RESULT.FAVORITE_EDIT.ordinal());
    }

    public static void showFavoriteAddServiceActivity(Activity activity, Login commonLoginInfos, Favorite favorite) {

        // Prepare the intent
        Intent intent = new Intent(activity, FavoriteAddServiceActivity.class);
        intent.putExtra(INTENT_EXTRA_COMMON_LOGIN_INFOS,commonLoginInfos);
        intent.putExtra(INTENT_EXTRA_FAVORITE,favorite);

        // Display the activity
        activity.startActivityForResult(intent, ACTIVITY_RESULT.FAVORITE_ADD_SERVICE.ordinal());
    }

    /**
     * Uses an implicit ACTION_PICK intent on the system contacts list instead of an app screen, so
     * no login object is sent; if no installed app handles the action, startActivityForResult
     * throws ActivityNotFoundException.
     */
    public static void showContactPickupActivity(Activity activity) {

        // Prepare the intent
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

        // Display the activity
        activity.startActivityForResult(intent, ACTIVITY_RESULT.CONTACT_PICKUP.ordinal());
    }

    /**
     * Both trailing ints are ids: serviceProductId comes before countryId here, while
     * showTopupProductSelectionActivity takes countryId first, so swapped arguments still compile
     * and send the wrong ids.
     */
    public static void showTopupContactSelectionActivity(Activity activity, Login commonLoginInfos, int serviceProductId, int countryId) {

        // Prepare the intent
        Intent intent = new Intent(activity, TopupContactSelectionActivity.class);
        intent.putExtra(INTENT_EXTRA_COMMON_LOGIN_INFOS,commonLoginInfos);
        intent.putExtra(INTENT_EXTRA_SERVICE_PRODUCT_ID, serviceProductId);
        intent.putExtra(INTENT_EXTRA_COUNTRY_ID, countryId);

        // Display the activity
        activity.startActivityForResult(intent, ACTIVITY_RESULT.TOPUP_CONTACT_SELECTION.ordinal());
    }

    /**
     * Adds the phone number picked in the contact step; the two ids use the same keys as in
     * showTopupContactSelectionActivity, so the product screen reads them the same way.
     */
    public static void showTopupProductSelectionActivity(Activity activity, Login commonLoginInfos, int countryId, String phoneNumber, int serviceProductId) {

        // Prepare the intent
        Intent intent = new Intent(activity, TopupProductSelectionActivity.class);
        intent.putExtra(INTENT_EXTRA_COMMON_LOGIN_INFOS,commonLoginInfos);
        intent.putExtra(INTENT_EXTRA_COUNTRY_ID, countryId);
        intent.putExtra(INTENT_EXTRA_PHONE_NUMBER, phoneNumber);
        intent.putExtra(INTENT_EXTRA_SERVICE_PRODUCT_ID, serviceProductId);

        // Display the activity
        activity.startActivityForResult(intent, ACTIVITY_RESULT.TOPUP_PRODUCT_SELECTION.ordinal());
    }

    /**
     * Takes only the login object; its result returns with request code 17.
     */
    public static void showCreditAccountActivity(Activity activity, Login commonLoginInfos) {

        // Prepare the intent
        Intent intent = new Intent(activity, CreditAccountActivity.class);
        intent.putExtra(INTENT_EXTRA_COMMON_LOGIN_INFOS,commonLoginInfos);

        // Display the activity
        activity.startActivityForResult(intent, ACTIVITY_RESULT.CREDIT_ACCOUNT.ordinal());
    }

    /**
     * Sends no extras, since the scanner needs no login object; its outcome reaches the caller
     * under request code 18.
     */
    public static void showBarcodeScanActivity(Activity activity) {

        // Prepare the intent
        Intent intent = new Intent(activity, BarcodeScannerActivity.class);

        // Display the activity
        activity.startActivityForResult(intent, ACTIVITY_RESULT.BARCODE_SCAN.ordinal());
    }

    public static void showCartActivity(Activity activity, Login commonLoginInfos) {

        // Prepare the intent
        Intent intent = new Intent(activity, CartActivity.class);
        intent.putExtra(INTENT_EXTRA_COMMON_LOGIN_INFOS,commonLoginInfos);

        // Display the activity
        activity.startActivityForResult(intent, ACTIVITY_RESULT.CART.ordinal());
    }

    public static void showHistoryActivity(Activity activity, Login commonLoginInfos) {

        // Prepare the intent
        Intent intent = new Intent(activity, HistoryActivity.class);
        intent.putExtra(INTENT_EXTRA_COMMON_LOGIN_INFOS,commonLoginInfos);

        // Display the activity
        activity.startActivityForResult(intent, ACTIVITY_RESULT.HISTORY.ordinal());
    }

    /**
     * Adds transactionReference as a String extra next to the login object; a null reference is
     * still put under its key rather than left out.
     */
    public static void showHistoryInvoiceActivity(Activity activity, Login commonLoginInfos, String transactionReference) {

        // Prepare the intent
        Intent intent = new Intent(activity, HistoryInvoiceActivity.class);
        intent.putExtra(INTENT_EXTRA_COMMON_LOGIN_INFOS,commonLoginInfos);
        intent.putExtra(INTENT_EXTRA_TRANSACTION_REFERENCE,transactionReference);

        // Display the activity
        activity.startActivityForResult(intent, ACTIVITY_RESULT.HISTORY_INVOICE.ordinal());
    }
}
