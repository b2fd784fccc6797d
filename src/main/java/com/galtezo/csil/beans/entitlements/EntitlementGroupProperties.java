/*
 * Keeps a group's properties as a name-to-value HashMap plus one selected name; the two
 * value-of-current-property methods read and write under that name, so callers select first.
 */
package com.galtezo.csil.beans.entitlements;

import java.util.HashMap;

/**
 * The named properties of an entitlement group, with a current property that the
 * value-of-current-property methods read and write.
 */
public class EntitlementGroupProperties extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    private String currentProperty;

    public void setCurrentProperty(String name) {
        this.currentProperty = name;
    }

    /**
     * Returns the value of the current property, or null when it is not set.
     */
    public String getValueOfCurrentProperty() {
        return currentProperty == null ? null : get(currentProperty);
    }

    /**
     * Stores the value under the current property's name.
     */
    public void setValueOfCurrentProperty(String value) {
        // With no name selected the value goes under the null key, which HashMap accepts but
        // getValueOfCurrentProperty never reads.
        put(currentProperty, value);
    }
}
