/*
 * Static, stateless helpers; the one method merges per-level retention maps into the settings in
 * force.
 */
package com.galtezo.systemadmin.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for system administration settings.
 */
public final class SystemAdminUtil {

    /**
     * Private so the class cannot be instantiated.
     */
    private SystemAdminUtil() {
    }

    /**
     * Merges data retention settings of several levels into the settings in force. The list runs
     * from the widest level (system) to the narrowest (e.g. business); each level's map (data
     * retention key to setting) overrides the entries of the levels before it. Null levels and
     * non-map entries are skipped. The result is a new map; the level maps are not changed.
     *
     * @param levelSettings the level maps, widest first
     * @param extra additional values, may be null
     * @return the settings in force, by data retention key
     */
    public static HashMap<Object, Object> getOverriddenDataRetentionSettings(List<?> levelSettings,
            HashMap extra) {
        HashMap<Object, Object> result = new HashMap<Object, Object>();
        // A null list gives an empty map rather than null.
        if (levelSettings == null) {
            return result;
        }
        for (Object level : levelSettings) {
            if (level instanceof Map) {
                // putAll lets a later level replace an equal key from an earlier one: system
                // {A=30, B=60} then business {A=10} gives {A=10, B=60}.
                result.putAll((Map<?, ?>) level);
            }
        }
        return result;
    }
}
