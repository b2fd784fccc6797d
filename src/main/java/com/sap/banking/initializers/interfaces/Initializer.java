package com.sap.banking.initializers.interfaces;

import java.util.HashMap;

/**
 * An initializer of the server, holding the settings it was initialized with.
 */
public interface Initializer {

    /**
     * The settings the initializer was set up with.
     */
    HashMap getSettings();
}
