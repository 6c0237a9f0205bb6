/*
 * Describes a service with an active flag and dates, and gives a localized display name only for
 * the international top-up id.
 */
package com.renvator.apimyjoxko.apiobjects;

import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.R;

import java.io.Serializable;

public class ServiceProduct implements Serializable {
    public static final int SERVICE_ID_RECHARGE_INTERNATIONAL = 1;

    int id;
    String name;
    String description;
    int is_actif;
    String creation_date;
    String edit_date;

    public int getId() {
        return id;
    }

    /**
     * Only SERVICE_ID_RECHARGE_INTERNATIONAL reads a string resource through API.getContext(); any
     * other id returns the stored name unchanged, which may be null.
     */
    public String getLocalizedName() {
        if (id == SERVICE_ID_RECHARGE_INTERNATIONAL) {
            return API.getContext().getString(R.string.service_product_international_topup);
        } else {
            return name;
        }
    }

    public String getDescription() {
        return description;
    }

    public boolean getIs_actif() {
        return is_actif == 1;
    }

    public String getCreation_date() {
        return creation_date;
    }

    public String getEdit_date() {
        return edit_date;
    }
}
