package com.galtezo.efs.adapters.interfaces;

import com.galtezo.efs.adapters.DataSourceHandller;

/**
 * The data source handler under the name the profile adapters use: the same pool name, database
 * type, database name and user as {@link DataSourceHandller}, whose members it takes over.
 */
public interface ConnectionPoolDataSourceHandler extends DataSourceHandller {
}
