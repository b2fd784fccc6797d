/*
 * Extends EntitlementsAdmin with lookups of entitlement groups by id, name, type and parent, and
 * of group members, restricted entitlements, and entitlement types with their properties. It also
 * covers an account's entitlement object id and a cache reload. Nearly every method declares
 * EntitlementException; getEntitlementObjectId, getPropertyValue and
 * reloadEntitlementAccountRestrictionsToCache declare no checked exception.
 */
package com.galtezo.services.entitlements.interfaces;

import com.galtezo.beans.SecureUser;
import com.galtezo.beans.accounts.Account;
import com.galtezo.beans.user.BusinessEmployee;
import com.galtezo.csil.beans.entitlements.EntitlementGroup;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMembers;
import com.galtezo.csil.beans.entitlements.EntitlementGroups;
import com.galtezo.csil.beans.entitlements.EntitlementTypePropertyList;
import com.galtezo.csil.beans.entitlements.EntitlementTypePropertyLists;
import com.galtezo.csil.beans.entitlements.Entitlements;
import com.galtezo.csil.beans.entitlements.TypePropertyList;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.util.db.DBCookie;
import com.sap.banking.entitlements.bo.interfaces.EntitlementsAdmin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Administration service for entitlement groups, members, restrictions and entitlement types.
 * It is also the {@link EntitlementsAdmin} business object.
 */
public interface EntitlementsAdminService extends EntitlementsAdmin {

    @Override
    EntitlementGroup getEntitlementGroup(int entId) throws EntitlementException;

    EntitlementGroup getEntitlementGroupByNameAndSvcBureau(String name, String groupType, int svcBureauId)
            throws EntitlementException;

    EntitlementGroups getEntitlementGroupsByType(SecureUser secureUser, String type, Map<String, Object> extraMap)
            throws EntitlementException;

    /**
     * Three overloads: by parent id and type; with a user and an extra map added; and with a
     * DBCookie, which returns one EntitlementGroup instead of a collection.
     */
    EntitlementGroups getChildrenByGroupType(int parentID, String type) throws EntitlementException;

    EntitlementGroups getChildrenByGroupType(SecureUser secureUser, int parentID, String type,
            Map<String, Object> extraMap) throws EntitlementException;

    EntitlementGroup getChildrenByGroupType(int parentId, String type, DBCookie cookie) throws EntitlementException;

    String getEntSystemType(int entGroupId) throws EntitlementException;

    boolean isUsingEntitlementProfiles(int entGroupId) throws EntitlementException;

    EntitlementGroupMember getMember(EntitlementGroupMember member) throws EntitlementException;

    EntitlementGroupMembers getMembers(int entGroupId) throws EntitlementException;

    /**
     * Takes a member type as well as the group id, unlike getMembers, along with the user and an
     * extra map.
     */
    EntitlementGroupMembers getMembersForCleanup(SecureUser secureUser, int entGroupId, String memberType,
            Map<String, Object> extraMap) throws EntitlementException;

    EntitlementGroupMember getEntitlementGroupMember(SecureUser user) throws EntitlementException;

    EntitlementGroupMember getEntitlementGroupMemberForBusinessEmployee(BusinessEmployee businessEmployee)
            throws EntitlementException;

    Entitlements getRestrictedEntitlements(EntitlementGroupMember member, int groupId) throws EntitlementException;

    EntitlementTypePropertyList getEntitlementTypeWithProperties(String operationName) throws EntitlementException;

    /**
     * Takes a raw HashMap of properties, whereas the single-type lookup above takes an operation
     * name.
     */
    EntitlementTypePropertyLists getEntitlementTypesWithProperties(HashMap properties) throws EntitlementException;

    String getEntitlementObjectId(Account account);

    /**
     * Works on a TypePropertyList passed in, together with a Locale, and returns a String.
     */
    String getPropertyValue(TypePropertyList props, String propertyName, Locale locale);

    /**
     * Takes no arguments and returns nothing, so callers learn of no failure through a checked
     * exception.
     */
    void reloadEntitlementAccountRestrictionsToCache();
}
