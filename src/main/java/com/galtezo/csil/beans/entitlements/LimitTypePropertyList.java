/*
 * Adds the name of a limit to the inherited property lists, so one instance describes the
 * properties of one limit type.
 */
package com.galtezo.csil.beans.entitlements;

/**
 * The properties of one limit type, named by its limit name.
 */
public class LimitTypePropertyList extends TypePropertyList {

    private static final long serialVersionUID = 1L;

    private String limitName;

    public String getLimitName() {
        return limitName;
    }

    public void setLimitName(String limitName) {
        this.limitName = limitName;
    }
}
