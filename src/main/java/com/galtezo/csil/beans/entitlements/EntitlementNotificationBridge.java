/*
 * Declares four overloads of notifyChangesLocal, one per scope of change (a member list, one
 * member, a whole business or a group list), each given the business ID and a raw context map.
 */
package com.galtezo.csil.beans.entitlements;

import java.util.Map;

/**
 * Receives the entitlement adapter's notices of changed entitlements, so that local caches can
 * drop what they hold for a business, its groups or its members.
 */
public interface EntitlementNotificationBridge {

    void notifyChangesLocal(int bizID, EntitlementGroupMembers egms, Map context);

    void notifyChangesLocal(int bizID, EntitlementGroupMember egm, Map context);

    void notifyChangesLocal(int bizID, Map context);

    void notifyChangesLocal(int bizID, EntitlementGroups groups, Map context);
}
