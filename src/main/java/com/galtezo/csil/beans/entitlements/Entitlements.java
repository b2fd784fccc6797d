/*
 * Typed ArrayList of entitlements; getEntitlement is get under another name, with the same bounds
 * checks.
 */
package com.galtezo.csil.beans.entitlements;

import java.util.ArrayList;

/**
 * A list of entitlements.
 */
public class Entitlements extends ArrayList<Entitlement> {

    private static final long serialVersionUID = 1L;

    /**
     * Returns the entitlement at the given position.
     */
    public Entitlement getEntitlement(int index) {
        return get(index);
    }
}
