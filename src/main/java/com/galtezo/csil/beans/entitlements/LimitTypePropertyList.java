package com.galtezo.csil.beans.entitlements;

/**
 * The properties of one limit type.
 */
public class LimitTypePropertyList extends TypePropertyList {

    private static final long serialVersionUID = 1L;
}
