package com.galtezo.efs.adapters.profile.interfaces;

import com.galtezo.beans.SecureUser;
import com.galtezo.beans.affiliatebank.AffiliateBank;
import com.galtezo.beans.affiliatebank.AffiliateBanks;
import com.galtezo.efs.adapters.profile.exception.ProfileException;

import java.util.HashMap;

/**
 * Reads affiliate banks from the profile store.
 */
public interface AffiliateBankAdapter {

    /**
     * All affiliate banks, with their IDs and names.
     */
    AffiliateBanks getAffiliateBankNames(SecureUser sUser) throws ProfileException;

    /**
     * The affiliate bank with the given ID.
     */
    AffiliateBank getAffiliateBankByID(SecureUser sUser, int affiliateBankID, HashMap extra)
            throws ProfileException;
}
