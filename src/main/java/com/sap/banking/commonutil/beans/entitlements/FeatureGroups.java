/*
 * Holds feature groups in list order as an ArrayList and finds one by its numeric id with a linear
 * scan.
 */
package com.sap.banking.commonutil.beans.entitlements;

import java.util.ArrayList;

/**
 * A list of feature groups, searchable by feature group id.
 */
public class FeatureGroups extends ArrayList<FeatureGroup> {

    private static final long serialVersionUID = 1L;

    /**
     * Returns the first feature group with the given id, or null.
     */
    public FeatureGroup getById(int featureGroupId) {
        // Scans front to back, skipping null entries, so with duplicate ids the earliest wins; an
        // empty list gives null.
        for (FeatureGroup featureGroup : this) {
            if (featureGroup != null && featureGroup.getFeatureGroupId() == featureGroupId) {
                return featureGroup;
            }
        }
        return null;
    }
}
