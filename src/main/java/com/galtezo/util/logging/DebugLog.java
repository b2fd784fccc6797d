/*
 * Static helpers that write to the java.util.logging logger "DebugLog": a message at a given
 * level, or at FINE by default. At FINER it logs a method name with the exception it throws,
 * passing the throwable so handlers can print its stack trace.
 */
package com.galtezo.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The debug log of the CSIL layer, the "DebugLog" logger.
 */
public final class DebugLog {

    private static final Logger DEBUG_LOGGER = Logger.getLogger("DebugLog");

    private DebugLog() {
    }

    /**
     * Logs a message at the given level.
     */
    public static void log(Level level, String message) {
        DEBUG_LOGGER.log(level, message);
    }

    /**
     * Logs a message at level FINE.
     */
    public static void log(String message) {
        DEBUG_LOGGER.log(Level.FINE, message);
    }

    /**
     * Logs, at level FINER, that the given method is throwing the exception.
     */
    public static void throwing(String method, Throwable thrown) {
        DEBUG_LOGGER.log(Level.FINER, method + " throws " + thrown, thrown);
    }
}
