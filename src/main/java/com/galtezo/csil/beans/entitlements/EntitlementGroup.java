/*
 * Holds one group of the hierarchy as a bean, linked to its parent only through parentId and
 * carrying a property map that is created on first use. Reading a property is a two-step call:
 * setGroupPropertiesKey stores the key inside the properties object and getGroupPropertiesValue
 * then reads under it. The selection is therefore state on the group, and two callers interleaving
 * these calls on one group can read under each other's key.
 */
package com.galtezo.csil.beans.entitlements;

import java.io.Serializable;

/**
 * An entitlement group: a node of the group hierarchy with its ID, name, type, parent group,
 * service bureau and named properties. A property is read by first selecting its key with
 * {@link #setGroupPropertiesKey(String)} and then calling {@link #getGroupPropertiesValue()}.
 */
public class EntitlementGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private int groupId;
    private String groupName;
    private String entGroupType;
    private int parentId;
    private String svcBureauId;
    private EntitlementGroupProperties properties;

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getEntGroupType() {
        return entGroupType;
    }

    public void setEntGroupType(String entGroupType) {
        this.entGroupType = entGroupType;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getSvcBureauId() {
        return svcBureauId;
    }

    public void setSvcBureauId(String svcBureauId) {
        this.svcBureauId = svcBureauId;
    }

    public EntitlementGroupProperties getProperties() {
        return properties;
    }

    public void setProperties(EntitlementGroupProperties properties) {
        this.properties = properties;
    }

    /**
     * Selects the property that {@link #getGroupPropertiesValue()} reads.
     */
    public void setGroupPropertiesKey(String key) {
        // Creates the property map on first key selection so there is somewhere to store the key;
        // without it a group with no properties would throw NullPointerException here.
        if (properties == null) {
            properties = new EntitlementGroupProperties();
        }
        properties.setCurrentProperty(key);
    }

    /**
     * Returns the value of the selected property, or null when it is not set.
     */
    public String getGroupPropertiesValue() {
        // With no properties object, no key can have been selected, so null is returned without
        // creating the map.
        return properties == null ? null : properties.getValueOfCurrentProperty();
    }
}
