/*
 * Holds the input of a combined entitlement check as three parallel string arrays. Operations are
 * set on their own, while object types and IDs are set together so that their positions stay
 * paired.
 */
package com.galtezo.csil.beans.entitlements;

import java.io.Serializable;

/**
 * Several entitlements checked at once: a set of operations on a set of objects, where the object
 * at each position is given by the type and the ID at that same position of the two arrays.
 */
public class MultiEntitlement implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The setters store the arrays without copying them, so later changes by the caller show
     * through here.
     */
    private String[] operations;
    private String[] objectTypes;
    private String[] objectIds;

    public String[] getOperations() {
        return operations;
    }

    public void setOperations(String[] operations) {
        this.operations = operations;
    }

    public String[] getObjectTypes() {
        return objectTypes;
    }

    public String[] getObjectIds() {
        return objectIds;
    }

    /**
     * Sets the objects; the type and the ID at one position describe one object.
     */
    public void setObjects(String[] objectTypes, String[] objectIds) {
        // Neither array may be read alone: objectIds[i] belongs to objectTypes[i].
        this.objectTypes = objectTypes;
        this.objectIds = objectIds;
    }
}
