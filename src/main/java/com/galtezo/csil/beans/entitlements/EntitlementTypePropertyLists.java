/*
 * Typed ArrayList of per-type property lists, with no behaviour of its own.
 */
package com.galtezo.csil.beans.entitlements;

import java.util.ArrayList;

/**
 * A list of entitlement type property lists.
 */
public class EntitlementTypePropertyLists extends ArrayList<EntitlementTypePropertyList> {

    private static final long serialVersionUID = 1L;
}
