/*
 * Ordered map of statistic names to text values for one cache, with helpers to merge another
 * node's counters and to round numbers given as text. As a LinkedHashMap, setting an existing name
 * again replaces its value but keeps its original position.
 */
package com.sap.banking.common.cache.beans;

import java.util.LinkedHashMap;

/**
 * Statistics of one cache: named string values (CacheName, Status, Entries, Hits, Misses,
 * HitRatio, ...) kept in the order they were set.
 */
public class Statistic extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    /**
     * Not part of the map, so the inherited map equals ignores it: statistics of two caches with
     * equal values compare equal.
     */
    private final String cacheName;

    public Statistic(String cacheName) {
        this.cacheName = cacheName;
    }

    public String getCacheName() {
        return cacheName;
    }

    public void setStat(String name, String value) {
        put(name, value);
    }

    public String getStat(String name) {
        return get(name);
    }

    /**
     * @return the names of the statistics in the order they were set
     */
    public String[] getStatOrder() {
        return keySet().toArray(new String[0]);
    }

    /**
     * Adds the per-node counters (Hits, Misses) of another node's statistics of the same cache to
     * these ones and recomputes the hit ratio. Values that are cluster-wide already (entries, heap
     * cost) are kept. A null argument (a node that did not answer) is ignored.
     */
    public void accumulate(Statistic other) {
        if (other == null) {
            return;
        }
        long hits = toLong(getStat("Hits")) + toLong(other.getStat("Hits"));
        long misses = toLong(getStat("Misses")) + toLong(other.getStat("Misses"));
        setStat("Hits", String.valueOf(hits));
        setStat("Misses", String.valueOf(misses));
        // Example: Hits 30 and Misses 10 here plus Hits 10 and Misses 50 from the other give 40
        // and 60, so HitRatio becomes 40.0%. With no hits and no misses it is 0.0%.
        double ratio = (hits + misses) > 0 ? 100.0 * hits / (hits + misses) : 0;
        setStat("HitRatio", String.valueOf(ratio) + "%");
    }

    /**
     * Rounds a decimal number given as text to the given number of decimal places, for example
     * ("33.3333", 2) gives "33.33" and ("25.0", 2) gives "25.0". Text that is not a number is
     * returned unchanged.
     */
    public static String setPrecision(String value, int places) {
        try {
            double factor = Math.pow(10, places);
            // Example: ("33.3333", 2) scales to 3333.333, rounds to 3333 and divides back to
            // 33.33. A null or non-numeric value throws inside the try and is returned as is.
            return String.valueOf(Math.round(Double.parseDouble(value) * factor) / factor);
        } catch (RuntimeException e) {
            return value;
        }
    }

    private static long toLong(String value) {
        try {
            // Missing or non-numeric values count as 0, so a node without a Hits entry adds
            // nothing.
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
