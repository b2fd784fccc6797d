/*
 * A plain bean holding an affiliate bank's numeric ID and its name.
 */
package com.galtezo.beans.affiliatebank;

import java.io.Serializable;

/**
 * An affiliate bank of the financial institution.
 */
public class AffiliateBank implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * An int that stays 0 until setAffiliateBankID is called.
     */
    private int affiliateBankID;
    private String affiliateBankName;

    public int getAffiliateBankID() {
        return affiliateBankID;
    }

    public String getAffiliateBankName() {
        return affiliateBankName;
    }

    public void setAffiliateBankID(int affiliateBankID) {
        this.affiliateBankID = affiliateBankID;
    }

    public void setAffiliateBankName(String affiliateBankName) {
        this.affiliateBankName = affiliateBankName;
    }
}
