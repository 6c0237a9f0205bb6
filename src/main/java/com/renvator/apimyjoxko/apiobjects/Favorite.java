package com.renvator.apimyjoxko.apiobjects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.Serializable;

/**
 * This represent the saved favorite in the server database. Those objects represent the saved number and the name that linked to it
 */
public class Favorite implements Serializable {
    int id, account_id, is_actif;
    String edit_date, creation_date, lastname;
    String link_photo;

    //Cached information
    private FavoriteInfo[] favoriteInfos =null;//the loaded favorite info. Notice that when you get these info, datas are not refreshen from the server (so returned may be outdated)

    //Set the favorite info that are saved and load in this (for cache)
    public void updateInfo(FavoriteInfo[] info){
        // Keeps the given array itself. Passing null empties the cache.
        this.favoriteInfos = info;
    }

    //Try to get the favorite info corresponding to the given id in the data first loaded. If this info cannot be found (or if no info have been loaded) null will be returned without trying to reload them
    public FavoriteInfo getFavoriteInfo(int favoriteInfoId){
        // Linear scan on FavoriteInfo.getId(); the first match wins if ids repeat.
        if(this.favoriteInfos == null)
            return null;
        for(FavoriteInfo favInfo : favoriteInfos){
            if(favInfo.getId() == favoriteInfoId)
                return favInfo;
        }
        return null;
    }

    /**
     * @return the Id of the favorite info. This unique id correspond to this favorite and the user connected
     */
    public int getId() {
        return id;
    }
    /**
     * @return The account which this favorite are linked
     */
    public int getAccount_id() {
        return account_id;
    }
    /**
     * @return True if this favorite are active
     */
    public boolean getIs_actif() {
        // Only the value 1 means active.
        return is_actif == 1;
    }

    /**
     * @return The name of the favorite
     */
    public String getName() {
        return lastname;
    }


    /**
     * @return The stringified photo. Will return a empty string if the photo are unknowed
     */
    public String getPhotoBase64(){
        // Both null and "" return "", so callers never get null.
        if(link_photo == null || link_photo.equals(""))
            return "";
        return link_photo;
    }

    /**
     * @return The photo representing the profile picture of this favorite. Will return null if any problem occurs
     */
    public Bitmap getPhoto() {
        // Null or malformed base64 ends in the catch and returns null. Bytes that are not an image
        // also give null from decodeByteArray.
        try {
            byte[] decodedBytes = Base64.decode(link_photo, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        }catch (Exception e){
            return null;
        }
    }
}
