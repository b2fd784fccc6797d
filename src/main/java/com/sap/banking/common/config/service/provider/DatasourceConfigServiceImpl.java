/*
 * Holds the database type as a plain property set through setDbType; getDbType returns null until
 * it is set.
 */
package com.sap.banking.common.config.service.provider;

import com.sap.banking.configuration.services.DatasourceConfigService;

/**
 * The data source configuration: the database type of the program's data source, set from the
 * "db.type" setting.
 */
public class DatasourceConfigServiceImpl implements DatasourceConfigService {

    private String dbType;

    @Override
    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }
}
