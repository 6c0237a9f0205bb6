package com.renvator.apimyjoxko.apiobjects;

import android.content.Context;
import android.content.Intent;

import com.renvator.apimyjoxko.APIExceptions;

import java.io.Serializable;

/**
 * Object which holds the API connection informations: TOKEN and SIGNATURE.
 */
public class Login implements Serializable {
    String token;
    String signature;

    String deviceId;
    Account account;
    CartItem[] cartItems;

    /**
     * Broadcast actions sent by updateAccountInfo and updateCartItemsInfo. Receivers read the new
     * data from the matching INTENT_EXTRA key.
     */
    public static final String BROADCAST_ACTION_LOGIN_ACCOUNT_UPDATED = "BROADCAST_ACTION_LOGIN_INFO_UPDATED_ACCOUNT_INFO";
    public static final String INTENT_EXTRA_ACCOUNT = "INTENT_EXTRA_ACCOUNT";

    public static final String BROADCAST_ACTION_LOGIN_CART_ITEMS_UPDATED = "BROADCAST_ACTION_LOGIN_INFO_CART_ITEMS_INFO";
    public static final String INTENT_EXTRA_CART_ITEMS = "INTENT_EXTRA_CART_ITEMS";

    /**
     * Checks the integrity of the Login object and sets the deviceID.
     * @param deviceId the device id.
     * @throws Exception if the token or the signature is missing or empty.
     */
    public void initialize(String deviceId) throws Exception {
        // Rejects null, empty and the literal text "null" for either value, so a null that was
        // turned into a string is refused too.
        if (this.signature == null  || this.token == null || this.signature.equals("null") || this.token.equals("null") || this.signature.equals("") || this.token.equals("")) {
            throw new APIExceptions("Invalid token or signature received");
        }
        this.deviceId = deviceId;
        // Starts with an empty cart, so getCartItems returns an array rather than null until
        // updateCartItemsInfo replaces it.
        this.cartItems = new CartItem[0];
    }

    /**
     * Updates the account and broadcasts the new data if a context is given.
     * @param account the updated account informations.
     * @param context the context used to send the broadcast, or null to skip it.
     */
    public void updateAccountInfo(Account account, Context context) {
        // The field is updated even when no context is given. Only the broadcast is skipped.
        this.account = account;

        if (context != null) {
            Intent intent = new Intent(BROADCAST_ACTION_LOGIN_ACCOUNT_UPDATED);
            intent.putExtra(INTENT_EXTRA_ACCOUNT, account);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Updates the cart items and broadcasts the new data if a context is given.
     * @param cartItems the updated cart items.
     * @param context the context used to send the broadcast, or null to skip it.
     */
    public void updateCartItemsInfo(CartItem[] cartItems, Context context) {
        this.cartItems = cartItems;

        if (context != null) {
            Intent intent = new Intent(BROADCAST_ACTION_LOGIN_CART_ITEMS_UPDATED);
            intent.putExtra(INTENT_EXTRA_CART_ITEMS, cartItems);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Update the token info.
     * @param login the new login object which holds the new token details.
     */
    public void updateTokenInfos(Login login) {
        // Only token and signature are copied. Device id, account and cart are kept as they are.
        this.token = login.token;
        this.signature = login.signature;
    }

    /**
     * Gets the last fetched cart items (synchronous).
     * @return The last fetched cart items.
     */
    public CartItem[] getCartItems() {
        return this.cartItems;
    }

    /**
     * Gets the last fetched account informations (synchronous).
     * @return The last fetched account informations.
     */
    public Account getAccount() {
        return this.account;
    }

    /**
     * Gets the device id UID.
     * @return The device id UID.
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Gets the API signature.
     * @return The API signature.
     */
    public String getSignature() {
        return signature;
    }

    /**
     * Gets the API token.
     * @return The API token.
     */
    public String getToken() {
        return token;
    }
}
