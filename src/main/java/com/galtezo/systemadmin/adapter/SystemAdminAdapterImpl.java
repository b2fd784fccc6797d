/*
 * Reads the retention settings stored for one level and level id with a single parameterised
 * query. It returns them as a map from DRKey (data type and class) to DRSetting (retention days).
 * The connection, statement and result set are always handed to DBUtil.closeAll, and every failure
 * becomes a CSILException.
 */
package com.galtezo.systemadmin.adapter;

import com.galtezo.beans.systemadmin.DRKey;
import com.galtezo.beans.systemadmin.DRSetting;
import com.galtezo.csil.CSILException;
import com.galtezo.efs.adapters.AbstractDataSourceHandllerAdapterImpl;
import com.galtezo.systemadmin.adapter.interfaces.SystemAdminAdapter;
import com.galtezo.util.db.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * Reads the data retention settings from the data_retention table: one row per level (0 system,
 * 1 bank, 2 market segment, 3 services package, 4 business), ID at that level, data type and data
 * class, holding the days the data is kept.
 */
public class SystemAdminAdapterImpl extends AbstractDataSourceHandllerAdapterImpl implements SystemAdminAdapter {

    private static final String SQL_GET_SETTINGS = "SELECT data_type, data_class, retention_days FROM data_retention "
            + "WHERE dr_level = ? AND dr_level_id = ?";

    @Override
    public HashMap getDataRetentionSettings(int level, int id, HashMap extra) throws CSILException {
        HashMap<DRKey, DRSetting> settings = new HashMap<DRKey, DRSetting>();
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The connection comes from the pool named by the inherited poolName field.
            con = DBUtil.getUCReadConnectionIfSupported(poolName);
            stmt = DBUtil.prepareStatement(con, SQL_GET_SETTINGS);
            stmt.setInt(1, level);
            stmt.setInt(2, id);
            rs = DBUtil.executeQuery(stmt, SQL_GET_SETTINGS);
            // Each row gets a fresh key and setting; when two rows give keys equal by
            // DRKey.equals, HashMap.put keeps only the later row.
            while (rs.next()) {
                DRKey key = new DRKey();
                key.setDataType(rs.getString("data_type"));
                key.setDataClass(rs.getString("data_class"));
                DRSetting setting = new DRSetting();
                setting.setRetentionDays(rs.getInt("retention_days"));
                settings.put(key, setting);
            }
        } catch (Exception e) {
            // Wraps any failure with the method name and code 1, keeping the cause.
            throw new CSILException("SystemAdminAdapterImpl.getDataRetentionSettings", 1, e);
        } finally {
            // Runs on success and failure alike; con, stmt or rs may still be null here when an
            // earlier step threw.
            DBUtil.closeAll(poolName, con, stmt, rs);
        }
        // No matching rows give an empty map, never null.
        return settings;
    }
}
