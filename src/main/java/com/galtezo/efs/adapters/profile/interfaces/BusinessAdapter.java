package com.galtezo.efs.adapters.profile.interfaces;

import com.galtezo.beans.business.Business;
import com.galtezo.efs.adapters.profile.exception.ProfileException;

/**
 * Reads businesses from the profile store.
 */
public interface BusinessAdapter {

    /**
     * The business with the given ID, or null when there is none.
     */
    Business getBusiness(int businessId) throws ProfileException;
}
