/*
 * Declares one lookup of an entitlement group by integer id, failing with the adapter layer's
 * EntitlementException rather than this package's EntitlementsException.
 */
package com.sap.banking.entitlements.bo.interfaces;

import com.galtezo.csil.beans.entitlements.EntitlementGroup;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;

/**
 * Business-object view of entitlement administration, looked up by type from the application
 * context. The entitlements admin service provides it.
 */
public interface EntitlementsAdmin {

    EntitlementGroup getEntitlementGroup(int entId) throws EntitlementException;
}
