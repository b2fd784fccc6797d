/*
 * Immutable value naming an operation and, optionally, the object it covers. The three final
 * fields are set once in the constructor, and equals and hashCode both use all three, so instances
 * work as set elements and map keys.
 */
package com.galtezo.csil.beans.entitlements;

import java.io.Serializable;
import java.util.Objects;

/**
 * One entitlement: an operation name, optionally on one object given by its type and ID. Two
 * entitlements are equal when all three values are equal.
 */
public class Entitlement implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String operationName;
    private final String objectType;
    private final String objectId;

    public Entitlement(String operationName, String objectType, String objectId) {
        this.operationName = operationName;
        // Type and ID may be null when no object is given; Objects.equals treats two nulls as
        // equal, so an unbound entitlement matches only another unbound one with the same
        // operation.
        this.objectType = objectType;
        this.objectId = objectId;
    }

    public String getOperationName() {
        return operationName;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getObjectId() {
        return objectId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Entitlement)) {
            return false;
        }
        Entitlement other = (Entitlement) o;
        return Objects.equals(operationName, other.operationName) && Objects.equals(objectType, other.objectType)
                && Objects.equals(objectId, other.objectId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, keeping the two consistent; null fields
        // hash as 0.
        return Objects.hash(operationName, objectType, objectId);
    }
}
