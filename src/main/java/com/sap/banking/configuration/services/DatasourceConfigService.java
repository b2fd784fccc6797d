package com.sap.banking.configuration.services;

/**
 * The data source configuration.
 */
public interface DatasourceConfigService {

    /**
     * The database type of the data source, e.g. "POSTGRESQL".
     */
    String getDbType();
}
