/*
 * Wraps a JSON-over-HTTP backend for an Android app. The endpoint methods build an optional JSON
 * payload, hand it to sendAPICommand, and map the "data" part of the reply to model objects with
 * Gson. sendAPICommand lets one request per instance run at a time, retries once after a second
 * when no reply could be parsed, and turns non-2xx status codes into APIExceptions with a
 * localized message. It also copies a fresh token from replies that carry one. The Login in
 * loginInfo authorizes requests once login() has stored it, and logout() clears it; the static
 * context set in onCreate supplies string resources and the disconnect broadcast.
 */
package com.renvator.apimyjoxko;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvator.apimyjoxko.apiobjects.Account;
import com.renvator.apimyjoxko.apiobjects.AccountCredit;
import com.renvator.apimyjoxko.apiobjects.CartItem;
import com.renvator.apimyjoxko.apiobjects.CartPromotion;
import com.renvator.apimyjoxko.apiobjects.CartValidation;
import com.renvator.apimyjoxko.apiobjects.Country;
import com.renvator.apimyjoxko.apiobjects.Favorite;
import com.renvator.apimyjoxko.apiobjects.FavoriteInfo;
import com.renvator.apimyjoxko.apiobjects.History;
import com.renvator.apimyjoxko.apiobjects.Login;
import com.renvator.apimyjoxko.apiobjects.Message;
import com.renvator.apimyjoxko.apiobjects.MessageConversation;
import com.renvator.apimyjoxko.apiobjects.MessageStatus;
import com.renvator.apimyjoxko.apiobjects.MessageTag;
import com.renvator.apimyjoxko.apiobjects.Notification;
import com.renvator.apimyjoxko.apiobjects.Promotion;
import com.renvator.apimyjoxko.apiobjects.ServiceProduct;
import com.renvator.apimyjoxko.apiobjects.Status;
import com.renvator.apimyjoxko.apiobjects.TopupOperator;
import com.renvator.apimyjoxko.apiobjects.TransactionInvoice;

import java.net.HttpURLConnection;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Application so that Android's own instance sets the static context in onCreate.
 * Instances built with the Login constructor share that context but keep their own login, retry
 * count, disconnect flag and semaphore.
 */
public class API extends Application {

    /**
     * Action of the broadcast sent by onAPIDisconnected when an authorized request comes back 401.
     */
    public static final String BROADCAST_ACTION_API_DISCONNECTED = "com.renvator.myjoxko.api.apidisconnected";

    /**
     * Key of the reply member that holds the payload; the endpoint methods read their result from
     * it, as an object or an array depending on the endpoint.
     */
    public static final String JSON_TAG_DATA = "data";
    public static final String LOG_TAG = "APIMyJoxko";

    /**
     * Base address put in front of every service path; the myjoxko.api.url system property, when
     * set, replaces the built-in default.
     */
    private static final String API_URL = System.getProperty("myjoxko.api.url", "https://backend.example/api/pin");


    /**
     * Service paths appended to API_URL by sendAPICommand; the methods below send all of them with
     * POST.
     */
    private static final String API_SERVICE_URL_LOGIN = "/login";
    private static final String API_SERVICE_URL_LOGOUT = "/logout";
    private static final String API_SERVICE_URL_GET_COUNTRIES = "/country_available";
    private static final String API_SERVICE_URL_GET_ACCOUNT = "/account_getByLogin";
    /**
     * Shared by updateAccount, updateAccountMinimalInfo, updateAccountPhoneNumber and
     * updateAccountEmail, which differ only in the fields they put in the payload.
     */
    private static final String API_SERVICE_URL_UPDATE_ACCOUNT = "/account_update";
    private static final String API_SERVICE_URL_NOTIFICATION = "/notification";
    private static final String API_SERVICE_URL_SEND_MESSAGE = "/message_create";
    private static final String API_SERVICE_URL_GET_MESSAGES = "/messages/list";
    private static final String API_SERVICE_URL_DELETE_MESSAGE_CONVERSATION = "/message_delete";
    private static final String API_SERVICE_URL_GET_MESSAGES_CONVERSATION = "/message_read";
    private static final String API_SERVICE_URL_SEND_MESSAGE_CONVERSATION = "/message_answer";
    private static final String API_SERVICE_URL_ADD_FAVORITE = "/favourite_create";
    private static final String API_SERVICE_URL_DELETE_FAVORITE = "/favourite_delete";
    private static final String API_SERVICE_URL_GET_FAVORITES = "/favourite_getList";
    private static final String API_SERVICE_URL_GET_INFO_FAVORITE = "/favourite_getAllinfo";
    private static final String API_SERVICE_URL_EDIT_FAVORITE = "/favourite_update";
    private static final String API_SERVICE_URL_GET_SERVICES_PRODUCTS = "/product_getServiceAvailable";
    private static final String API_SERVICE_URL_ADD_FAVORITE_SERVICE = "/favourite_add_service";
    private static final String API_SERVICE_URL_DELETE_FAVORITE_SERVICE = "/favourite_delete_service";
    private static final String API_SERVICE_URL_CREDIT_ACCOUNT = "/account_crediter";
    private static final String API_SERVICE_URL_GET_TOPUP_ITEMS_BY_COUNTRY_AND_SERVICE = "/product_getSupplierAvailableByServiceCountry";
    private static final String API_SERVICE_URL_GET_TOPUP_ITEMS_BY_NUMBER_AND_SERVICE = "/product_getByNumberAndService";
    private static final String API_SERVICE_URL_GET_CART_ITEMS = "/transaction_getList_shopping_cart";
    private static final String API_SERVICE_URL_ADD_PRODUCT_TO_CART = "/transaction_push_shopping_cart";
    private static final String API_SERVICE_URL_DELETE_CART_ITEM = "/transaction_delete_shopping_cart";
    private static final String API_SERVICE_URL_VALID_SHOPPING_CART = "/transaction_valid_shopping_cart";
    private static final String API_SERVICE_URL_GET_PROMOTIONS = "/promotion_paginate";
    private static final String API_SERVICE_URL_GET_HISTORY = "/transactions";
    private static final String API_SERVICE_URL_GET_CART_PROMOTIONS = "/transaction_promocodeAvailable";
    private static final String API_SERVICE_URL_APPLY_CART_PROMOTION_CODE = "/transaction_usePromocode";
    /**
     * Same path as the apply constant; deleteCartPromotionCode differs only by the value it sends
     * as the code.
     */
    private static final String API_SERVICE_URL_DELETE_CART_PROMOTION_CODE = "/transaction_usePromocode";
    private static final String API_SERVICE_URL_GET_TRANSACTION_INVOICE = "/transaction_facture";

    /**
     * Extra attempts allowed when no reply could be parsed: with 1, a failing request is tried at
     * most twice, the second time after a one-second pause.
     */
    private static final int MAX_RETRIES = 1;

    /**
     * Sent as authorization when not null; null before login, during login and after logout, which
     * sendAPICommand also uses to tell a bad-credentials 401 from a lost session.
     */
    private Login loginInfo;
    /**
     * Records whether the loss of the current session has already been announced.
     */
    private boolean isDisconnected;
    /**
     * Counts retries of the current request across recursive sendAPICommand calls; reset to 0 on
     * any parsed reply and after the final failure, so the next request starts with a full budget.
     */
    private int api_retries;
    /**
     * One permit, so only one request per instance is in flight; each exit path of sendAPICommand
     * must release it exactly once.
     */
    private final Semaphore semaphore = new Semaphore(1);

    /**
     * Assigned only in onCreate, so it stays null until Android has created the Application; error
     * messages, tag lists and the disconnect broadcast read it.
     */
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored statically so instances created with new API(login) can reach resources and send
        // broadcasts.
        mContext = this;
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Used by Android to create the Application instance; it starts with no login.
     */
    public API() {
        this(null);
    }

    /**
     * Starts a client for an existing session, with the retry counter and disconnect flag cleared.
     */
    public API(Login loginInfo) {
        this.loginInfo = loginInfo;
        this.api_retries = 0;
        this.isDisconnected = false;
    }

    /**
     * The flag is cleared by the constructor and by each login, so the broadcast fires once per
     * session however many 401s follow.
     */
    private void onAPIDisconnected() {
        if(!this.isDisconnected) {
            this.isDisconnected = true;

            Intent intent = new Intent(API.BROADCAST_ACTION_API_DISCONNECTED);
            mContext.sendBroadcast(intent);
        }
    }


    /**
     * Sends one request and returns the parsed reply, or throws. The steps run in order: take the
     * permit, send, parse, check the status, refresh the token, release. A failure before parsing
     * (a network error or a body that is not JSON) is retried by recursion while api_retries is
     * below MAX_RETRIES. A failure after parsing, including a status error, is not retried.
     */
    private JSONObject sendAPICommand(String apiServiceURL, String method, JSONObject data) throws Exception {
        JSONObject jsonResponse;
        // Stays true until a JSON reply has been parsed; the catch block retries only while it is
        // true, so a server-side error is reported instead of repeated.
        boolean doRetry = true;
        // Sits outside the try, so an interrupted wait throws InterruptedException directly,
        // unwrapped and with no permit taken.
        this.semaphore.acquire(); //limit concurrent submit
        long startTime = System.currentTimeMillis();
        try {
            String url = API_URL + apiServiceURL;
            HTTPManager connection = new HTTPManager();
            // Without a login, as during login itself, the request goes out with no authorization.
            if(loginInfo!=null) {
                Log.d(API.LOG_TAG, "sendAPICommand: set authorization");
                connection.setAuthorization(this.loginInfo);
            }
            Log.d(API.LOG_TAG, "sendAPICommand: sending command for service URL: " + apiServiceURL);
            // A network failure throws here and leaves doRetry true.
            String strResponse = connection.sendRequest(url, method, data);
            // A body that is not JSON, such as an HTML error page, throws here and also counts as
            // no reply.
            jsonResponse = new JSONObject(strResponse);
            Log.d(API.LOG_TAG, "sendAPICommand: response received");
            doRetry = false; //success
            // Reset after the first parsed reply so a later request gets its own retry.
            api_retries = 0; //reset retries number
            // Parsed for successful replies too; only the code and the message decide the outcome
            // here.
            Status responseStatus = getStatusFromAPIResponse(jsonResponse);
            // Example: 200 and 299 pass; 0, 199, 300, 401 and 500 all take the error branch.
            if (responseStatus.getCode() < HttpURLConnection.HTTP_OK || responseStatus.getCode() >= 300) { //if not success - Code may be 0 if the API is down so this is considered as an error
                // Only an empty server message is replaced, so a message from the backend reaches
                // the caller unchanged.
                if (responseStatus.getMessage().equals("")) {
                    switch (responseStatus.getCode()) {
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            // loginInfo is null during login() because login clears it first, so a
                            // 401 there means the credentials were rejected and no disconnect is
                            // announced.
                            if (this.loginInfo == null) {
                                responseStatus.setMessage(API.getContext().getResources().getString(R.string.api_invalid_username_password));
                            } else {
                                responseStatus.setMessage(API.getContext().getResources().getString(R.string.api_disconnected_or_unauthorized));
                                // Announces the lost session at most once until the next login,
                                // while each 401 still throws to its own caller.
                                onAPIDisconnected();
                            }
                            break;
                        case HttpURLConnection.HTTP_UNAVAILABLE:
                            responseStatus.setMessage(API.getContext().getResources().getString(R.string.api_server_not_available));
                            break;
                    }
                }
                // Any code still without a message, for example 500 or 0, gets the generic text
                // formatted with that code.
                if (responseStatus.getMessage().equals("")) {
                    responseStatus.setMessage(API.getContext().getResources().getString(R.string.api_unknown_error, responseStatus.getCode()));
                }
                Log.d(API.LOG_TAG, "sendAPICommand: ERROR: " + responseStatus.getCode() + ": " + responseStatus.getMessage());
                // Thrown inside the try, so it passes through the catch below, which releases the
                // permit and rethrows it unchanged because doRetry is already false.
                throw new APIExceptions(responseStatus);
            }
            // Runs only after the status check has passed, so a token carried in an error reply is
            // not applied.
            this.autoUpdateLoginInfo(jsonResponse);
        } catch(Exception e) {
            // Released before any retry, because the recursive call takes the permit again and
            // would otherwise wait on itself forever.
            this.semaphore.release();
            Log.d(API.LOG_TAG, "Execute API command: ERROR !");

            Log.d(API.LOG_TAG, String.valueOf(e.getMessage()));

            //retry only when no response could be obtained
            if(doRetry && api_retries<API.MAX_RETRIES) {
                // Trace with MAX_RETRIES 1: the first failure sees 0 < 1, sets api_retries to 1
                // and recurses; if that attempt also fails, 1 < 1 is false and it throws.
                api_retries++;
                Log.d(API.LOG_TAG, "Execute API command: RETRYING COMMAND (number of retries: " + api_retries + ")");
                // The pause happens with no permit held, so other requests on this instance can
                // run meanwhile.
                Functions.sleep(1000);
                // The recursive call's result or exception becomes this call's outcome, and that
                // call resets api_retries itself.
                return this.sendAPICommand(apiServiceURL, method, data);
            }
            // Cleared before throwing so the failed request does not use up the next one's retry.
            api_retries = 0;
            // Status errors keep their Status object; anything else, such as an IOException or
            // JSONException, is wrapped with only its message.
            if(e instanceof APIExceptions) {
                throw e;
            }
            throw new APIExceptions(e.getMessage());
        }

        // The timing covers sending and parsing but not the semaphore wait, since startTime is
        // taken after acquire.
        Log.d(API.LOG_TAG, "sendAPICommand: SUCCESS (took " + (System.currentTimeMillis() - startTime) + " ms)");
        this.semaphore.release();
        return jsonResponse;
    }

    /**
     * Keeps the session token current. When a reply's data object carries both signature and
     * token, they are copied into the existing Login through updateTokenInfos, so later requests
     * authorize with the new values.
     */
    private void autoUpdateLoginInfo(JSONObject apiResponse) {
        try {
            // No session to refresh; login() builds its own Login from the reply instead.
            if (this.loginInfo == null) {
                return;
            }
            if (apiResponse.has(API.JSON_TAG_DATA)) {
                // For endpoints whose data is an array, getJSONObject throws; the catch below
                // absorbs it, so such replies simply skip the refresh.
                JSONObject dataObject = apiResponse.getJSONObject(API.JSON_TAG_DATA);
                if(dataObject.has("signature") && dataObject.has("token")) {
                    Login info;
                    Gson gson = new GsonBuilder().create();
                    info = gson.fromJson(dataObject.toString(), Login.class);
                    loginInfo.updateTokenInfos(info);

                    Log.d(API.LOG_TAG, "autoUpdateloginInfo(): SUCCESS");
                }
            }
        } catch(Exception e) {
            // Failures are only logged, so a refresh problem does not fail a request the server
            // accepted.
            Log.d(API.LOG_TAG, "autoUpdateloginInfo(): ERROR: " + e.getMessage());
        }
    }

    /**
     * Maps the top-level reply fields onto Status with Gson and keeps the data member as raw JSON
     * text, so error details travel with the APIExceptions built from it.
     */
    private Status getStatusFromAPIResponse(JSONObject response) throws JSONException {
        Status s;
        Gson gson;
        gson = new GsonBuilder().create();
        s = gson.fromJson(response.toString(), Status.class);
        if(response.has(API.JSON_TAG_DATA)) { //if error data is present in response apply it to the Status object
            s.setDataJson(response.get(API.JSON_TAG_DATA).toString());
        }
        if(s.getMessage().contains("<html>") && s.getMessage().contains("<body>")) { //if error message is a web page content just remove it and replace it by a generique error message
            // Clearing it sends the status through the fallback messages in sendAPICommand, such
            // as the 503 text or the generic one.
            s.setMessage("");
        }
        return s;
    }

    /**
     * Gives callers a Status for any exception thrown here: an APIExceptions returns the server
     * status, anything else a Status built from its message.
     */
    public static Status getStatusFromException(Exception e) {
        if(e instanceof APIExceptions) {
            return ((APIExceptions) e).getAPIStatus();
        } else {
            return new Status(e.getMessage());
        }
    }

    /**
     * Builds the sales-conditions page address with the device language as the first path segment,
     * for example fr under a French locale; the language is read on each call, so it follows
     * locale changes.
     */
    public static String getCGV_URL() {
        return "https://www.shop.example/" + Locale.getDefault().getLanguage().toLowerCase() + "/sales_conditions?mode=mobileApp";
    }

    /**
     * Same pattern as getCGV_URL, for the terms-of-use and privacy page.
     */
    public static String getCGUAndPrivacyPolicy_URL() {
        return "https://www.shop.example/" + Locale.getDefault().getLanguage().toLowerCase() + "/terms_of_use_and_privacy_policy?mode=mobileApp";
    }



    //Sending command: /login (POST)
    public Login login(String phoneNumber, String deviceUUID, int countryID, String smsCode) throws Exception {
        // Clears loginInfo first, so the request carries no authorization and a 401 is reported as
        // bad credentials. The reply's data becomes the new Login and replaces any earlier
        // session; if the request fails, loginInfo stays null.
        JSONObject data, response;
        Gson gson;
        Login info;

        Log.d(API.LOG_TAG, "Sending command: login()");
        this.loginInfo = null; //reset the connection info

        data = new JSONObject();
        data.put("number", phoneNumber);
        data.put("uuid", deviceUUID);
        data.put("country_id", countryID);
        // The SMS code is optional; a null or empty code leaves the key out of the payload.
        if(smsCode != null && !smsCode.equals("")) {
            data.put("sms_code", smsCode);
        }

        response = this.sendAPICommand(API_SERVICE_URL_LOGIN, HTTPManager.METHOD_POST, data);

        data = response.getJSONObject(API.JSON_TAG_DATA);
        gson = new GsonBuilder().create();
        info = gson.fromJson(data.toString(), Login.class);
        info.initialize(deviceUUID);
        // Stored only after initialize, so later requests authorize with the completed Login.
        this.loginInfo = info;
        // Resets the flag so a 401 in this new session broadcasts again.
        this.isDisconnected = false;
        Log.d(API.LOG_TAG, "Login: signature set");
        Log.d(API.LOG_TAG, "Login: token set");
        Log.d(API.LOG_TAG, "Login: set deviceID to: " + this.loginInfo.getDeviceId());

        return info;
    }

    //Sending command: /logout (POST)
    public void logout() throws Exception {
        // loginInfo is cleared only after the server accepts the logout; if the request throws,
        // the session stays set.
        Log.d(API.LOG_TAG, "Sending command: logout()");
        this.sendAPICommand(API.API_SERVICE_URL_LOGOUT, HTTPManager.METHOD_POST, null);
        this.loginInfo = null; //reset the connection info

    }

    //Sending command: /country_available (POST)
    public Country[] getCountries() throws Exception {
        // Fetches the country list and returns it sorted by localized name under the device
        // locale's collation rules.
        Log.d(API.LOG_TAG, "Sending command: getCountries()");

        JSONArray apiResponseInArray;
        Gson gson;
        Country[] objects;

        // data must be an array here; otherwise getJSONArray throws a JSONException, which reaches
        // the caller unwrapped because it happens after sendAPICommand has returned.
        apiResponseInArray = this.sendAPICommand(API_SERVICE_URL_GET_COUNTRIES, HTTPManager.METHOD_POST, null).getJSONArray(API.JSON_TAG_DATA);

        //Parse JSON response to countries informations
        gson = new GsonBuilder().create();
        // Gson maps each array element to a Country; an empty array gives a zero-length result and
        // the sort has nothing to do.
        objects = gson.fromJson(apiResponseInArray.toString(), Country[].class);


        //Sorting the countries list by name alphabetical order
        ArrayList<Country> objectsArrayList = new ArrayList<Country>(Arrays.asList(objects));
        // Collator.getInstance() is fetched for each comparison and uses the locale that is
        // default at that moment.
        objectsArrayList.sort(new Comparator<Country>() {
            @Override
            public int compare(Country c1, Country c2) {
                // The collator of the device locale sorts accented names among the plain ones.
                return Collator.getInstance().compare(c1.getLocalizedName(), c2.getLocalizedName());
            }
        });

        // The zero-length array only supplies the element type; toArray allocates one of the right
        // size.
        return  objectsArrayList.toArray(new Country[0]);
    }

    //Sending command: /account_getByLogin (POST)
    public Account getAccount() throws Exception {
        // Reads the account from a doubly nested member, data.data, where most endpoints stop at
        // the first level.
        Log.d(API.LOG_TAG, "Sending command: getAccount()");

        JSONObject apiResponseInObject;
        Gson gson;
        Account object;

        //Parse JSON response to account informations
        apiResponseInObject = this.sendAPICommand(API_SERVICE_URL_GET_ACCOUNT, HTTPManager.METHOD_POST, null).getJSONObject(API.JSON_TAG_DATA).getJSONObject("data");
        gson = new GsonBuilder().create();
        object = gson.fromJson(apiResponseInObject.toString(), Account.class);

        return object;
    }

    //Sending command:  /account_update (POST)
    //This service only updates firstname, lastname and email
    //For updating mobile number, please refer to  #updateAccountPhoneNumber()
    public void updateAccount(String firstname, String lastname, String email, String email_code) throws Exception {
        // Sends names and email without returning the updated account; the email code is added
        // only when non-empty.
        Log.d(API.LOG_TAG, "Sending command: updateAccount()");
        JSONObject data;

        data = new JSONObject();
        data.put("firstname", firstname);
        data.put("lastname", lastname);
        data.put("email", email);
        if(email_code != null && !email_code.equals("")) {
            data.put("email_code", email_code);
        }
        this.sendAPICommand(API_SERVICE_URL_UPDATE_ACCOUNT, HTTPManager.METHOD_POST, data);
    }

    //Sending command:  /account_update (POST)
    // This service only updates firstname, lastname and birthdate
    //For updating mobile number and email, please refer to #updateAccountPhoneNumber() #updateAccountEmail()
    public Account updateAccountMinimalInfo(String firstname, String lastname, String birthDate) throws Exception {
        // Returns the updated account, read from data.data as in getAccount.
        Log.d(API.LOG_TAG, "Sending command: updateAccountMinimalInfo()");
        JSONObject data;
        JSONObject apiResponseInObject;
        Gson gson;
        Account object;

        data = new JSONObject();
        data.put("firstname", firstname);
        data.put("lastname", lastname);
        data.put("birthdate", birthDate);
        apiResponseInObject = this.sendAPICommand(API_SERVICE_URL_UPDATE_ACCOUNT, HTTPManager.METHOD_POST, data).getJSONObject(API.JSON_TAG_DATA).getJSONObject("data");
        gson = new GsonBuilder().create();
        object = gson.fromJson(apiResponseInObject.toString(), Account.class);
        return object;
    }

    //Sending command:  /account_update (POST)
    // This service only updates country_id and number
    public Account updateAccountPhoneNumber(int country_id, String phoneNumber, String smsCode) throws Exception {
        // Sends country and number, adds the SMS code only when non-empty, and returns the account
        // from data.data.
        Log.d(API.LOG_TAG, "Sending command: updateAccountPhoneNumber()");
        JSONObject data;
        JSONObject apiResponseInObject;
        Gson gson;
        Account object;

        data = new JSONObject();

        data.put("country_id", country_id);
        data.put("number", phoneNumber);
        if(smsCode != null && !smsCode.equals("")) {
            data.put("sms_code", smsCode);
        }
        apiResponseInObject = this.sendAPICommand(API_SERVICE_URL_UPDATE_ACCOUNT, HTTPManager.METHOD_POST, data).getJSONObject(API.JSON_TAG_DATA).getJSONObject("data");
        gson = new GsonBuilder().create();
        object = gson.fromJson(apiResponseInObject.toString(), Account.class);
        return object;
    }

    //Sending command:  /account_update (POST)
    // This service only updates email and email_code
    public Account updateAccountEmail(String email, String emailCode) throws Exception {
        // Sends only the email, plus the code when non-empty, and returns the account from
        // data.data.
        Log.d(API.LOG_TAG, "Sending command: updateAccountEmail()");
        JSONObject data;
        JSONObject apiResponseInObject;
        Gson gson;
        Account object;

        data = new JSONObject();
        data.put("email", email);
        if(emailCode != null && !emailCode.equals("")) {
            data.put("email_code", emailCode);
        }
        apiResponseInObject = this.sendAPICommand(API_SERVICE_URL_UPDATE_ACCOUNT, HTTPManager.METHOD_POST, data).getJSONObject(API.JSON_TAG_DATA).getJSONObject("data");
        gson = new GsonBuilder().create();
        object = gson.fromJson(apiResponseInObject.toString(), Account.class);
        return object;
    }

    //Sending command: /message_create (POST)
    public void sendMessage(String messageObject, String messageContent, int messageTagID) throws Exception {
        // Creates a new conversation from a subject, a body and a tag id; the reply content is not
        // read.
        Log.d(API.LOG_TAG, "Sending command: sendMessage()");
        JSONObject data;

        data = new JSONObject();
        data.put("object", messageObject);
        data.put("message", messageContent);
        data.put("tag_id", messageTagID);
        this.sendAPICommand(API_SERVICE_URL_SEND_MESSAGE, HTTPManager.METHOD_POST, data);
    }

    //Sending command: /message_answer (POST)
    public void sendMessageConversation(String messageContent, int messageConversationID) throws Exception {
        // Posts a reply into the conversation whose head id is given.
        Log.d(API.LOG_TAG, "Sending command: sendMessageConversation()");
        JSONObject data;

        data = new JSONObject();
        data.put("message", messageContent);
        data.put("message_head_id", messageConversationID);
        this.sendAPICommand(API_SERVICE_URL_SEND_MESSAGE_CONVERSATION, HTTPManager.METHOD_POST, data);
    }

    //Sending command: /message_delete (POST)
    public void deleteMessageConversation(int messageConversationID) throws Exception {
        // Deletes the whole conversation identified by its head id.
        Log.d(API.LOG_TAG, "Sending command: deleteMessageConversation()");
        JSONObject data;

        data = new JSONObject();
        data.put("message_head_id", messageConversationID);
        this.sendAPICommand(API_SERVICE_URL_DELETE_MESSAGE_CONVERSATION, HTTPManager.METHOD_POST, data);
    }

    //Sending command: /notification (POST)
    public Notification getNotification() throws Exception {
        // The data member is mapped directly onto a single Notification.
        Log.d(API.LOG_TAG, "Sending command: getNotification()");

        JSONObject apiResponseInObject;
        Gson gson;
        Notification object;

        apiResponseInObject = this.sendAPICommand(API_SERVICE_URL_NOTIFICATION, HTTPManager.METHOD_POST, null).getJSONObject(API.JSON_TAG_DATA);

        //Parse JSON response to notification informations
        gson = new GsonBuilder().create();
        object = gson.fromJson(apiResponseInObject.toString(), Notification.class);

        return object;
    }

    //Sending command: /messages/list (POST)
    public Message[] getMessages(int limit, int offset, JSONObject filters) throws Exception {
        // Pages through messages: limit and offset go under "pagin" and the filters under
        // "filter".
        Log.d(API.LOG_TAG, "Sending command: getMessages()");

        JSONObject jsonObject;
        JSONObject paginationJSONObject;
        JSONArray apiResponseInArray;
        Gson gson;
        Message[] objects;

        jsonObject = new JSONObject();
        paginationJSONObject = new JSONObject();
        paginationJSONObject.put("limit", limit);
        paginationJSONObject.put("offset", offset);
        jsonObject.put("pagin", paginationJSONObject);

        // Passing null filters leaves the key out, because org.json's put removes a key whose
        // value is null.
        jsonObject.put("filter", filters);

        apiResponseInArray = this.sendAPICommand(API_SERVICE_URL_GET_MESSAGES, HTTPManager.METHOD_POST, jsonObject).getJSONArray(API.JSON_TAG_DATA);

        //Parse JSON response to messages informations
        gson = new GsonBuilder().create();
        objects = gson.fromJson(apiResponseInArray.toString(), Message[].class);

        return objects;
    }

    //Sending command: /message_read (POST)
    public MessageConversation[] getMessagesConversation(Message message) throws Exception {
        // Loads the messages of the conversation headed by the given message; the pagination
        // object is sent empty, with no limit or offset.
        Log.d(API.LOG_TAG, "Sending command: getMessagesConversation()");

        JSONObject jsonObject;
        JSONObject paginationJSONObject;
        JSONArray apiResponseInArray;
        Gson gson;
        MessageConversation[] objects;

        jsonObject = new JSONObject();
        paginationJSONObject = new JSONObject();
        jsonObject.put("pagin", paginationJSONObject);
        jsonObject.put("message_head_id", message.getId());

        apiResponseInArray = this.sendAPICommand(API_SERVICE_URL_GET_MESSAGES_CONVERSATION, HTTPManager.METHOD_POST, jsonObject).getJSONArray(API.JSON_TAG_DATA);

        //Parse JSON response to messages conversation informations
        gson = new GsonBuilder().create();
        objects = gson.fromJson(apiResponseInArray.toString(), MessageConversation[].class);

        return objects;
    }

    /**
     * Built locally without a request; labels come from string resources, so the static context
     * must be set. With addAllTagSpecialValue, an extra first entry with id -1 and the "all" label
     * is put before the fixed tags.
     */
    public MessageTag[] getMessageTags(boolean addAllTagSpecialValue) {
        Log.d(API.LOG_TAG, "Sending command: getMessages()");
        if(addAllTagSpecialValue) {
            return new MessageTag[]{
                new MessageTag(-1, API.getContext().getResources().getString(R.string.api_object_message_tag_all)),
                new MessageTag(MessageTag.TAG_ID_RECLAMATION, API.getContext().getResources().getString(R.string.api_object_message_tag_reclamation)),
                new MessageTag(MessageTag.TAG_ID_INFORMATION, API.getContext().getResources().getString(R.string.api_object_message_tag_information)),
                new MessageTag(MessageTag.TAG_ID_PROMOTION, API.getContext().getResources().getString(R.string.api_object_message_tag_promotion)),
                new MessageTag(MessageTag.TAG_ID_VIP, API.getContext().getResources().getString(R.string.api_object_message_tag_vip)),
                new MessageTag(MessageTag.TAG_ID_JOXKO_TEAM, API.getContext().getResources().getString(R.string.api_object_message_tag_equipe_joxko)),
            };
        } else {
            return new MessageTag[]{
                new MessageTag(MessageTag.TAG_ID_RECLAMATION, API.getContext().getResources().getString(R.string.api_object_message_tag_reclamation)),
                new MessageTag(MessageTag.TAG_ID_INFORMATION, API.getContext().getResources().getString(R.string.api_object_message_tag_information)),
                new MessageTag(MessageTag.TAG_ID_PROMOTION, API.getContext().getResources().getString(R.string.api_object_message_tag_promotion)),
                new MessageTag(MessageTag.TAG_ID_VIP, API.getContext().getResources().getString(R.string.api_object_message_tag_vip)),
                new MessageTag(MessageTag.TAG_ID_JOXKO_TEAM, API.getContext().getResources().getString(R.string.api_object_message_tag_equipe_joxko)),
            };
        }
    }
    /**
     * Built locally like getMessageTags; each entry pairs a status value with a localized label,
     * and the flag puts an extra entry with the "all" label first.
     */
    public MessageStatus[] getMessageStatuses(boolean addAllStatusSpecialValue) {
        Log.d(API.LOG_TAG, "Sending command: getMessageStatuses()");
        if(addAllStatusSpecialValue) {
            return new MessageStatus[] {
                    new MessageStatus("", API.getContext().getResources().getString(R.string.api_object_message_status_all)),
                    new MessageStatus("Ouvert", API.getContext().getResources().getString(R.string.api_object_message_status_opened)),
                    new MessageStatus("En cours", API.getContext().getResources().getString(R.string.api_object_message_status_in_progress)),
                    new MessageStatus("Résolu", API.getContext().getResources().getString(R.string.api_object_message_status_resolved)),
                    new MessageStatus("Fermé", API.getContext().getResources().getString(R.string.api_object_message_status_closed)),
            };
        } else {
            return new MessageStatus[] {
                    new MessageStatus("Ouvert", API.getContext().getResources().getString(R.string.api_object_message_status_opened)),
                    new MessageStatus("En cours", API.getContext().getResources().getString(R.string.api_object_message_status_in_progress)),
                    new MessageStatus("Résolu", API.getContext().getResources().getString(R.string.api_object_message_status_resolved)),
                    new MessageStatus("Fermé", API.getContext().getResources().getString(R.string.api_object_message_status_closed)),
            };
        }
    }

    //Sending command:  /favourite_create (POST)
    public void addFavorite(String linkPhoto, String lastname, int countryID, String phoneNumber) throws Exception {
        // Creates a contact from a country, number and name; the photo link is sent only when
        // non-empty.
        Log.d(API.LOG_TAG, "Sending command: addFavorite()");
        JSONObject data;

        data = new JSONObject();
        data.put("country_id", countryID);
        data.put("favourite_number", phoneNumber);
        data.put("lastname", lastname);
        if(linkPhoto != null && !linkPhoto.equals("")) {
            data.put("link_photo", linkPhoto);
        }
        this.sendAPICommand(API_SERVICE_URL_ADD_FAVORITE, HTTPManager.METHOD_POST, data);
    }

    //Sending command:  /favourite_update (POST)
    public void editFavorite(int favorite_id, String linkPhoto, String lastname) throws Exception {
        // Updates a contact's name and, when non-empty, its photo link; country and number are not
        // part of this payload.
        Log.d(API.LOG_TAG, "Sending command: editFavorite()");
        JSONObject data;

        data = new JSONObject()                                                                                                     ;
        data.put("favourite_id", favorite_id);
        data.put("lastname", lastname);
        if(linkPhoto != null && !linkPhoto.equals("")) {
            data.put("link_photo", linkPhoto);
        }
        this.sendAPICommand(API_SERVICE_URL_EDIT_FAVORITE, HTTPManager.METHOD_POST, data);
    }

    //Sending command: /favourite_getList (POST)
    public Favorite[] getFavorites() throws Exception {
        Log.d(API.LOG_TAG, "Sending command: getFavorites()");

        JSONArray apiResponseInArray;
        Gson gson;
        Favorite[] objects;

        // The favourites list is the data array itself.
        apiResponseInArray = this.sendAPICommand(API_SERVICE_URL_GET_FAVORITES, HTTPManager.METHOD_POST, null).getJSONArray(API.JSON_TAG_DATA);

        //Parse JSON response to favorite informations
        gson = new GsonBuilder().create();
        objects = gson.fromJson(apiResponseInArray.toString(), Favorite[].class);

        return objects;
    }

    //Sending command: /favourite_getAllinfo (POST)
    public FavoriteInfo[] getFavoriteInfo(int favouriteId) throws Exception {
        // Returns the stored details of one favourite as an array read from data.
        Log.d(API.LOG_TAG, "Sending command: deleteFavorites()");
        JSONObject data;

        JSONArray apiResponseInArray;
        FavoriteInfo[] objects;

        data = new JSONObject()                                                                                                     ;
        data.put("favourite_id", favouriteId);
        apiResponseInArray = this.sendAPICommand(API_SERVICE_URL_GET_INFO_FAVORITE, HTTPManager.METHOD_POST, data).getJSONArray(API.JSON_TAG_DATA);


        //Parse JSON response to favorite informations
        Gson gson = new GsonBuilder().create();
        objects = gson.fromJson(apiResponseInArray.toString(), FavoriteInfo[].class);

        return objects;
    }

    //Sending command: /favourite_delete (POST)
    public void deleteFavorite(int favouriteId) throws Exception {
        Log.d(API.LOG_TAG, "Sending command: deleteFavorite()");
        JSONObject data;

        data = new JSONObject();
        data.put("favourite_id", favouriteId);
        this.sendAPICommand(API_SERVICE_URL_DELETE_FAVORITE, HTTPManager.METHOD_POST, data);
    }

    //Sending command: /product_getServiceAvailable (POST)
    public ServiceProduct[] getServicesProducts() throws Exception {
        // Lists the available services as the server sends them, with no sorting or filtering
        // here.
        Log.d(API.LOG_TAG, "Sending command: getServicesProducts()");

        JSONArray apiResponseInArray;
        Gson gson;
        ServiceProduct[] objects;

        apiResponseInArray = this.sendAPICommand(API_SERVICE_URL_GET_SERVICES_PRODUCTS, HTTPManager.METHOD_POST, null).getJSONArray(API.JSON_TAG_DATA);

        //Parse JSON response to services products informations
        gson = new GsonBuilder().create();
        objects = gson.fromJson(apiResponseInArray.toString(), ServiceProduct[].class);

        return objects;
    }

    //Sending command:  /favourite_add_service (POST)
    public void addFavoriteService(int favoriteId, int serviceId, int countryId, String favoriteNumber) throws Exception {
        // Links a service to a favourite for a given country and number.
        Log.d(API.LOG_TAG, "Sending command: addFavoriteService()");
        JSONObject data;

        data = new JSONObject();
        data.put("favourite_id", favoriteId);
        data.put("service_id", serviceId);
        data.put("country_id", countryId);
        data.put("favourite_number", favoriteNumber);
        this.sendAPICommand(API_SERVICE_URL_ADD_FAVORITE_SERVICE, HTTPManager.METHOD_POST, data);
    }

    //Sending command: /favourite_delete_service (POST)
    public void deleteFavoriteService(int favoriteId, int favoriteServiceId) throws Exception {
        // Removes one service link, identified by the favourite id and the link's own id.
        Log.d(API.LOG_TAG, "Sending command: deleteFavoriteService()");
        JSONObject data;

        data = new JSONObject();
        data.put("favourite_id", favoriteId);
        data.put("favourite_service_id", favoriteServiceId);
        this.sendAPICommand(API_SERVICE_URL_DELETE_FAVORITE_SERVICE, HTTPManager.METHOD_POST, data);
    }

    //Sending command: /account_crediter (POST)
    public AccountCredit creditAccount(String pincode) throws Exception {
        // Redeems a pincode against the account and returns the credit details from data.
        Log.d(API.LOG_TAG, "Sending command: creditAccount()");

        JSONObject jsonObject;
        JSONObject apiResponseInObject;
        Gson gson;
        AccountCredit object;

        jsonObject = new JSONObject();
        jsonObject.put("pincode", pincode);

        apiResponseInObject = this.sendAPICommand(API_SERVICE_URL_CREDIT_ACCOUNT, HTTPManager.METHOD_POST, jsonObject).getJSONObject(API.JSON_TAG_DATA);

        //Parse JSON response to account credit informations
        gson = new GsonBuilder().create();
        object = gson.fromJson(apiResponseInObject.toString(), AccountCredit.class);

        return object;
    }

    //Sending command: /transaction_getList_shopping_cart (POST)
    public CartItem[] getCartItems() throws Exception {
        // Reads the cart as an array of items from data.
        Log.d(API.LOG_TAG, "Sending command: getCartItems()");
        JSONArray apiResponseInArray;
        Gson gson;
        CartItem[] objects;

        apiResponseInArray = this.sendAPICommand(API_SERVICE_URL_GET_CART_ITEMS, HTTPManager.METHOD_POST, null).getJSONArray(API.JSON_TAG_DATA);

        //Parse JSON response to cart items informations
        gson = new GsonBuilder().create();
        objects = gson.fromJson(apiResponseInArray.toString(), CartItem[].class);

        return objects;
    }

    //Sending command: /product_getByNumberAndService (POST)
    public TopupOperator[] getTopupOperatorsByPhoneNumberAndService(int countryId, String phoneNumber, int serviceId) throws Exception {
        // Looks up operators for a beneficiary number within a country and a service.
        Log.d(API.LOG_TAG, "Sending command: getTopupOperatorsByPhoneNumberAndService()");
        JSONObject data;

        JSONArray apiResponseInArray;
        Gson gson;
        TopupOperator[] objects;

        data = new JSONObject();
        data.put("country_id", countryId);
        data.put("number", phoneNumber);
        data.put("service_id", serviceId);

        apiResponseInArray = this.sendAPICommand(API_SERVICE_URL_GET_TOPUP_ITEMS_BY_NUMBER_AND_SERVICE, HTTPManager.METHOD_POST, data).getJSONArray(API.JSON_TAG_DATA);

        //Parse JSON response to top-up operator informations
        gson = new GsonBuilder().create();
        objects = gson.fromJson(apiResponseInArray.toString(), TopupOperator[].class);

        return objects;
    }

    //Sending command:  /transaction_push_shopping_cart (POST)
    public void addProductToCart(int productId, double priceSelected, String number) throws Exception {
        Log.d(API.LOG_TAG, "Sending command: addProductToCart()");
        JSONObject data;

        data = new JSONObject();
        // The beneficiary number goes under "beneficiaire" and the chosen price as a double, next
        // to the product id.
        data.put("product_id", productId);
        data.put("beneficiaire", number);
        data.put("price_selected", priceSelected);
        this.sendAPICommand(API_SERVICE_URL_ADD_PRODUCT_TO_CART, HTTPManager.METHOD_POST, data);
    }

    //Sending command: /transaction_valid_shopping_cart (POST)
    public CartValidation confirmCart() throws Exception {
        // Validates the cart on the server with no payload and returns the result object from
        // data.
        Log.d(API.LOG_TAG, "Sending command: confirmCart()");

        JSONObject apiResponseInObject;
        Gson gson;
        CartValidation object;

        apiResponseInObject = this.sendAPICommand(API_SERVICE_URL_VALID_SHOPPING_CART, HTTPManager.METHOD_POST, null).getJSONObject(API.JSON_TAG_DATA);

        //Parse JSON response to cart validation informations
        gson = new GsonBuilder().create();
        object = gson.fromJson(apiResponseInObject.toString(), CartValidation.class);

        return object;
    }

    //Sending command: /transaction_delete_shopping_cart (POST)
    public void deleteCartItem(int transactionId) throws Exception {
        // Removes one cart entry by its transaction id.
        Log.d(API.LOG_TAG, "Sending command: deleteCartItem()");
        JSONObject data;

        data = new JSONObject();
        data.put("transaction_id", transactionId);
        this.sendAPICommand(API_SERVICE_URL_DELETE_CART_ITEM, HTTPManager.METHOD_POST, data);
    }

    //Sending command: /product_getSupplierAvailableByServiceCountry (POST)
    public TopupOperator[] getTopupOperatorsByCountryAndService(int countryId, int serviceId) throws Exception {
        // Like the number-based lookup, but keyed only by country and service.
        Log.d(API.LOG_TAG, "Sending command: getTopupOperatorsByPhoneNumberAndService()");
        JSONObject data;

        JSONArray apiResponseInArray;
        Gson gson;
        TopupOperator[] objects;

        data = new JSONObject();
        data.put("country_id", countryId);
        data.put("service_id", serviceId);

        apiResponseInArray = this.sendAPICommand(API_SERVICE_URL_GET_TOPUP_ITEMS_BY_COUNTRY_AND_SERVICE, HTTPManager.METHOD_POST, data).getJSONArray(API.JSON_TAG_DATA);

        //Parse JSON response to top-up operator informations
        gson = new GsonBuilder().create();
        objects = gson.fromJson(apiResponseInArray.toString(), TopupOperator[].class);

        return objects;
    }

    //Sending command: /promotion_paginate (POST)
    public Promotion[] getPromotions() throws Exception {
        Log.d(API.LOG_TAG, "Sending command: getPromotions()");

        JSONObject jsonObject;
        JSONObject paginationJSONObject;
        JSONArray apiResponseInArray;
        Gson gson;
        Promotion[] objects;

        jsonObject = new JSONObject();
        paginationJSONObject = new JSONObject();
        // Asks for one page of up to 1000 promotions from offset 0; anything past that is not
        // fetched.
        paginationJSONObject.put("limit", 1000);
        paginationJSONObject.put("offset", 0);
        jsonObject.put("pagin", paginationJSONObject);

        apiResponseInArray = this.sendAPICommand(API_SERVICE_URL_GET_PROMOTIONS, HTTPManager.METHOD_POST, jsonObject).getJSONArray(API.JSON_TAG_DATA);

        //Parse JSON response to promotions informations
        gson = new GsonBuilder().create();
        objects = gson.fromJson(apiResponseInArray.toString(), Promotion[].class);

        return objects;
    }

    //Sending command: /transactions (POST)
    public History[] getHistory(int limit, int offset, JSONObject filters) throws Exception {
        // Same paging and filter layout as getMessages; null filters leave the filter key out.
        Log.d(API.LOG_TAG, "Sending command: getHistory()");

        JSONObject jsonObject;
        JSONObject paginationJSONObject;
        JSONArray apiResponseInArray;
        Gson gson;
        History[] objects;

        jsonObject = new JSONObject();
        paginationJSONObject = new JSONObject();
        paginationJSONObject.put("limit", limit);
        paginationJSONObject.put("offset", offset);
        jsonObject.put("pagin", paginationJSONObject);
        jsonObject.put("filter", filters);

        apiResponseInArray = this.sendAPICommand(API_SERVICE_URL_GET_HISTORY, HTTPManager.METHOD_POST, jsonObject).getJSONArray(API.JSON_TAG_DATA);

        //Parse JSON response to history informations
        gson = new GsonBuilder().create();
        objects = gson.fromJson(apiResponseInArray.toString(), History[].class);

        return objects;
    }

    //Sending command: /transaction_promocodeAvailable (POST)
    public CartPromotion[] getCartPromotions() throws Exception {
        // Lists the promotion codes offered for the current cart.
        Log.d(API.LOG_TAG, "Sending command: getCartPromotions()");

        JSONArray apiResponseInArray;
        Gson gson;
        CartPromotion[] objects;

        apiResponseInArray = this.sendAPICommand(API_SERVICE_URL_GET_CART_PROMOTIONS, HTTPManager.METHOD_POST, null).getJSONArray(API.JSON_TAG_DATA);

        //Parse JSON response to cart promotions informations
        gson = new GsonBuilder().create();
        objects = gson.fromJson(apiResponseInArray.toString(), CartPromotion[].class);

        return objects;
    }

    //Sending command:  /transaction_usePromocode (POST)
    public void applyCartPromotionCode(String promotionCode) throws Exception {
        Log.d(API.LOG_TAG, "Sending command: applyCartPromotionCode()");
        JSONObject data;

        data = new JSONObject();
        // Applies a code to the cart; the reply content is not read, so a rejected code surfaces
        // only as an APIExceptions.
        data.put("promocode", promotionCode);
        this.sendAPICommand(API_SERVICE_URL_APPLY_CART_PROMOTION_CODE, HTTPManager.METHOD_POST, data);
    }

    //Sending command:  /transaction_usePromocode (POST)
    public void deleteCartPromotionCode() throws Exception {
        Log.d(API.LOG_TAG, "Sending command: deleteCartPromotionCode()");
        JSONObject data;
        data = new JSONObject();
        // Sends the four-character string "null", not a JSON null, to the same path as
        // applyCartPromotionCode; a Java null here would drop the key from the payload.
        data.put("promocode", "null");
        this.sendAPICommand(API_SERVICE_URL_DELETE_CART_PROMOTION_CODE, HTTPManager.METHOD_POST, data);
    }

    //Sending command:   /transaction_facture (POST)
    public TransactionInvoice getTransactionInvoice(String reference) throws Exception {
        // Fetches the invoice for a transaction reference and maps data onto one object.
        Log.d(API.LOG_TAG, "Sending command: getTransactionInvoice()");

        JSONObject jsonObject;
        JSONObject apiResponseInObject;
        Gson gson;
        TransactionInvoice object;


        jsonObject = new JSONObject();
        jsonObject.put("reference", reference);


        apiResponseInObject = this.sendAPICommand(API_SERVICE_URL_GET_TRANSACTION_INVOICE, HTTPManager.METHOD_POST, jsonObject).getJSONObject(API.JSON_TAG_DATA);

        //Parse JSON response to transaction invoice informations
        gson = new GsonBuilder().create();
        object = gson.fromJson(apiResponseInObject.toString(), TransactionInvoice.class);

        return object;
    }


}
