package com.galtezo.efs.adapters.profile.interfaces;

import com.galtezo.efs.adapters.profile.beans.ResultSetWrapper;
import com.galtezo.efs.adapters.profile.exception.ProfileException;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * Adapter performing add, modify, get and delete operations on any given table.
 */
public interface GenericAdapter {

    /**
     * Declares table-generic operations where the caller names the table, key column and columns,
     * and passes an open Connection. The caller therefore owns the connection and its transaction.
     * Lookups return a ResultSetWrapper whose statement and result set the caller reads and then
     * closes. Writes return an int.
     */
    ResultSetWrapper getObjectById(Connection con, String tableName, String idName, List<String> selColumns,
            Object id) throws ProfileException;

    int addObject(Connection con, String tableName, String primaryKey, Map<String, Object> columns)
            throws ProfileException;

    int deleteObject(Connection con, String tableName, String primaryKey, Object id) throws ProfileException;

    /**
     * Changes the row whose primaryKey column equals id, using the column-to-value map.
     */
    int modifyObject(Connection con, String tableName, String primaryKey, Map<String, Object> columns, Object id)
            throws ProfileException;

    /**
     * Same as the five-argument form, with an extra map of conditions.
     */
    int modifyObject(Connection con, String tableName, String primaryKey, Map<String, Object> columns, Object id,
            Map<String, Object> conditions) throws ProfileException;

    /**
     * Looks rows up by the column-to-value map instead of by a key, returning only selColumns.
     */
    ResultSetWrapper getObjectByFieldValue(Connection con, String tableName, List<String> selColumns,
            Map<String, Object> columns) throws ProfileException;
}
