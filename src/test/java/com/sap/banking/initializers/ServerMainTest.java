package com.sap.banking.initializers;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import com.galtezo.csil.core.Initialize;

class ServerMainTest {

    @Test
    void startsAndInitializesTheCore() {
        assertNotNull(TestServer.bean(GlobalInitializer.class));
        assertNotNull(Initialize.getInitializer());
    }
}
