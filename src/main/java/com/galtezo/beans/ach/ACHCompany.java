/*
 * A plain bean holding only the ACH company ID, as a String with no validation.
 */
package com.galtezo.beans.ach;

import java.io.Serializable;

/**
 * An ACH company, identified by its company ID.
 */
public class ACHCompany implements Serializable {

    private static final long serialVersionUID = 1L;

    private String companyID;

    public String getCompanyID() {
        return companyID;
    }

    public void setCompanyID(String companyID) {
        this.companyID = companyID;
    }
}
