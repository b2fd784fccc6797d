/*
 * Holds the server ID for the core's audit entries in a static field that initialize sets from the
 * settings map.
 */
package com.galtezo.csil.core;

import com.galtezo.util.MapUtil;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The CSIL core's view of the audit log: set up from the CSIL settings at start-up, with the
 * server ID ("SERVERID") that the core's audit entries carry.
 */
public final class AuditLog {

    private static final Logger logger = LoggerFactory.getLogger(AuditLog.class);

    /**
     * volatile, so the ID written at start-up is seen by every thread; "00" stays in place until
     * initialize runs.
     */
    private static volatile String serverID = "00";

    private AuditLog() {
    }

    /**
     * Takes the server ID from the settings, keeping "00" when it is missing.
     */
    public static void initialize(HashMap settings) {
        serverID = MapUtil.getStringValue(settings, "SERVERID", "00");
        logger.debug("CSIL core audit log initialized for server {}", serverID);
    }
}
