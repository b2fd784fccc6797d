/*
 * Holds a feature group row that is filled in through setters, with a per-group property map. Only
 * the id and the map can be read back out.
 */
package com.sap.banking.commonutil.beans.entitlements;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A feature group (a row of the feature_group table) with its properties.
 */
public class FeatureGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private int featureGroupId;
    private String name;
    private int sequenceNo;
    private int status;
    /**
     * Map is not itself Serializable, so serializing the group succeeds only when the concrete map
     * and its lists are.
     */
    private Map<String, List<String>> featureGroupMap;

    /**
     * Returns 0 if the id was never set.
     */
    public int getFeatureGroupId() {
        return featureGroupId;
    }

    public void setFeatureGroupId(int featureGroupId) {
        this.featureGroupId = featureGroupId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSequenceNo(int sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The group's properties: each property name with its values.
     */
    public Map<String, List<String>> getFeatureGroupMap() {
        // Returns the map by reference; the result is null until setFeatureGroupMap is called.
        return featureGroupMap;
    }

    public void setFeatureGroupMap(Map<String, List<String>> featureGroupMap) {
        this.featureGroupMap = featureGroupMap;
    }
}
