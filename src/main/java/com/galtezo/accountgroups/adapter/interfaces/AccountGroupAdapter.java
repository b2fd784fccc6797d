package com.galtezo.accountgroups.adapter.interfaces;

import com.galtezo.util.beans.accountgroups.BusinessAccountGroupException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for the account groups of a business.
 */
public interface AccountGroupAdapter {

    /**
     * Returns the IDs (as Strings) of the account groups that hold any of the given accounts.
     */
    ArrayList getAccountGroupsIds(int businessDirectoryId, ArrayList accountIds)
            throws BusinessAccountGroupException;

    /**
     * Returns the IDs (as Strings) of the account groups that hold any of the given accounts.
     */
    ArrayList getAccountGroupIds(int businessId, ArrayList accountIds, HashMap extra)
            throws BusinessAccountGroupException;
}
