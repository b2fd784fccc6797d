/*
 * Immutable description of the pool, database type, database name and user a logger writes
 * through, all fixed by the constructor. Only the pool name and type have getters, so the database
 * name and user are read back only through toString.
 */
package com.galtezo.beans.common;

import java.io.Serializable;

/**
 * The connection pool and database that a logger writes through.
 */
public class DataSourceProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String poolName;
    private final String dbType;
    private final String dbName;
    private final String user;

    public DataSourceProperties(String poolName, String dbType, String dbName, String user) {
        this.poolName = poolName;
        this.dbType = dbType;
        this.dbName = dbName;
        this.user = user;
    }

    public String getPoolName() {
        return poolName;
    }

    public String getDbType() {
        return dbType;
    }

    @Override
    public String toString() {
        // Null fields print as "null"; e.g. pool P, type T, database D and user U give "pool P (T
        // database D, user U)".
        return "pool " + poolName + " (" + dbType + " database " + dbName + ", user " + user + ")";
    }
}
