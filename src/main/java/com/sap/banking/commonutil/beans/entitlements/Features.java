/*
 * Holds features in list order and finds one by name or by id with a linear scan, skipping null
 * entries; the first match wins and no match gives null.
 */
package com.sap.banking.commonutil.beans.entitlements;

import java.util.ArrayList;

/**
 * A list of features, searchable by feature name and by feature id.
 */
public class Features extends ArrayList<Feature> {

    private static final long serialVersionUID = 1L;

    /**
     * Returns the first feature with the given name, or null.
     */
    public Feature getByName(String name) {
        for (Feature feature : this) {
            // A null name never matches, not even a feature whose name is null, because the name
            // is checked before equals is called.
            if (feature != null && name != null && name.equals(feature.getName())) {
                return feature;
            }
        }
        return null;
    }

    /**
     * Returns the first feature with the given id, or null.
     */
    public Feature getById(int featureId) {
        for (Feature feature : this) {
            if (feature != null && feature.getFeatureId() == featureId) {
                return feature;
            }
        }
        return null;
    }
}
