/*
 * Static entry point that forwards every ID request to one shared generator implementation. The
 * generator overload of initialize must run first; until then, both the server-ID initialize and
 * GetNextID throw IllegalStateException.
 */
package com.galtezo.util.logging;

/**
 * Hands out the tracking IDs of transactions through the configured generator.
 */
public final class TrackingIDGenerator {

    private static volatile TrackingIDGeneratorInterface generator;

    private TrackingIDGenerator() {
    }

    /**
     * Sets the generator that makes the IDs.
     */
    public static void initialize(TrackingIDGeneratorInterface idGenerator) {
        generator = idGenerator;
    }

    /**
     * Sets the server ID that prefixes the IDs.
     */
    public static void initialize(String serverID) {
        generator().initialize(serverID);
    }

    /**
     * The next tracking ID.
     */
    public static String GetNextID() {
        return generator().GetNextID();
    }

    private static TrackingIDGeneratorInterface generator() {
        // Reads the volatile field once, so the null check and the return use the same reference
        // even if initialize swaps the generator in between.
        TrackingIDGeneratorInterface g = generator;
        if (g == null) {
            throw new IllegalStateException("TrackingIDGenerator is not initialized");
        }
        return g;
    }
}
