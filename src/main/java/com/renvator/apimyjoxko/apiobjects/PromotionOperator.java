/*
 * Describes the operator attached to a promotion and can fetch its logo over HTTP. downloadPhoto
 * runs a synchronous download from the logo URL and stores the decoded bitmap, which getLogo_photo
 * then returns. Until that call succeeds, the bitmap stays null.
 */
package com.renvator.apimyjoxko.apiobjects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Object that holds the information of an Operator.
 */
public class PromotionOperator implements Serializable {
    int id;
    int country_id;
    int service_id;

    String name;
    String logo;
    String generic_name;
    String description;
    Country country;
    ServiceProduct service;

    int is_actif;

    /**
     * Marked transient, so serialization skips the bitmap and a deserialized copy holds null until
     * downloadPhoto runs again.
     */
    transient Bitmap logo_photo = null;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ServiceProduct getService() {
        return service;
    }

    public Country getCountry() {
        return country;
    }

    public boolean getIs_actif() {
        return is_actif == 1;
    }

    public String getDescription() {
        return description;
    }

    public String getGeneric_name() {
        return generic_name;
    }

    public void downloadPhoto() {
        logo_photo = getPhotoFromServer();
    }

    public Bitmap getLogo_photo() {
        return logo_photo;
    }

    private Bitmap getPhotoFromServer() {
        Bitmap bitmap = null;
        try {
            // A missing, empty or literal "null" logo skips the request and returns null.
            if (logo != null && !logo.equals("") && !logo.equals("null")) {
                URL url = new URL(logo);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                // try-with-resources closes the stream, and finally disconnects even when decoding
                // throws; any exception leaves null.
                try (InputStream input = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(input);
                } finally {
                    connection.disconnect();
                }
            }
        } catch (Exception e) {
        }
        return bitmap;
    }
}
