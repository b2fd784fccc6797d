/*
 * Static readers for untyped settings maps that turn missing maps or entries into a given default.
 */
package com.galtezo.util;

import java.util.HashMap;

/**
 * Typed reads of settings maps, with defaults for missing entries.
 */
public final class MapUtil {

    private MapUtil() {
    }

    /**
     * The value under the key as a string, or the default when the map or the value is null.
     */
    public static String getStringValue(HashMap map, String key, String defaultValue) {
        Object value = map == null ? null : map.get(key);
        // A non-null value of any type becomes text through toString.
        return value == null ? defaultValue : value.toString();
    }

    /**
     * The value under the key as a boolean ("true" in any letter case is true), or the default
     * when the map or the value is null.
     */
    public static boolean getBooleanValue(HashMap map, String key, Boolean defaultValue) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value == null) {
            // A null Boolean default counts as false.
            return defaultValue != null && defaultValue;
        }
        // Any other value is read from its trimmed text: " TRUE " gives true, while "yes" or "1"
        // gives false.
        return Boolean.parseBoolean(value.toString().trim());
    }
}
