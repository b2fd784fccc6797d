/*
 * Stores the settings map handed over at start-up in a static field and logs that the handlers are
 * set up.
 */
package com.galtezo.csil.handlers;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start-up of the CSIL request handlers with the CSIL settings.
 */
public final class Initialize {

    private static final Logger logger = LoggerFactory.getLogger(Initialize.class);

    private static volatile HashMap handlerSettings;

    private Initialize() {
    }

    /**
     * Keeps the settings the handlers are set up with.
     */
    public static void initialize(HashMap settings) {
        // The map is kept as passed, not copied.
        handlerSettings = settings;
        logger.debug("CSIL handlers initialized");
    }
}
