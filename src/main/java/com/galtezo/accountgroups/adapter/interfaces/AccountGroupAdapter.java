/*
 * Declares the operations on a business's account groups: two lookups of group IDs by account,
 * then add, modify, delete and a listing per business directory. Every operation reports failure
 * as BusinessAccountGroupException.
 */
package com.galtezo.accountgroups.adapter.interfaces;

import com.galtezo.beans.accountgroups.BusinessAccountGroup;
import com.galtezo.beans.accountgroups.BusinessAccountGroups;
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

    /**
     * Adds the group with its accounts and returns it with its new ID.
     */
    BusinessAccountGroup addAccountGroup(BusinessAccountGroup group) throws BusinessAccountGroupException;

    /**
     * Replaces the name and the accounts of the group.
     */
    void modifyAccountGroup(BusinessAccountGroup group) throws BusinessAccountGroupException;

    /**
     * Removes the group and its account list; the database implementation reads only the bean's
     * ID.
     */
    void deleteAccountGroup(BusinessAccountGroup group) throws BusinessAccountGroupException;

    /**
     * Returns the account groups of a business directory, with their accounts.
     */
    BusinessAccountGroups getAccountGroups(int busDirId) throws BusinessAccountGroupException;
}
