package com.galtezo.util.entitlements.interfaces;

import com.galtezo.csil.beans.entitlements.MultiEntitlement;

/**
 * Cache of the parent chains of entitlements.
 */
public interface ParentEntitlementsCache {

    /**
     * Returns the multi-entitlement with the parent entitlements of its operations appended.
     */
    MultiEntitlement appendParentEntitlements(MultiEntitlement multiEnt);
}
