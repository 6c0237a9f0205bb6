/*
 * Plain data holder for a currency record, with no methods or accessors.
 */
package com.renvator.apimyjoxko.apiobjects;

import java.io.Serializable;

public class HistoryCurrency implements Serializable {
    int id, is_actif, country_id;
    String code, description;
    double device_euro, euro_devise;
}
