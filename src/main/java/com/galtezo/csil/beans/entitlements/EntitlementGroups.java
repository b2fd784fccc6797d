/*
 * Lists groups with a flag telling readers how the list was ordered; nothing enforces it, since
 * neither adding nor setting the flag sorts anything.
 */
package com.galtezo.csil.beans.entitlements;

import java.util.ArrayList;

/**
 * A list of entitlement groups. The case-insensitive-sort flag tells readers whether the list is
 * ordered by group name without regard to case; it is off unless set.
 */
public class EntitlementGroups extends ArrayList<EntitlementGroup> {

    private static final long serialVersionUID = 1L;

    private boolean caseInsensitiveSort;

    /**
     * Returns the group at the given position.
     */
    public EntitlementGroup getGroup(int index) {
        // Same as get, so it throws IndexOutOfBoundsException outside 0 to size() - 1.
        return get(index);
    }

    public boolean isCaseInsensitiveSort() {
        return caseInsensitiveSort;
    }

    public void setCaseInsensitiveSort(boolean caseInsensitiveSort) {
        this.caseInsensitiveSort = caseInsensitiveSort;
    }
}
