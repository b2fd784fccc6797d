/*
 * Adds an operation name to the inherited TypePropertyList so one property list is tied to one
 * entitlement type; the name starts null.
 */
package com.galtezo.csil.beans.entitlements;

/**
 * The properties of one entitlement type, named by its operation.
 */
public class EntitlementTypePropertyList extends TypePropertyList {

    private static final long serialVersionUID = 1L;

    private String operationName;

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }
}
