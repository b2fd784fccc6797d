/*
 * Keeps one Properties set that updateConfiguration replaces wholesale and hands readers a
 * snapshot copy; both methods lock the instance, so a reader never sees a half-replaced set.
 */
package com.sap.banking.commonutilconfig.bo;

import com.sap.banking.commonutilconfig.bo.interfaces.CommonResourceConfig;

import java.util.Map;
import java.util.Properties;

/**
 * The common resource configuration: the resource properties of its settings, handed over through
 * {@link #updateConfiguration(Map)}; empty while none are.
 */
public class CommonResourceConfigImpl implements CommonResourceConfig {

    private final Properties properties = new Properties();

    /**
     * Replaces the properties with the given settings; null values are left out.
     */
    public synchronized void updateConfiguration(Map<String, ?> settings) {
        // Clearing first means keys absent from the new settings disappear; a null map leaves the
        // set empty.
        properties.clear();
        if (settings != null) {
            for (Map.Entry<String, ?> entry : settings.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    // Values are stored through String.valueOf, so an Integer 5 is kept as "5".
                    properties.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
    }

    @Override
    public synchronized Properties getConfigProperties() {
        Properties copy = new Properties();
        copy.putAll(properties);
        return copy;
    }
}
