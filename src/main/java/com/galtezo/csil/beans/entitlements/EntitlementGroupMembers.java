/*
 * Typed ArrayList of group members; order and duplicates follow ArrayList.
 */
package com.galtezo.csil.beans.entitlements;

import java.util.ArrayList;

/**
 * A list of entitlement group members.
 */
public class EntitlementGroupMembers extends ArrayList<EntitlementGroupMember> {

    private static final long serialVersionUID = 1L;
}
