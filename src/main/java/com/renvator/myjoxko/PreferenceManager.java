package com.renvator.myjoxko;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Preference Manager to store App Preferences
 */
public class PreferenceManager {

    /**
     * SharedPreferences instance to retrieve preferences.
     */
    private final SharedPreferences settings;

    // Static values used to get / save Preferences
    private static final String PREFERENCE_NAME = "TellusMyJoxkoPreferences";

    private static final String PREFERENCE_PHONE_ID = "PHONE_ID";
    private static final String PREFERENCE_ACCOUNT_USER_PHOTO = "ACCOUNT_USER_PHOTO";
    private static final String PREFERENCE_PHONE_NUMBER = "PHONE_NUMBER";
    private static final String PREFERENCE_PHONE_NUMBER_PREFIX = "PHONE_NUMBER_PREFIX";
    private static final String PREFERENCE_PHONE_COUNTRY_ID = "PHONE_COUNTRY_ID";

    /**
     * Constructor
     * @param context Context : Application Context
     */
    public PreferenceManager(Context context) {
        settings = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reset Preferences information
     */
    public void resetLoginInfo() {
        // Empty strings match the getter defaults, so after a reset the values read the same as if
        // they were never set.
        setPhoneNumber("");
        setPhoneNumberPrefix("");
        // -1 matches the default in getPhoneCountryId, so after a reset it reads the same as
        // "never chosen".
        setPhoneCountryId(-1);
    }

    /**
     * Retrieve Phone Country Id from preferences
     * @return int Phone Country ID
     */
    public int getPhoneCountryId() {
        return settings.getInt(PREFERENCE_PHONE_COUNTRY_ID, -1);
    }

    /**
     * Store Phone Country Id in preferences
     * @param phoneCountryId int : Phone Country ID
     */
    public void setPhoneCountryId(int phoneCountryId) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PREFERENCE_PHONE_COUNTRY_ID, phoneCountryId);
        // apply() writes to disk asynchronously. Getters on this instance see the new value right
        // away.
        editor.apply();
    }

    /**
     * Retrieve Phone Number Prefix from preferences
     * @return String Phone Number Prefix
     */
    public String getPhoneNumberPrefix() {
        return settings.getString(PREFERENCE_PHONE_NUMBER_PREFIX, "");
    }

    /**
     * Store Phone Number Prefix in preferences
     * @param phoneNumberPrefix String : Phone Number Prefix
     */
    public void setPhoneNumberPrefix(String phoneNumberPrefix) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFERENCE_PHONE_NUMBER_PREFIX, phoneNumberPrefix);
        editor.apply();
    }

    /**
     * Retrieve Phone Number from preferences
     * @return String Phone Number
     */
    public String getPhoneNumber() {
        return settings.getString(PREFERENCE_PHONE_NUMBER, "");
    }

    /**
     * Store Phone Number in preferences
     * @param phoneNumber String : Phone Number
     */
    public void setPhoneNumber(String phoneNumber) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFERENCE_PHONE_NUMBER, phoneNumber);
        editor.apply();
    }

    /**
     * Retrieve Account Photo as base64 String from preferences
     * @return String : Account Photo as base64
     */
    public String getAccountUserPhotoBase64() {
        // Unlike the other getters, this returns null when no photo was ever stored.
        return settings.getString(PREFERENCE_ACCOUNT_USER_PHOTO, null);
    }

    /**
     * Store Account Photo as base64 in preferences
     * @param photoBase64 String : PhotoBase64
     */
    public void setAccountUserPhoto(String photoBase64) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFERENCE_ACCOUNT_USER_PHOTO, photoBase64);
        editor.apply();
    }

    /**
     * Generate a Device Unique ID through {@link UUID} and store it in Preferences.
     *
     * @return String : Device Unique ID
     */
    public String autoGeneratePhoneId() {
        // An empty string counts as "no id yet". The id is created once and returned unchanged on
        // every later call.
        String idPhone = settings.getString(PREFERENCE_PHONE_ID, "");

        if(idPhone.equals(""))  {
            // A random UUID string, 36 characters long, for example
            // "123e4567-e89b-12d3-a456-426614174000".
            idPhone = UUID.randomUUID().toString();
            setPhoneId(idPhone);
        }

        return idPhone;
    }

    /**
     * Store a Phone Unique ID in Preferences
     * @param idPhone String : Phone Unique ID
     */
    private void setPhoneId(String idPhone) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFERENCE_PHONE_ID, idPhone);
        editor.apply();
    }
}
