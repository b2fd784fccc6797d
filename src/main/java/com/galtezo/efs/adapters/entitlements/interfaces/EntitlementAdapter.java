/*
 * Declares direct, uncached access to entitlement groups, per-account restrictions and member
 * profile assignment. Its three profile writes take only the affected member and no acting
 * operator. The cached adapter's methods of the same names add that operator as a first parameter.
 */
package com.galtezo.efs.adapters.entitlements.interfaces;

import com.galtezo.csil.beans.entitlements.EntitlementGroup;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.EntitlementProfile;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;

import java.util.Map;
import java.util.Set;

/**
 * The uncached entitlement adapter, reading entitlement data straight from the database.
 */
public interface EntitlementAdapter {

    /** The group with its properties; an id with no group is refused (code 3). */
    EntitlementGroup getEntitlementGroup(int groupId) throws EntitlementException;

    /**
     * Returns the accounts with per-account restrictions, as sets of account IDs keyed by
     * business ID.
     */
    Map<String, Set<String>> getPerAccountRestrictions(Map<String, Object> extra) throws EntitlementException;

    /**
     * Moves the member from the old profile to the new one. The member-profile cache interceptor
     * evicts the member (keyed by the profile's member id) before it runs; its advices return
     * nothing, so neither do these writes.
     */
    void updateEntitlementProfile(EntitlementGroupMember member, EntitlementProfile profile, EntitlementProfile oldProfile)
            throws EntitlementException;

    /**
     * Takes only the member and no profile argument, unlike updateEntitlementProfile, which names
     * both the old and the new profile.
     */
    void removeEntitlementProfile(EntitlementGroupMember member) throws EntitlementException;

    /**
     * The plural counterpart of removeEntitlementProfile: it also takes just the member, but the
     * name covers every profile that member holds.
     */
    void removeAllEntitlementProfilesOfMember(EntitlementGroupMember member) throws EntitlementException;
}
