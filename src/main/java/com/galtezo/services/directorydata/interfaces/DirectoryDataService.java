/*
 * Two calls on one record type: the save call writes the given DirectoryData, and the read call
 * uses a DirectoryData as the lookup key; both take the user and an extra map.
 */
package com.galtezo.services.directorydata.interfaces;

import com.galtezo.beans.SecureUser;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.sap.banking.beans.directorydata.DirectoryData;

import java.util.Map;

/**
 * Service storing and reading the directory data records of a user's profile.
 */
public interface DirectoryDataService {

    void saveFormDetails(SecureUser sUser, DirectoryData directoryData, Map<String, Object> extra)
            throws ProfileException;

    DirectoryData getFormDetails(SecureUser sUser, DirectoryData directoryData, Map<String, Object> extra)
            throws ProfileException;
}
