package com.galtezo.efs.adapters.entitlements.interfaces;

import com.galtezo.csil.beans.entitlements.EntitlementGroup;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;

import java.util.Map;
import java.util.Set;

/**
 * The uncached entitlement adapter, reading entitlement data straight from the database.
 */
public interface EntitlementAdapter {

    EntitlementGroup getEntitlementGroup(int groupId) throws EntitlementException;

    /**
     * Returns the accounts with per-account restrictions, as sets of account IDs keyed by
     * business ID.
     */
    Map<String, Set<String>> getPerAccountRestrictions(Map<String, Object> extra) throws EntitlementException;
}
