/*
 * Gives its subclasses the pool name and the database type as protected fields, filled once by
 * Spring through the autowired setter.
 */
package com.galtezo.efs.adapters;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the adapters that work on the program's database: they take the connection pool and the
 * database type from the data source handler.
 */
public abstract class AbstractDataSourceHandllerAdapterImpl {

    /** The pool the adapter takes its connections from. */
    protected String poolName;

    /** The database type, e.g. "POSTGRESQL". */
    protected String dbType;

    /**
     * Takes the pool and the database type of the handler.
     */
    @Autowired
    public void setDataSourceHandller(DataSourceHandller dataSourceHandller) {
        // The values are copied at injection, so the handler must already know its pool and type
        // by then; later changes in the handler are not seen here.
        this.poolName = dataSourceHandller.getPoolName();
        this.dbType = dataSourceHandller.getDbType();
    }

    public String getDbType() {
        return dbType;
    }
}
