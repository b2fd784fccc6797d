/*
 * Starts the program lazily on the first bean lookup and hands out beans from its Spring context.
 * Every lookup goes through context(), which is synchronized, so callers on several threads still
 * start only one server.
 */
package com.sap.banking.initializers;

import org.springframework.context.ApplicationContext;

/**
 * The program as the tests see it: started once per test JVM through ServerMain, against the
 * database of bin/setup-db.sh, and stopped when the JVM ends. Unless set, the Hazelcast cluster
 * of the test JVM gets a name of its own, so that it joins no other server on this machine.
 */
public final class TestServer {

    /**
     * Stays null if the start throws, so the next call tries again.
     */
    private static ServerMain server;

    private TestServer() {
    }

    public static synchronized ApplicationContext context() {
        if (server == null) {
            // Only when unset, and before the start so the server reads them. For example, process
            // 12345 sets both properties to TEST-12345.
            if (System.getProperty("ocb.group.name") == null) {
                String group = "TEST-" + ProcessHandle.current().pid();
                System.setProperty("ocb.group.name", group);
                System.setProperty("ocb.hazelcast.group.names", group);
            }
            try {
                server = ServerMain.start();
            } catch (Exception e) {
                throw new IllegalStateException("The server did not start", e);
            }
            // Registered once, after a successful start, so the server is stopped when the JVM
            // exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        }
        return server.getContext();
    }

    public static <T> T bean(String name, Class<T> type) {
        return context().getBean(name, type);
    }

    public static <T> T bean(Class<T> type) {
        return context().getBean(type);
    }
}
