/*
 * Keeps two maps keyed by the same pool name: one maps the name to its data source, the other to
 * its database type. registerDataSource fills both together, and getDBType and getDataSource read
 * them without locking. Registration is synchronized, so a name's number and its two puts never
 * interleave with another registration. The reads rely on the maps being concurrent.
 */
package com.galtezo.util.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * The registry of the program's connection pools: each registered data source gets a pool name
 * under which {@link DBUtil} hands out its connections, and a database type.
 */
public final class ConnectionPool {

    private static final Map<String, DataSource> DATA_SOURCES = new ConcurrentHashMap<String, DataSource>();
    private static final Map<String, String> DB_TYPES = new ConcurrentHashMap<String, String>();

    private ConnectionPool() {
    }

    /**
     * Registers the data source with its database type (e.g. "POSTGRESQL") and returns its pool
     * name. Registering the same data source with the same type again returns the same name.
     */
    public static synchronized String registerDataSource(DataSource dataSource, String dbType) {
        if (dataSource == null) {
            throw new IllegalArgumentException("No data source to register");
        }
        for (Map.Entry<String, DataSource> entry : DATA_SOURCES.entrySet()) {
            // Data sources match by identity, not equals. String.valueOf turns a null type into
            // the text "null", so a null type matches itself on a later call.
            if (entry.getValue() == dataSource && String.valueOf(dbType).equals(DB_TYPES.get(entry.getKey()))) {
                return entry.getKey();
            }
        }
        // Nothing ever removes an entry, so size() + 1 always gives a fresh name: POOL1 first,
        // then POOL2. The same data source registered with another type gets a new name, not its
        // old one.
        String poolName = "POOL" + (DATA_SOURCES.size() + 1);
        DATA_SOURCES.put(poolName, dataSource);
        DB_TYPES.put(poolName, String.valueOf(dbType));
        return poolName;
    }

    /**
     * The database type of the pool, or null for an unknown pool.
     */
    public static String getDBType(String poolName) {
        return poolName == null ? null : DB_TYPES.get(poolName);
    }

    /**
     * The data source of the pool, or null for an unknown pool.
     */
    static DataSource getDataSource(String poolName) {
        return poolName == null ? null : DATA_SOURCES.get(poolName);
    }
}
