/*
 * A plain bean pairing a services package's entitlement group with the ID of the group that
 * administers it.
 */
package com.galtezo.beans.business;

import com.galtezo.csil.beans.entitlements.EntitlementGroup;

import java.io.Serializable;

/**
 * A services package: its entitlement group and the ID of the group that administers it.
 */
public class ServicesPackage implements Serializable {

    private static final long serialVersionUID = 1L;

    private EntitlementGroup entitlementGroup;
    /**
     * Held as a String ID, while the package's own group is held as an EntitlementGroup object.
     */
    private String servicesAdminGroupId;

    public EntitlementGroup getEntitlementGroup() {
        return entitlementGroup;
    }

    public void setEntitlementGroup(EntitlementGroup entitlementGroup) {
        this.entitlementGroup = entitlementGroup;
    }

    public String getServicesAdminGroupId() {
        return servicesAdminGroupId;
    }

    public void setServicesAdminGroupId(String servicesAdminGroupId) {
        this.servicesAdminGroupId = servicesAdminGroupId;
    }
}
