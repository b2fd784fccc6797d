/*
 * Declares the entitlement checks, by member or by int group id. A single Entitlement check
 * answers with a boolean, while checks over a MultiEntitlement, and the checks that include
 * parents, return an Entitlement object rather than a yes or no.
 */
package com.galtezo.services.entitlements.interfaces;

import com.galtezo.csil.beans.entitlements.Entitlement;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.MultiEntitlement;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;

/**
 * Entitlement checks for members and groups.
 */
public interface EntitlementsService {

    /**
     * The only check here that returns a boolean.
     */
    boolean checkEntitlement(EntitlementGroupMember member, Entitlement ent) throws EntitlementException;

    Entitlement checkEntitlement(EntitlementGroupMember member, MultiEntitlement multiEnt)
            throws EntitlementException;

    /**
     * The same check as the one above, keyed by an int group id instead of a member.
     */
    Entitlement checkEntitlement(int groupId, MultiEntitlement multiEnt) throws EntitlementException;

    Entitlement checkEntitlementAndParents(EntitlementGroupMember gMemb, Entitlement e) throws EntitlementException;

    Entitlement checkEntitlementAndParents(int groupId, Entitlement e) throws EntitlementException;
}
