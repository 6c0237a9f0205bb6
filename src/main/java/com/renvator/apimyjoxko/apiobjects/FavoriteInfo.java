package com.renvator.apimyjoxko.apiobjects;

import java.io.Serializable;

/**
 * This object represent the Information of a favorite
 * This includes the number of the favorite, the identifier for the supplier number, (or other), etc
 * {@link Favorite} object constitute only is name and a picture but this one give informations about the phone number of a particular service and operator
 */
public class FavoriteInfo implements Serializable {
    /**
     * is_actif is a 0/1 flag; only 1 reads as true.
     */
    int id, favourite_id, is_actif, service_id, country_id;
    String reference_beneficiaire, creation_date, edit_date;

    /**
     * @return The unique id of those information
     */
    public int getId() {
        return id;
    }

    /**
     * @return The favorite id to which those information are directly linked to
     */
    public int getFavourite_id() {
        return favourite_id;
    }

    /**
     * @return The status of the favorite
     */
    public boolean getIs_actif() {
        return is_actif == 1;
    }

    /**
     * @return The id of the service linked to this FI object
     */
    public int getService_id() {
        return service_id;
    }

    /**
     * This getter try to get from the serviceproduct array given in the attribues the service linked to this Favorite info
     * Null will be returned if the service cannot be extracted
     * @param serviceProductArray An array of ServiceProduct object that then programn will try to make some filter on it to extract the ServiceProduct linked to this FI
     * @return A ServiceProduct of one of the item in the table linked to this FI object
     */
    public ServiceProduct getServiceProduct(ServiceProduct[] serviceProductArray){
        // A null array returns null. Otherwise the first ServiceProduct whose getId() equals
        // service_id is returned, and null if none matches.
        if(serviceProductArray != null)
            for(ServiceProduct sp : serviceProductArray){
                if(sp.getId() == service_id)
                    return sp;
            }
        return null;

    }

    /**
     * @return A string reference number that represent the favorite to who those FI object are linked
     */
    public String getReference_beneficiaire() {
        // This is the number the service is sent to, kept as the server sent it.
        return reference_beneficiaire;
    }

    /**
     * @return A string representing in which time this object have been create
     */
    public String getCreation_date() {
        // Raw server text, not parsed here.
        return creation_date;
    }

    /**
     * @return A string representing in which time this object have been edited
     */
    public String getEdit_date() {
        // Raw server text, not parsed here.
        return edit_date;
    }

    public int getCountry_id() {
        return country_id;
    }
}
