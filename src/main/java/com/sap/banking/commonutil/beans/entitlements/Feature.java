/*
 * Holds a feature row that can be filled in field by field, together with its group, its property
 * map and a per-profile entitled flag. Only some fields have getters. hasEntitlement turns the
 * boolean flag into the integer form used in storage. The class is Serializable, so every
 * referenced object, including the FeatureGroup and the map, must be serializable too.
 */
package com.sap.banking.commonutil.beans.entitlements;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A feature (a row of the feature table) with its properties, and, when read for a profile,
 * whether that profile is entitled to it (entitlement_feature).
 */
public class Feature implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These fields have no defaults beyond Java's, so anything not set stays 0, false or null.
     */
    private int featureId;
    private String name;
    /**
     * This flag is meaningful only when the feature was read for a particular profile.
     */
    private boolean entitled;
    private int status;
    private Date createdDate;
    private int sequenceNo;
    private int profileId;
    private String locale;
    private FeatureGroup featureGroup;
    private Map<String, List<String>> featureMap;

    public int getFeatureId() {
        return featureId;
    }

    public void setFeatureId(int featureId) {
        this.featureId = featureId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEntitled() {
        return entitled;
    }

    public void setEntitled(boolean entitled) {
        this.entitled = entitled;
    }

    /**
     * The entitled flag as stored in entitlement_feature.has_entitlements: 1 or 0.
     */
    public int hasEntitlement() {
        // For example, entitled true is stored as 1 and false as 0. Reading a stored value back
        // goes through setEntitled.
        return entitled ? 1 : 0;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public int getSequenceNo() {
        return sequenceNo;
    }

    public void setSequenceNo(int sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setFeatureGroup(FeatureGroup featureGroup) {
        this.featureGroup = featureGroup;
    }

    /**
     * The feature's properties: each property name with its values.
     */
    public Map<String, List<String>> getFeatureMap() {
        // Returns the map by reference, so any change the caller makes shows in this feature. The
        // result is null if the map was never set.
        return featureMap;
    }

    public void setFeatureMap(Map<String, List<String>> featureMap) {
        this.featureMap = featureMap;
    }
}
