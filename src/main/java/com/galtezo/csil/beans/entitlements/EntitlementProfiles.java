/*
 * Typed ArrayList of profiles; the capacity constructor only presizes the backing array, and the
 * list still starts empty.
 */
package com.galtezo.csil.beans.entitlements;

import java.util.ArrayList;

/**
 * A list of entitlement profiles.
 */
public class EntitlementProfiles extends ArrayList<EntitlementProfile> {

    private static final long serialVersionUID = 1L;

    public EntitlementProfiles() {
    }

    public EntitlementProfiles(int initialCapacity) {
        super(initialCapacity);
    }
}
