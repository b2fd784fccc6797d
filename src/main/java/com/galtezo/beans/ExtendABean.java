/*
 * Keeps a bean's extra named values in one private map that subclasses such as Payee inherit; put,
 * set and get are the only way to reach it.
 */
package com.galtezo.beans;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Base of the beans that carry, besides their own properties, extended attributes by name: extra
 * values such as dates put by the adapters, and the values of a table's extended columns.
 */
public class ExtendABean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Keys are case-sensitive. The map never holds a null value, because put removes the key
     * instead.
     */
    private final HashMap<String, Object> extendedAttributes = new HashMap<String, Object>();

    /**
     * Stores an extended attribute; a null value removes it.
     */
    public void put(String key, Object value) {
        // Example: put("x", null) after put("x", 1) makes get("x") return null, the same as for a
        // key never set.
        if (value == null) {
            extendedAttributes.remove(key);
        } else {
            extendedAttributes.put(key, value);
        }
    }

    /**
     * Stores a string extended attribute; a null value removes it.
     */
    public void set(String key, String value) {
        put(key, value);
    }

    /**
     * Returns the extended attribute stored under the key, or null.
     */
    public Object get(String key) {
        return extendedAttributes.get(key);
    }
}
