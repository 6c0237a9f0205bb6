package com.renvator.apimyjoxko.apiobjects;

import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.R;

import java.io.Serializable;

/**
 * Product type sent by the API. Its name is matched exactly and case-sensitively against the
 * constants below.
 */
public class TopupOperatorProductType implements Serializable {

    // Constants for product type names
    public static final String TOPUP_PRODUCT_TYPE_DATA    = "Data";
    public static final String TOPUP_PRODUCT_TYPE_FORFAIT = "Forfait";
    public static final String TOPUP_PRODUCT_TYPE_VOIX    = "Voix";

    // Fields
    int    id;
    String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isTypeCreditAppel() {
        // A null name throws NullPointerException here and in the two checks below.
        return name.equals(TOPUP_PRODUCT_TYPE_VOIX);
    }

    public boolean isTypeData() {
        return name.equals(TOPUP_PRODUCT_TYPE_DATA);
    }

    public boolean isTypeForfait() {
        return name.equals(TOPUP_PRODUCT_TYPE_FORFAIT);
    }

    public String getLocalizedName() {

        // Prepare the result, by default it's the raw name, in case we don't know this item
        String result = name;

        // A null name makes the switch throw NullPointerException. Names not listed here keep the
        // raw API text as their label.
        switch (name) {
            case TOPUP_PRODUCT_TYPE_DATA:
                // Use the string from context
                result = API.getContext().getString(R.string.topup_product_type_data);
                break;
            case TOPUP_PRODUCT_TYPE_VOIX:
                // Use the string from context
                result = API.getContext().getString(R.string.topup_product_type_voix);
                break;
            case TOPUP_PRODUCT_TYPE_FORFAIT:
                // Use the string from context
                result = API.getContext().getString(R.string.topup_product_type_forfait);
                break;
        }

        // Return the result
        return result;
    }
}
