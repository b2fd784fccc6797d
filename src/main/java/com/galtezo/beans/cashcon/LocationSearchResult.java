/*
 * A plain bean holding one cash-concentration search hit by its BPW location ID string.
 */
package com.galtezo.beans.cashcon;

import java.io.Serializable;

/**
 * A cash-concentration location found by a search, identified by its BPW location ID.
 */
public class LocationSearchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set, and never validated.
     */
    private String locationBPWID;

    public String getLocationBPWID() {
        return locationBPWID;
    }

    public void setLocationBPWID(String locationBPWID) {
        this.locationBPWID = locationBPWID;
    }
}
