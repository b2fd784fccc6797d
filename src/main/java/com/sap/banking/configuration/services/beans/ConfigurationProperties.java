/*
 * Holds one set of string settings in a concurrent map that updateConfiguration replaces as a
 * whole. The settings are read one at a time as a string, int or boolean, or all together as a
 * Properties copy.
 */
package com.sap.banking.configuration.services.beans;

import java.io.Serializable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A set of configuration properties (one configuration PID), filled by the start through
 * {@link #updateConfiguration(Map)} and read by key.
 */
public class ConfigurationProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * ConcurrentHashMap rejects null keys and values, which is why updateConfiguration drops null
     * entries and get checks for a null key.
     */
    private final Map<String, String> properties = new ConcurrentHashMap<String, String>();

    /**
     * Replaces the properties with the given settings; null values are left out.
     */
    public void updateConfiguration(Map<String, ?> settings) {
        // Clearing first drops keys missing from the new settings; a null map leaves nothing.
        properties.clear();
        if (settings != null) {
            for (Map.Entry<String, ?> entry : settings.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    properties.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
    }

    /**
     * The value of the property, or null if it is not set.
     */
    public String get(String key) {
        return key == null ? null : properties.get(key);
    }

    /**
     * The value of the property as an int.
     *
     * @throws NumberFormatException if it is not set or not a number
     */
    public int getInt(String key) {
        String value = get(key);
        if (value == null) {
            throw new NumberFormatException("Property " + key + " is not set");
        }
        // Surrounding spaces are trimmed, so " 42 " gives 42, while "4.2" or "abc" still throws
        // NumberFormatException.
        return Integer.parseInt(value.trim());
    }

    /**
     * The value of the property as a boolean: true only for "true" in any letter case.
     */
    public boolean getBoolean(String key) {
        String value = get(key);
        // An unset key gives false, and so does any value other than true in some letter case,
        // e.g. "yes" or "1".
        return value != null && Boolean.parseBoolean(value.trim());
    }

    /**
     * A copy of all the properties.
     */
    public Properties getPropertiesFromMap() {
        Properties copy = new Properties();
        copy.putAll(properties);
        return copy;
    }
}
