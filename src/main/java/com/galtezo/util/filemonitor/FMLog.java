/*
 * Static wrapper around the java.util.logging logger "FFI_FM_LOGGER". initialize logs that the log
 * has started for a pool. flush asks each handler attached to that logger itself, not to its
 * parents, to write out what it buffers.
 */
package com.galtezo.util.filemonitor;

import java.util.HashMap;
import java.util.logging.Handler;
import java.util.logging.Logger;

/**
 * The file monitor log, the "FFI_FM_LOGGER" logger of the file monitor's events.
 */
public final class FMLog {

    private static final Logger FM_LOGGER = Logger.getLogger("FFI_FM_LOGGER");

    private FMLog() {
    }

    /**
     * Starts the file monitor log for the given connection pool.
     */
    public static synchronized void initialize(String poolName, HashMap settings) {
        FM_LOGGER.info("FMLog initialized for pool " + poolName);
    }

    /**
     * Writes out the entries the file monitor logger's handlers still buffer.
     */
    public static void flush() {
        for (Handler handler : FM_LOGGER.getHandlers()) {
            handler.flush();
        }
    }
}
