/*
 * Keeps the initializer that finished the CSIL core start-up in a static field, so other code can
 * ask for it later.
 */
package com.galtezo.csil.core;

import com.sap.banking.initializers.interfaces.Initializer;

/**
 * The start-up state of the CSIL core: the initializer that completed its initialization.
 */
public final class Initialize {

    /**
     * volatile makes the initializer recorded on the start-up thread visible to readers on other
     * threads.
     */
    private static volatile Initializer initializer;

    private Initialize() {
    }

    /**
     * Records the initializer once it has initialized the CSIL core.
     */
    public static void setInitializer(Initializer completedInitializer) {
        initializer = completedInitializer;
    }

    /**
     * The initializer that completed the initialization of the CSIL core, or null while none has.
     */
    public static Initializer getInitializer() {
        return initializer;
    }
}
