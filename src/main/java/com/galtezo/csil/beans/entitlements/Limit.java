package com.galtezo.csil.beans.entitlements;

import java.io.Serializable;
import java.util.Objects;

/**
 * A transaction limit of an entitlement group, named by its limit type and optionally bound to one
 * object given by its type and ID. Two limits are equal when name, group and object are equal.
 */
public class Limit implements Serializable {

    private static final long serialVersionUID = 1L;

    private String limitName;
    private int groupId;
    private String objectType;
    private String objectId;

    public String getLimitName() {
        return limitName;
    }

    public void setLimitName(String limitName) {
        this.limitName = limitName;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Limit)) {
            return false;
        }
        Limit other = (Limit) o;
        return groupId == other.groupId && Objects.equals(limitName, other.limitName)
                && Objects.equals(objectType, other.objectType) && Objects.equals(objectId, other.objectId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(limitName, groupId, objectType, objectId);
    }
}
