package com.galtezo.services.entitlements.interfaces;

import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMembers;
import com.galtezo.csil.beans.entitlements.EntitlementProfile;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;

import java.util.List;

/**
 * Service for entitlement profiles and their members.
 */
public interface EntitlementsProfileService {

    EntitlementProfile getEntitlementProfile(String profileId) throws EntitlementException;

    void addEntitlementProfile(EntitlementGroupMember operator, EntitlementProfile profile)
            throws EntitlementException;

    EntitlementProfile modifyEntitlementProfile(EntitlementGroupMember operator, EntitlementProfile profile)
            throws EntitlementException;

    boolean deleteEntitlementProfile(EntitlementGroupMember operator, EntitlementProfile profile)
            throws EntitlementException;

    List<EntitlementProfile> getCrossEntitlementProfileChild(EntitlementProfile crossEntitlementprofile)
            throws EntitlementException;

    EntitlementGroupMembers getProfileUsersByGroupId(int entGroupId) throws EntitlementException;

    EntitlementGroupMembers getMembersForEntitlementProfile(String profileId) throws EntitlementException;
}
