package com.galtezo.csil.core;

import com.sap.banking.initializers.interfaces.Initializer;

/**
 * The start-up state of the CSIL core: the initializer that completed its initialization.
 */
public final class Initialize {

    private static volatile Initializer initializer;

    private Initialize() {
    }

    /**
     * Records the initializer once it has initialized the CSIL core.
     */
    public static void setInitializer(Initializer completedInitializer) {
        initializer = completedInitializer;
    }
}
