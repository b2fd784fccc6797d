/*
 * Plain bean holding a list of entitlement object names for one customer.
 */
package com.sap.banking.common.beans;

import java.util.List;

/**
 * A customer's configuration bean listing the entitlement objects it customizes.
 */
public class CustomizeEntilementBeanConfiguration {

    /**
     * Null until set; the list is stored and returned as the same object, not copied.
     */
    private List<String> entitlementObjects;

    public List<String> getEntitlementObjects() {
        return entitlementObjects;
    }

    public void setEntitlementObjects(List<String> entitlementObjects) {
        this.entitlementObjects = entitlementObjects;
    }
}
