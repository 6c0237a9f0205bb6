package com.renvator.apimyjoxko.apiobjects;

import java.io.Serializable;
import java.util.Locale;

/**
 * This class can contains a representation of a country for phone number in the API
 * You can get specific information from the country with the functions of this class
 */
public class Country implements Serializable {
    /**
     * id starts at -1 until data fills it in. The phone sizes stay 0 when they are absent.
     */
    int id = -1, phone_size_min, phone_size_max;
    String name, french_name, prefixNumber, iso_code3, iso_code2;

    /**
     * @return The identified unique country
     */
    public int getId() {
        return id;
    }

    /**
     * @return The maximum number of characters to have in the phone number
     */
    public int getPhone_size_max() {
        // A number length above this is out of range for this country.
        return phone_size_max;
    }

    /**
     * @return The minimum number of characters to have in the phone number
     */
    public int getPhone_size_min() {
        return phone_size_min;
    }

    /**
     * @return The english name if the device language is english, the french name otherwise
     */
    public String getLocalizedName() {
        // Only the exact language code "en" picks the English name. Every other language, not just
        // French, gets french_name.
        if(Locale.getDefault().getLanguage().equals("en"))
            return name;
        return french_name;
    }

    /**
     * @return Short country code with two characters
     */
    public String getIso_code2() {
        return iso_code2;
    }

    /**
     * @return Short country code with three characters
     */
    public String getIso_code3() {
        return iso_code3;
    }

    /**
     * @return The international prefix phone number of the country
     */
    public String getPrefixNumber() {
        return prefixNumber;
    }

}
