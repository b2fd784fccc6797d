/*
 * Stores and reads DIRECTORY_DATA rows over JDBC, taking connections from DBUtil on the inherited
 * poolName. Saving first runs an update on the six-part key and, only when that changes no row,
 * runs an insert; it then commits, and any exception rolls back. The update and the insert both
 * bind through setValues and setKey, which rely on the shared parameter order of the SQL strings.
 */
package com.galtezo.services.directorydata;

import com.galtezo.beans.SecureUser;
import com.galtezo.efs.adapters.AbstractDataSourceHandllerAdapterImpl;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.galtezo.efs.adapters.profile.util.Profile;
import com.galtezo.services.directorydata.interfaces.DirectoryDataService;
import com.galtezo.util.db.DBUtil;
import com.sap.banking.beans.directorydata.DirectoryData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

/**
 * Directory data service on the program's database (table DIRECTORY_DATA). A record is identified
 * by its profile id, namespace, channel type and component type, name and id; saving a record
 * replaces the one stored under the same identity.
 */
public class DirectoryDataServiceImpl extends AbstractDataSourceHandllerAdapterImpl implements DirectoryDataService {

    /**
     * Uses "is not distinct from" so that a null key part matches a stored null, which = would
     * not; PROFILE_ID is compared with plain =.
     */
    private static final String KEY = " where PROFILE_ID = ? and NAME_SPACE is not distinct from ?"
            + " and CHANNEL_TYPE is not distinct from ? and COMPONENT_TYPE is not distinct from ?"
            + " and COMPONENT_NAME is not distinct from ? and COMPONENT_ID is not distinct from ?";

    private static final String SQL_UPDATE = "update DIRECTORY_DATA set EMPLOYEE_ID = ?, DESCRIPTION = ?, DATA = ?" + KEY;

    /**
     * The column order mirrors SQL_UPDATE's parameters, values first and then the key, so the same
     * binding code fills both statements.
     */
    private static final String SQL_INSERT = "insert into DIRECTORY_DATA (EMPLOYEE_ID, DESCRIPTION, DATA, PROFILE_ID,"
            + " NAME_SPACE, CHANNEL_TYPE, COMPONENT_TYPE, COMPONENT_NAME, COMPONENT_ID) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Only the three value columns are selected; the key fields of the result are copied from the
     * argument.
     */
    private static final String SQL_GET = "select EMPLOYEE_ID, DESCRIPTION, DATA from DIRECTORY_DATA" + KEY;

    @Override
    public void saveFormDetails(SecureUser sUser, DirectoryData directoryData, Map<String, Object> extra)
            throws ProfileException {
        String thisMethod = "DirectoryDataService.saveFormDetails";
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = DBUtil.getConnection(super.poolName, false, Connection.TRANSACTION_READ_COMMITTED);
            stmt = DBUtil.prepareStatement(con, SQL_UPDATE);
            // setValues fills parameters 1 to 3 and returns 4, so setKey binds the profile id at 4
            // through the component id at 9.
            setKey(stmt, setValues(stmt, directoryData), directoryData);
            int rows = DBUtil.executeUpdate(stmt, SQL_UPDATE);
            if (rows == 0) {
                // The update statement is closed before the variable is reused, because finally
                // closes only the statement the variable then holds.
                DBUtil.closeStatement(stmt);
                stmt = DBUtil.prepareStatement(con, SQL_INSERT);
                setKey(stmt, setValues(stmt, directoryData), directoryData);
                DBUtil.executeUpdate(stmt, SQL_INSERT);
            }
            DBUtil.commit(con);
        } catch (Exception ex) {
            // Reverts anything written before the failure; the error then goes to
            // Profile.handleError along with the method name.
            DBUtil.rollback(con);
            Profile.handleError(ex, thisMethod);
        } finally {
            DBUtil.closeAll(super.poolName, con, stmt);
        }
    }

    /**
     * @return the record stored under the identity of the given one, or null when there is none
     */
    @Override
    public DirectoryData getFormDetails(SecureUser sUser, DirectoryData directoryData, Map<String, Object> extra)
            throws ProfileException {
        String thisMethod = "DirectoryDataService.getFormDetails";
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DirectoryData found = null;
        try {
            con = DBUtil.getConnection(super.poolName, true, Connection.TRANSACTION_READ_COMMITTED);
            stmt = DBUtil.prepareStatement(con, SQL_GET);
            setKey(stmt, 1, directoryData);
            rs = DBUtil.executeQuery(stmt, SQL_GET);
            // Only the first matching row is read; any further matches are ignored.
            if (rs.next()) {
                found = new DirectoryData();
                found.setProfileID(directoryData.getProfileID());
                found.setNameSpace(directoryData.getNameSpace());
                found.setChannelType(directoryData.getChannelType());
                found.setComponentType(directoryData.getComponentType());
                found.setComponentName(directoryData.getComponentName());
                found.setComponentId(directoryData.getComponentId());
                found.setEmployeeId(rs.getString("EMPLOYEE_ID"));
                found.setDescription(rs.getString("DESCRIPTION"));
                found.setData(rs.getString("DATA"));
            }
        } catch (Exception ex) {
            Profile.handleError(ex, thisMethod);
        } finally {
            DBUtil.closeAll(super.poolName, con, stmt, rs);
        }
        return found;
    }

    /**
     * Binds the three value columns and returns the next free parameter index.
     */
    private static int setValues(PreparedStatement stmt, DirectoryData data) throws Exception {
        stmt.setString(1, data.getEmployeeId());
        stmt.setString(2, data.getDescription());
        stmt.setString(3, data.getData());
        return 4;
    }

    private static void setKey(PreparedStatement stmt, int idx, DirectoryData data) throws Exception {
        // Each post-increment moves to the next parameter after a bind, so a start at 1 covers 1
        // to 6 and a start at 4 covers 4 to 9.
        stmt.setInt(idx++, data.getProfileID());
        stmt.setString(idx++, data.getNameSpace());
        stmt.setString(idx++, data.getChannelType());
        stmt.setString(idx++, data.getComponentType());
        stmt.setString(idx++, data.getComponentName());
        stmt.setString(idx, data.getComponentId());
    }
}
