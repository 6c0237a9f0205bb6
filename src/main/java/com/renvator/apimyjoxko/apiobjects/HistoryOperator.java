/*
 * Holds an operator's fields and a logo bitmap fetched over HTTP from the logo URL string.
 * getLogo_photo stays null until downloadPhoto has run and the download has succeeded.
 * downloadPhoto does blocking network I/O on the calling thread, and any failure leaves the logo
 * null.
 */
package com.renvator.apimyjoxko.apiobjects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

public class HistoryOperator implements Serializable {
    int id, service_id, country_id, is_actif;
    String name, description, generic_name, logo;
    /**
     * Marked transient so serialization skips the bitmap, which comes back null after
     * deserialization until downloadPhoto runs again.
     */
    transient Bitmap logo_photo = null;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean getIs_actif() {
        return is_actif==1;
    }

    public String getDescription() {
        return description;
    }

    public String getGeneric_name() {
        return generic_name;
    }

    public void downloadPhoto(){
        logo_photo = getPhotoFromServer();
    }

    public Bitmap getLogo_photo() {
        return logo_photo;
    }

    private Bitmap getPhotoFromServer(){
        Bitmap bitmap = null;
        try {
            // A null or empty value, or the literal text "null", skips the request and returns
            // null.
            if(this.logo != null && !this.logo.equals("") && !this.logo.equals("null")){
                URL url = new URL(this.logo);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                try (InputStream input = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(input);
                } finally {
                    // Runs in finally so the connection is released even if decoding throws; any
                    // exception is swallowed and null is returned.
                    connection.disconnect();
                }
            }
        } catch (Exception e) {}
        return bitmap;
    }
}
