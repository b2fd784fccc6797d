/*
 * Typed ArrayList of administration grants, with no behaviour beyond ArrayList's own.
 */
package com.galtezo.csil.beans.entitlements;

import java.util.ArrayList;

/**
 * A list of administration grants.
 */
public class EntitlementAdmins extends ArrayList<EntitlementAdmin> {

    private static final long serialVersionUID = 1L;
}
