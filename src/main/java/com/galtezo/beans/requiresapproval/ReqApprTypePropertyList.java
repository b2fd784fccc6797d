/*
 * Multi-valued property set for one operation. addProperty appends values under a name,
 * isPropertySet tests a single name/value pair, and areAllPropertiesSet calls isPropertySet for
 * every pair of a map and fails on the first pair that is missing. clone builds fresh value lists
 * so the copy can be edited on its own.
 */
package com.galtezo.beans.requiresapproval;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The properties of one requires-approval type, named by its operation. Each property name holds
 * an ordered list of values.
 */
public class ReqApprTypePropertyList implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String operationName;

    /**
     * Each name maps to its values in insertion order; duplicates are kept, so adding "A" twice
     * stores it twice.
     */
    private HashMap<String, List<String>> properties = new HashMap<>();

    public ReqApprTypePropertyList(String operationName) {
        this.operationName = operationName;
    }

    public String getOperationName() {
        return operationName;
    }

    /**
     * Appends a value to the property.
     */
    public void addProperty(String name, String value) {
        // computeIfAbsent creates the list on the first value of a name, so this method never
        // leaves a name mapped to an empty list.
        properties.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    /**
     * Returns true when the given value is one of the property's values.
     */
    public boolean isPropertySet(String name, String value) {
        List<String> values = properties.get(name);
        // contains compares with equals, so a null value matches only when null was added under
        // that name.
        return values != null && values.contains(value);
    }

    /**
     * Returns true when every name/value pair of the map is set; an empty or null map matches.
     */
    public boolean areAllPropertiesSet(HashMap nameValues) {
        if (nameValues == null) {
            return true;
        }
        Iterator it = nameValues.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            // Keys and values are compared in their toString form, so an Integer 5 in the map
            // matches a stored string "5".
            String name = entry.getKey() == null ? null : entry.getKey().toString();
            String value = entry.getValue() == null ? null : entry.getValue().toString();
            // Stops at the first missing pair; e.g. {A=1, B=2} against a list holding only A=1
            // returns false.
            if (!isPropertySet(name, value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a copy whose property lists can be changed without touching this one.
     */
    @Override
    public ReqApprTypePropertyList clone() {
        try {
            ReqApprTypePropertyList copy = (ReqApprTypePropertyList) super.clone();
            // super.clone would share the map with the original, so a new map and a new ArrayList
            // per name are built; the strings themselves are shared since they cannot change.
            copy.properties = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : properties.entrySet()) {
                copy.properties.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
