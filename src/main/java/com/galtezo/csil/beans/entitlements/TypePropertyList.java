/*
 * Stores multi-valued properties in a map from each name to an ordered list of values. Callers
 * append with addProperty, drop a whole property with clearProperty, and read through the two
 * presence checks and the positional lookup.
 */
package com.galtezo.csil.beans.entitlements;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The properties of an entitlement, limit or object type. Each property name holds an ordered
 * list of values, e.g. "category" may hold both "per account" and "cross account".
 */
public class TypePropertyList implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The HashMap keeps no order of names, but each ArrayList keeps its values in the order added
     * and allows the same value twice.
     */
    private final Map<String, List<String>> properties = new HashMap<>();

    /**
     * Returns true when the property has at least one value.
     */
    public boolean isPropertySet(String name) {
        List<String> values = properties.get(name);
        return values != null && !values.isEmpty();
    }

    /**
     * Returns true when the given value is one of the property's values.
     */
    public boolean isPropertySet(String name, String value) {
        List<String> values = properties.get(name);
        return values != null && values.contains(value);
    }

    /**
     * Returns the property's value at the given position, or null when there is none.
     */
    public String getPropertyValue(String name, int index) {
        List<String> values = properties.get(name);
        // A negative or out-of-range index gives null instead of an exception: with values ["per
        // account", "cross account"], index 1 gives "cross account" and index 2 gives null.
        if (values == null || index < 0 || index >= values.size()) {
            return null;
        }
        return values.get(index);
    }

    /**
     * Appends a value to the property.
     */
    public void addProperty(String name, String value) {
        // computeIfAbsent creates the list on the first value of a name, so later calls for that
        // name append to the same list.
        properties.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    /**
     * Removes all values of the property.
     */
    public void clearProperty(String name) {
        properties.remove(name);
    }
}
