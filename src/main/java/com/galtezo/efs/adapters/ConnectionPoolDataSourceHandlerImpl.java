/*
 * Built with a data source and its configuration, the handler returns null from every getter until
 * initialize runs. initialize fills the type and the pool first, then the database name and user
 * from a short-lived connection.
 */
package com.galtezo.efs.adapters;

import com.galtezo.efs.adapters.interfaces.ConnectionPoolDataSourceHandler;
import com.galtezo.util.db.ConnectionPool;
import com.sap.banking.configuration.services.DatasourceConfigService;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * The data source handler of the program: on {@link #initialize()} it registers the data source
 * with {@link ConnectionPool} under the database type of the data source configuration, and reads
 * the database name and user from a connection, which also proves that the database is reachable.
 */
public class ConnectionPoolDataSourceHandlerImpl implements ConnectionPoolDataSourceHandler {

    private final DataSource dataSource;
    private final DatasourceConfigService datasourceConfigService;
    /**
     * If the connection fails during initialize, the pool and the type are already set, but the
     * name and the user stay null.
     */
    private String poolName;
    private String dbType;
    private String dbName;
    private String user;

    public ConnectionPoolDataSourceHandlerImpl(DataSource dataSource, DatasourceConfigService datasourceConfigService) {
        this.dataSource = dataSource;
        this.datasourceConfigService = datasourceConfigService;
    }

    /**
     * Registers the data source and reads the database name and user.
     *
     * @throws SQLException if no connection can be had
     */
    public void initialize() throws SQLException {
        // The type is read first because the registration needs it.
        dbType = datasourceConfigService.getDbType();
        poolName = ConnectionPool.registerDataSource(dataSource, dbType);
        // try-with-resources closes the connection again, even when reading the catalog or the
        // metadata fails.
        try (Connection con = dataSource.getConnection()) {
            dbName = con.getCatalog();
            user = con.getMetaData().getUserName();
        }
    }

    @Override
    public String getPoolName() {
        return poolName;
    }

    @Override
    public String getDbType() {
        return dbType;
    }

    @Override
    public String getDbName() {
        return dbName;
    }

    @Override
    public String getUser() {
        return user;
    }
}
