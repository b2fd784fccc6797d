/*
 * Value key for data retention settings. Equality and hash both use the data type and class with
 * nulls allowed, so two keys built from the same pair find the same hash map entry.
 */
package com.galtezo.beans.systemadmin;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of a data retention setting: the type of data (such as "Notifications") and its class.
 */
public class DRKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dataType;
    private String dataClass;

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setDataClass(String dataClass) {
        this.dataClass = dataClass;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DRKey)) {
            return false;
        }
        DRKey other = (DRKey) obj;
        // Objects.equals treats two nulls as equal, so keys with both fields unset match each
        // other. Changing a field of a key already in a HashMap changes its hash and the entry can
        // no longer be found.
        return Objects.equals(dataType, other.dataType) && Objects.equals(dataClass, other.dataClass);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataType, dataClass);
    }
}
