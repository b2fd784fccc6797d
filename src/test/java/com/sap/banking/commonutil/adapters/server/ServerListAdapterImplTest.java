/*
 * Checks three things. The adapter's start must have registered this server's group, read from the
 * ocb.group.name system property, under CACHE. An unknown module must yield null. Adding the same
 * group twice must store it only once.
 */
package com.sap.banking.commonutil.adapters.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.banking.initializers.TestServer;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * ServerListAdapterImpl (serverListAdapterImpl): the start adds this server's cluster group to the
 * servers of module CACHE.
 */
class ServerListAdapterImplTest {

    @Test
    void addsThisServerOnceAndListsTheServers() throws Exception {
        ServerListAdapterImpl adapter = TestServer.bean("serverListAdapterImpl", ServerListAdapterImpl.class);
        String group = System.getProperty("ocb.group.name");
        assertTrue(adapter.getServerList("CACHE").contains(group), "added at the start");

        // nanoTime gives a fresh module name, so no server list exists for it before the first
        // add.
        String module = "M" + System.nanoTime();
        assertNull(adapter.getServerList(module));
        adapter.addServerToDBList(group, module);
        adapter.addServerToDBList(group, module);
        assertEquals(List.of(group), adapter.getServerList(module));
    }
}
