/*
 * Writes one timing line per timed method to a java.util.logging logger, tagged with this node's
 * application name and server ID. initialize is the only writer of the two tag fields and may run
 * before or after the first log call; until it runs, the tag is just "@". log does its work only
 * when FINE is enabled for that logger, and flush pushes out whatever that logger's own handlers
 * still hold.
 */
package com.galtezo.util.logging;

import com.galtezo.beans.common.DataSourceProperties;
import com.galtezo.util.MapUtil;

import java.util.HashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The performance log: how long each timed method took, written at level FINE to the
 * "FinancialFusionPerfLogger" logger with the application name and server ID of this node.
 */
public final class PerfLog {

    private static final Logger PERF_LOGGER = Logger.getLogger("FinancialFusionPerfLogger");

    /**
     * Volatile so that a log call on any thread sees the values that the synchronized initialize
     * last wrote; the empty defaults keep the tag printable before initialize runs.
     */
    private static volatile String applicationName = "";
    private static volatile String serverId = "";

    private PerfLog() {
    }

    /**
     * Takes the application name ("ocb.applicationname") and server ID ("ocb.serverid") from the
     * settings.
     */
    public static synchronized void initialize(DataSourceProperties dataSource, HashMap settings) {
        applicationName = MapUtil.getStringValue(settings, "ocb.applicationname", "");
        serverId = MapUtil.getStringValue(settings, "ocb.serverid", "");
        // Logged at INFO, so this line shows whenever INFO is enabled, even when the FINE timing
        // lines are filtered out.
        PERF_LOGGER.info("PerfLog initialized for " + applicationName + "@" + serverId + " with " + dataSource);
    }

    /**
     * Logs the time from startMillis until now spent in the given method.
     *
     * @param success whether the method completed normally
     */
    public static void log(String method, long startMillis, boolean success) {
        // Checking the level first skips the clock read and the string building when FINE is off.
        // Example: a startMillis of 1000 and a clock of 1250 give "app@srv m 250 ms", with "
        // (failed)" appended when success is false.
        if (PERF_LOGGER.isLoggable(Level.FINE)) {
            long elapsed = System.currentTimeMillis() - startMillis;
            PERF_LOGGER.fine(applicationName + "@" + serverId + " " + method + " " + elapsed + " ms"
                    + (success ? "" : " (failed)"));
        }
    }

    /**
     * Writes out the entries the performance logger's handlers still buffer.
     */
    public static void flush() {
        // getHandlers returns only the handlers attached to this logger itself, so handlers it
        // inherits from parent loggers are not flushed here.
        for (Handler handler : PERF_LOGGER.getHandlers()) {
            handler.flush();
        }
    }
}
