package com.galtezo.efs.adapters;

/**
 * Hands out the connection pool that the program's data source is registered under in
 * {@link com.galtezo.util.db.ConnectionPool}, with the database type, name and user of that data
 * source.
 */
public interface DataSourceHandller {

    /**
     * The name of the connection pool, for {@link com.galtezo.util.db.DBUtil#getConnection}.
     */
    String getPoolName();

    /**
     * The database type, e.g. "POSTGRESQL".
     */
    String getDbType();

    /**
     * The name of the database.
     */
    String getDbName();

    /**
     * The database user.
     */
    String getUser();
}
