/*
 * Adds the object type name to the inherited property lists, so one instance describes the
 * properties of one object type.
 */
package com.galtezo.csil.beans.entitlements;

/**
 * The properties of one object type.
 */
public class ObjectTypePropertyList extends TypePropertyList {

    private static final long serialVersionUID = 1L;

    private String objectType;

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }
}
