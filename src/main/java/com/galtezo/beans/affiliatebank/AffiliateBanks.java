/*
 * A typed ArrayList of AffiliateBank with no added behavior.
 */
package com.galtezo.beans.affiliatebank;

import java.util.ArrayList;

/**
 * A list of affiliate banks.
 */
public class AffiliateBanks extends ArrayList<AffiliateBank> {

    private static final long serialVersionUID = 1L;
}
