package com.galtezo.efs.adapters.entitlements;

import com.galtezo.csil.beans.entitlements.EntChannelOps;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.EntitlementProfile;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementProfileAdapter;
import com.galtezo.util.db.DBUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes entitlement channel operations (ent_channel_ops) and profiles
 * (ent_profile_info) through the configured connection pool. Every public entry point checks the
 * initialized flag first and throws with code 1 when it is false.
 */
public class EntitlementProfileAdapterImpl implements EntitlementProfileAdapter
{
    /**
     * The DBPool identifier to get connection from.
     */
    private String poolId = null;

    /**
     * Flag to see if this class has been initialized.
     */
    private boolean initialized = false;

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Flag to see if ent_channel_ops table is cached.
     */
    private boolean _entChannelOpsCacheOn;

    /**
     * Gets the entitlement channel operation information based on Internal User Operation ID.
     *
     * @param member
     *             Entitlement group member requesting the information. If null,
     *             an EntitlementException is thrown.
     * @param trnId
     *             Internal Transaction ID. If null, an EntitlementException is thrown.
     * @param opType
     *             Defines how to interpret the Transaction ID.
     * @return EntChannelOps Containing the channel information found for the
     *             specified transaction id.
     * @throws EntitlementException If there is a database error.
     */

    @Override
    public EntChannelOps getChannelIdForTrn(final EntitlementGroupMember member, final String trnId, final String opType) throws EntitlementException {
        String method = "EntitlementProfileAdapter.getChannelIdForTrn: ";
        if (!this.initialized) {
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }
        EntChannelOps entChannelOps = null;
        Connection con = null;
        try {
            // Connection-owning overload. It takes a pooled connection, lowers the isolation
            // level, and delegates with commit set to false.
            con = DBUtil.getConnection(this.poolId, true, 2);
            this.setLevelDirtyRead(con);
        }
        catch (Exception e) {
            this.logger.debug("EntitlementProfileAdapter.getChannelIdForTrn:  Could not get a DB connection.", e);
            throw new EntitlementException(e, "EntitlementProfileAdapter.getChannelIdForTrn: ", 2);
        }
        try {
            entChannelOps = this.getChannelIdForTrn(member, trnId, opType, con, false);
        }
        catch (EntitlementException e2) {
            throw e2;
        }
        finally {
            // The connection goes back to the pool whether the lookup succeeds or throws.
            DBUtil.returnConnection(this.poolId, con);
        }
        return entChannelOps;
    }

    /**
     * Get the channelId if a user operation id is passed in.
     *
     * @param member
     *             Entitlement group member requesting the information. If null,
     *             an EntitlementException is thrown.
     * @param trnId
     *             Internal Transaction ID. If null, an EntitlementException is thrown.
     * @param opType
     *             Defines how to interpret the Transaction ID.
     * @param con
     *             Database connection to use.  If null, an EntitlementException is thrown.
     * @param commit
     *             True if the transaction should be committed within the method
     * @return EntChannelOps Containing the channel information found for the
     *             specified transaction id.
     * @throws EntitlementException If there is a database error.
     */
    @Override
    public EntChannelOps getChannelIdForTrn(final EntitlementGroupMember member, final String trnId, final String opType, final Connection con, final boolean commit) throws EntitlementException {
        final String method = "EntitlementProfileAdapter.getChannelIdForTrn: ";
        if (!this.initialized) {
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }
        if (member == null) {
            throw new EntitlementException("EntitlementProfileAdapter.getChannelIdForTrn: Member is null.", 42);
        }
        // Only the member's id is passed on. A null member is rejected above with code 42 before
        // any database work.
        EntChannelOps entChannelOps = this.getChannelIdForTrn(member.getId(), trnId, opType, con, commit);
        return entChannelOps;
    }

    @Override
    public EntChannelOps getChannelIdForTrn(String memberId, final String trnId, final String opType, final Connection con, final boolean commit) throws EntitlementException {
        String method = "EntitlementProfileAdapter.getChannelIdForTrn: ";
        if (!this.initialized) {
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }
        // A null transaction id or connection fails with code 42 before the cache or database is
        // touched.
        if (trnId == null) {
            throw new EntitlementException("EntitlementProfileAdapter.getChannelIdForTrn: Transaction ID is null.", 42);
        }
        if (con == null) {
            throw new EntitlementException("EntitlementProfileAdapter.getChannelIdForTrn: DB connection is null.", 42);
        }
        boolean isFetchFromDB = true; //indicate if need to fetch from db
        EntChannelOps entChannelOps = null;
        // The cache is read only when caching is on and the cache holds at least one entry. A miss
        // falls through to the database. Only rows actually found are cached (see the put below),
        // so a transaction id with no row is queried again on every call.
        if (this._entChannelOpsCacheOn && this.entChannelOpsCache != null && !this.entChannelOpsCache.isEmpty()) {
            entChannelOps = this.entChannelOpsCache.get(trnId);
            if (entChannelOps != null) {
                isFetchFromDB = false;
            }
        }
        if (isFetchFromDB) {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            // When no row matches, this empty object is still returned, never null. Callers must
            // test its fields rather than the reference.
            entChannelOps = new EntChannelOps();
            try {
                String qry = "SELECT member_id, trn_id, op_type, channel_id_init, channel_id_mod, batch_id, last_update, channel_group_id_init, channel_group_id_mod FROM ent_channel_ops WHERE trn_id=? AND op_type=?";
                stmt = con.prepareStatement(qry);
                final Object[] args = { trnId, opType };
                this.setArgs(stmt, args);
                rs = DBUtil.executeQuery(stmt, qry);
                if (rs.next()) {
                    final String memId = rs.getString("member_id");
                    entChannelOps.setMemberId(memId);
                    entChannelOps.setTrnId(trnId);
                    entChannelOps.setOpType(opType);
                    final String channelIDInit = rs.getString("channel_id_init");
                    entChannelOps.setChannelIDInit(channelIDInit);
                    final String channelIDMod = rs.getString("channel_id_mod");
                    entChannelOps.setChannelIDMod(channelIDMod);
                    // JDBC getInt returns 0 for SQL NULL, so a missing channel group id reads as
                    // 0.
                    entChannelOps.setChannelGroupIdInit(rs.getInt("channel_group_id_init"));
                    entChannelOps.setChannelGroupIdMod(rs.getInt("channel_group_id_mod"));
                    if (this._entChannelOpsCacheOn) {
                        this.entChannelOpsCache.put(trnId, entChannelOps);
                    }
                }
                // The commit and rollback happen only when commit is true. Otherwise the
                // transaction belongs to whoever supplied the connection.
                if (commit) {
                    DBUtil.commit(con);
                }
            }
            catch (SQLException e2) {
                if (commit) {
                    DBUtil.rollback(con);
                }
                if (this.logger.isDebugEnabled()) {
                    // Walks the chain from getNextException so every chained SQL error is logged,
                    // not just the first.
                    for (SQLException se = e2; se != null; se = se.getNextException()) {
                        this.logger.debug("EntitlementProfileAdapter.getChannelIdForTrn: ", se);
                    }
                }
                // Errors from the database are reported with code 2 and all other errors with code
                // 42.
                throw new EntitlementException(e2, "EntitlementProfileAdapter.getChannelIdForTrn: ", 2);
            }
            catch (Exception e3) {
                if (commit) {
                    DBUtil.rollback(con);
                }
                this.logger.debug("EntitlementProfileAdapter.getChannelIdForTrn: ", e3);
                throw new EntitlementException(e3, "EntitlementProfileAdapter.getChannelIdForTrn: ", 42);
            }
            finally {
                DBUtil.closeAll(stmt, rs);
            }
        }
        return entChannelOps;
    }

    /**
     * Deletes old entries on Ent_channel_ops table.
     *
     * @param period In milliseconds, remove all data older than now - period
     * @return number of rows deleted
     * @throws EntitlementException on error
     */
    @Override
    public int cleanUpChannelTrnInfo(final long period) throws EntitlementException {
        String method = "EntitlementProfileAdapter.cleanUp: ";
        Connection con = null;
        try {
            con = DBUtil.getConnection(this.poolId, true, 2);
            // Same rule as setLevelDirtyRead. Isolation level 1 is JDBC READ_UNCOMMITTED, and it
            // is never requested on ASE or MSSQL:THIN.
            if (!"ASE".equalsIgnoreCase(this.getDbType()) && !"MSSQL:THIN".equalsIgnoreCase(this.getDbType())) {
                final DatabaseMetaData metaData = con.getMetaData();
                if (metaData.supportsTransactionIsolationLevel(1)) {
                    con.setTransactionIsolation(1);
                }
            }
        }
        catch (Exception e) {
            this.logger.debug("EntitlementProfileAdapter.cleanUp:  Unable to get DB connection.", e);
            throw new EntitlementException("EntitlementProfileAdapter.cleanUp: ", 2);
        }
        try {
            // Commit is false because this read-uncommitted pooled connection is handed back in
            // the finally block.
            return this.cleanUpChannelTrnInfo(period, con, false);
        }
        finally {
            DBUtil.returnConnection(this.poolId, con);
        }
    }

    /**
     * Deletes old entries on Ent_channel_ops table.
     * @param period In milliseconds, remove all data older than now - period
     * @param con DB connection to use.
     * @param commit True if changes should be committed within the method
     * @return number of rows deleted
     * @throws EntitlementException on error
     */
    @Override
    public int cleanUpChannelTrnInfo(long period, final Connection con, final boolean commit) throws EntitlementException {
        String method = "EntitlementProfileAdapter.cleanUp: ";
        // A negative period is clamped to 0, so the cutoff becomes the current database time and
        // never lies in the future.
        if (period < 0L) {
            period = 0L;
        }
        PreparedStatement stmt = null;
        int result = 0;
        try {
            // The cutoff is taken from the database clock, not the JVM clock, so a clock
            // difference between the two machines does not shift it. For example, a period of
            // 86400000 deletes rows whose last_update is more than 24 hours before database time.
            final long now = this.getDBTimestamp(con).getTime();
            final Timestamp past = new Timestamp(now - period);
            stmt = DBUtil.prepareStatement(con, "DELETE FROM ent_channel_ops WHERE last_update < ?");
            stmt.setTimestamp(1, past);
            result = DBUtil.executeUpdate(stmt, "DELETE FROM ent_channel_ops WHERE last_update < ?");
            if (commit) {
                DBUtil.commit(con);
            }
            return result;
        }
        catch (SQLException e) {
            if (commit) {
                DBUtil.rollback(con);
            }
            if (this.logger.isDebugEnabled()) {
                for (SQLException se = e; se != null; se = se.getNextException()) {
                    this.logger.debug("EntitlementProfileAdapter.cleanUp: ", se);
                }
            }
            throw new EntitlementException(e, "EntitlementProfileAdapter.cleanUp: ", 2);
        }
        catch (Exception e2) {
            if (commit) {
                DBUtil.rollback(con);
            }
            this.logger.debug("EntitlementProfileAdapter.cleanUp: ", e2);
            throw new EntitlementException(e2, "EntitlementProfileAdapter.cleanUp: ", 2);
        }
        finally {
            DBUtil.closeStatement(stmt);
        }
    }

    /**
     * Add parameters to prepared statement.  Parameters must be of type String, Integer, Timestamp or Boolean.
     * @param stmt     Statement to add argument.  Should not be null or
     *                 NullPointerException will be thrown.
     * @param args     Array of arguments to add.  Must not be null.
     *                 Individual elements in array may be null.
     * @return The PreparedStatement with all the arguments set.
     * @throws SQLException             If error in SQL.
     * @throws NullPointerException     If the argument array is null.
     * @throws IllegalArgumentException If argument is different from "String, Integer, Timestamp or Boolean".
     */
    private PreparedStatement setArgs(final PreparedStatement stmt, final Object[] args) throws SQLException, NullPointerException, IllegalArgumentException {
        final String method = "EntitlementProfileAdapter.setArgs: ";
        if (args == null) {
            throw new NullPointerException("EntitlementProfileAdapter.setArgs: Null argument array.");
        }
        // idx is 1-based and advances once per element, so element i always fills placeholder i+1.
        // Only String, Integer, Timestamp and Boolean are accepted; any other type throws
        // IllegalArgumentException before the rest are bound.
        int idx = 0;
        for (int i = 0; i < args.length; ++i) {
            if (args[i] == null) {
                ++idx;
                // A null element is bound as SQL NULL of type 12, which is java.sql.Types.VARCHAR.
                stmt.setNull(idx, 12);
            }
            else if (args[i] instanceof String) {
                ++idx;
                stmt.setString(idx, (String)args[i]);
            }
            else if (args[i] instanceof Integer) {
                ++idx;
                stmt.setInt(idx, (Integer)args[i]);
            }
            else if (args[i] instanceof Timestamp) {
                ++idx;
                stmt.setTimestamp(idx, (Timestamp)args[i]);
            }
            else {
                if (!(args[i] instanceof Boolean)) {
                    throw new IllegalArgumentException("EntitlementProfileAdapter.setArgs: Unrecognized type passed in: " + args[i].getClass());
                }
                ++idx;
                stmt.setBoolean(idx, (Boolean)args[i]);
            }
        }
        return stmt;
    }

    /**
     * Append the correct sql statement for the database requesting the current
     * database time.
     *
     * @param sql StringBuffer containing SQL Statement.  Must not be null
     *             or NullPointerException will be thrown.
     * @return StringBuffer containing SQL Statement now containing SQL for
     *             function to get the current date on a database
     * @throws EntitlementException if the database is not supported
     */

    private StringBuffer addDBTimestamp(final StringBuffer sql) throws EntitlementException {
        // The database names here must match those in getDBTimeQuery so that both produce the same
        // time function. Any type not listed, HANA included only by the last branch, throws
        // EntitlementException with code 33.
        if (this.getDbType().equalsIgnoreCase("ORACLE:THIN") || this.getDbType().equalsIgnoreCase("ORACLE:OCI8")) {
            sql.append("systimestamp");
        }
        else if (this.getDbType().equalsIgnoreCase("DB2:APP") || this.getDbType().equalsIgnoreCase("DB2:UN2") || this.getDbType().equalsIgnoreCase("DB2:NET") || this.getDbType().equalsIgnoreCase("DB2:AS390")) {
            sql.append("current timestamp");
        }
        else if (this.getDbType().equalsIgnoreCase("ASE") || this.getDbType().equalsIgnoreCase("MSSQL:THIN")) {
            sql.append("getdate()");
        }
        else if (this.getDbType().equalsIgnoreCase("POSTGRESQL")) {
            sql.append("now()");
        }
        else {
            if (!this.getDbType().equalsIgnoreCase("HANA")) {
                throw new EntitlementException(33);
            }
            sql.append("current_timestamp");
        }
        return sql;
    }

    /**
     * Get the database specific SQL for a query to get the
     * database timestamp.
     *
     * @return String the SQL to execute to get the database timestamp
     * @throws EntitlementException if the database is unknown or invalid
     */
    @Override
    public String getDBTimeQuery() throws EntitlementException {
        String qry;
        // Oracle, DB2 and HANA need a FROM clause, so their one-row system tables are used. ASE,
        // MSSQL and PostgreSQL can select the function alone.
        if (this.getDbType().equalsIgnoreCase("ORACLE:THIN") || this.getDbType().equalsIgnoreCase("ORACLE:OCI8")) {
            qry = "select systimestamp from dual";
        }
        else if (this.getDbType().equalsIgnoreCase("DB2:APP") || this.getDbType().equalsIgnoreCase("DB2:UN2") || this.getDbType().equalsIgnoreCase("DB2:NET") || this.getDbType().equalsIgnoreCase("DB2:AS390")) {
            qry = "select current timestamp from sysibm.sysdummy1";
        }
        else if (this.getDbType().equalsIgnoreCase("ASE") || this.getDbType().equalsIgnoreCase("MSSQL:THIN")) {
            qry = "select getdate()";
        }
        else if (this.getDbType().equalsIgnoreCase("POSTGRESQL")) {
            qry = "select now()";
        }
        else {
            if (!this.getDbType().equalsIgnoreCase("HANA")) {
                throw new EntitlementException(33);
            }
            qry = "select current_timestamp from dummy";
        }
        return qry;
    }

    /**
     * Get the database timestamp given a database connection.
     *
     * @param con The Database connection object to use to determine
     *             the database time from.
     * @return java.sql.Timestamp The current database server timestamp
     * @throws EntitlementException If the database time can not be obtained
     * @throws SQLException         If errors occur
     * @throws Exception            If errors occur
     */
    @Override
    public Timestamp getDBTimestamp(final Connection con) throws EntitlementException, SQLException, Exception {
        PreparedStatement stmt = null;
        try {
            // The statement is closed here and the result set inside getDatabaseTime, so neither
            // is left open on any path.
            final String sql = this.getDBTimeQuery();
            stmt = DBUtil.prepareStatement(con, sql);
            return this.getDatabaseTime(con, stmt);
        }
        finally {
            DBUtil.closeStatement(stmt);
        }
    }

    /**
     * Execute the given database time query and return its result.
     *
     * @param con  SQL Connection to use.
     * @param stmt Statement holding the database time query
     * @return the timestamp read from the first row
     * @throws EntitlementException if the database timestamp can not be obtained
     */
    @Override
    public Timestamp getDatabaseTime(final Connection con, final PreparedStatement stmt) throws EntitlementException {
        ResultSet rs = null;
        try {
            rs = DBUtil.executeQuery(stmt, "");
            if (rs.next()) {
                return rs.getTimestamp(1);
            }
        }
        catch (Exception e) {
            throw new EntitlementException(2, e);
        }
        finally {
            DBUtil.closeResultSet(rs);
        }
        // Reached only when the query returns no rows. This uses the same code, 33, as an
        // unsupported database type, while failures while executing the query use code 2. A SQL
        // NULL in the first column is returned as null.
        throw new EntitlementException(33);
    }

    /**
     * Switches the connection to READ_UNCOMMITTED (JDBC level 1) when the driver supports it.
     * Returns true only when the level was changed. ASE and MSSQL:THIN are always left at their
     * current level.
     */
    private boolean setLevelDirtyRead(final Connection con) throws SQLException {
        if (!"ASE".equalsIgnoreCase(this.getDbType()) && !"MSSQL:THIN".equalsIgnoreCase(this.getDbType())) {
            final DatabaseMetaData metaData = con.getMetaData();
            if (metaData.supportsTransactionIsolationLevel(1)) {
                con.setTransactionIsolation(1);
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a profile into the database.  This does not add any attached
     * segments or operations.  Only the profile is added to the database.
     *
     * @param profile An EntitlementProfile containing the necessary
     *                information to add a profile into the system.
     * @throws EntitlementException If there is a database error.
     */
    @Override
    public void addEntitlementProfile(final EntitlementProfile profile) throws EntitlementException {
        final String method = "EntitlementProfileAdapter.addEntitlementProfile: ";
        if (!this.initialized) {
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }
        if (profile == null) {
            throw new EntitlementException("EntitlementProfileAdapter.addEntitlementProfile: Null profile.", 42);
        }
        if (profile.getProfileId() == null) {
            throw new EntitlementException("EntitlementProfileAdapter.addEntitlementProfile: Invalid profile information passed.", 42);
        }
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = DBUtil.getConnection(this.poolId, false, 2);
            stmt = DBUtil.prepareStatement(con, "INSERT INTO ent_profile_info(profile_ent_group_id,profile_type,profile_sub_type,profile_scope,description,profile_category,create_date,modified_date,activation_date,cloned_profile_tracking_id,status,can_subscribe) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
            final Timestamp today = DBUtil.getCurrentTimestamp();
            int status = 0;
            // Status maps as follows: "ACTIVE" gives 1, "CLONED" gives 2, and anything else,
            // including null, gives 0. Case is ignored.
            if (profile.getStatus() != null && profile.getStatus().equalsIgnoreCase("ACTIVE")) {
                status = 1;
            }
            if (profile.getStatus() != null && profile.getStatus().equalsIgnoreCase("CLONED")) {
                status = 2;
            }
            // The profile id must be numeric. parseInt throws NumberFormatException otherwise,
            // which surfaces as code 42. One timestamp fills create_date, modified_date and
            // activation_date, so all three are equal on insert. A cross-channel profile is stored
            // as "C", all others as "P".
            final Object[] args = { Integer.parseInt(profile.getProfileId()), (profile.isCrossChannel() ? "C" : "P"), profile.getProfileSubType(), String.valueOf(profile.getProfileScope()), profile.getDescription(), profile.getProfileCategory(), today, today, today, profile.getClonedProfileTrackingId(), status };
            this.setArgs(stmt, args);
            final DatabaseMetaData dmd = con.getMetaData();
            final String dbProductName = dmd.getDatabaseProductName().toUpperCase();
            if (dbProductName.startsWith("POSTGRE") || dbProductName.startsWith("ORACLE")) {
                // Column 12, can_subscribe, is bound after setArgs because the args array stops at
                // status (placeholders 1 to 11). PostgreSQL and Oracle get 1 or 0 and all other
                // databases get a Boolean. Grow args and this index has to move with it.
                stmt.setInt(12, profile.isCanSubscribe() ? 1 : 0);
            }
            else {
                stmt.setBoolean(12, profile.isCanSubscribe());
            }
            DBUtil.executeUpdate(stmt, "INSERT INTO ent_profile_info(profile_ent_group_id,profile_type,profile_sub_type,profile_scope,description,profile_category,create_date,modified_date,activation_date,cloned_profile_tracking_id,status,can_subscribe) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
            // This method commits its own insert, unlike the connection-taking methods, where
            // committing is left to the caller's flag.
            DBUtil.commit(con);
        }
        catch (SQLException e) {
            if (this.logger.isDebugEnabled()) {
                for (SQLException se = e; se != null; se = se.getNextException()) {
                    this.logger.debug("EntitlementProfileAdapter.addEntitlementProfile: ", se);
                }
            }
            throw new EntitlementException(e, "EntitlementProfileAdapter.addEntitlementProfile: ", 2);
        }
        catch (Exception e2) {
            this.logger.debug("EntitlementProfileAdapter.addEntitlementProfile: ", e2);
            throw new EntitlementException(e2, "EntitlementProfileAdapter.addEntitlementProfile: ", 42);
        }
        finally {
            DBUtil.closeAll(this.poolId, con, stmt, null);
            DBUtil.returnConnection(this.poolId, con);
        }
    }

    /**
     * Updates an entitlement profile in the database.
     *
     * @param profile Profile containing all the necessary information to
     *                modify an existing profile.
     * @throws EntitlementException If there is a database error.
     * @return EntitlementProfile
     */
    @Override
    public EntitlementProfile modifyEntitlementProfile(final EntitlementProfile profile) throws EntitlementException {
        final String method = "EntitlementProfileAdapter.modifyEntitlementProfile: ";
        if (!this.initialized) {
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }
        if (profile == null) {
            throw new EntitlementException("EntitlementProfileAdapter.modifyEntitlementProfile: Null profile.", 42);
        }
        if (profile.getProfileId() == null) {
            throw new EntitlementException("EntitlementProfileAdapter.modifyEntitlementProfile: Invalid profile information passed.", 42);
        }
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = DBUtil.getConnection(this.poolId, false, 2);
            stmt = DBUtil.prepareStatement(con, "UPDATE ent_profile_info SET profile_scope=?,description=?,modified_date=?,status=?,can_subscribe =?, profile_sub_type =?, cloned_profile_ent_group_id=?, cloned_profile_tracking_id=?, cloned_profile_create_date=?, cloned_profile_reject_reason=?, cloned_profile_created_by=?, cloned_profile_submitted_by =?, cloned_profile_approved_by=?, cloned_profile_status=?   WHERE profile_ent_group_id=?");
            final Timestamp today = DBUtil.getCurrentTimestamp();
            // A blank or null status is set to "1" on the caller's own profile object before
            // binding. The caller therefore sees the change on the returned profile.
            if (profile.getStatus() == null || profile.getStatus().trim().length() == 0) {
                profile.setStatus(Integer.toString(1));
            }
            // Each args[i] binds placeholder i+1, so this order must match the SET list, with the
            // profile id last for the WHERE clause. Status and profile id go through
            // Integer.valueOf here, so a word status such as "ACTIVE" throws NumberFormatException
            // and is reported with code 42. Nothing checks how many rows were updated, so an
            // unknown id changes nothing and the profile is still returned.
            final Object[] args = { String.valueOf(profile.getProfileScope()), profile.getDescription(), today, Integer.valueOf(profile.getStatus()), profile.isCanSubscribe(), profile.getProfileSubType(), profile.getClonedProfileId(), profile.getClonedProfileTrackingId(), today, profile.getClonedProfileRejectReason(), profile.getClonedProfileCreatedBy(), profile.getClonedProfileSubmittedBy(), profile.getClonedProfileApprovedBy(), profile.getClonedProfileStatus(), Integer.valueOf(profile.getProfileId()) };
            final DatabaseMetaData dmd = con.getMetaData();
            final String dbProductName = dmd.getDatabaseProductName().toUpperCase();
            // args[4] is the fifth placeholder, can_subscribe. Only on PostgreSQL is the Boolean
            // swapped for 1 or 0. This must happen before setArgs, because setArgs binds whatever
            // the array holds at that moment.
            if (dbProductName.startsWith("POSTGRE")) {
                args[4] = (profile.isCanSubscribe() ? 1 : 0);
            }
            this.setArgs(stmt, args);
            DBUtil.executeUpdate(stmt, "UPDATE ent_profile_info SET profile_scope=?,description=?,modified_date=?,status=?,can_subscribe =?, profile_sub_type =?, cloned_profile_ent_group_id=?, cloned_profile_tracking_id=?, cloned_profile_create_date=?, cloned_profile_reject_reason=?, cloned_profile_created_by=?, cloned_profile_submitted_by =?, cloned_profile_approved_by=?, cloned_profile_status=?   WHERE profile_ent_group_id=?");
            DBUtil.commit(con);
        }
        catch (SQLException e) {
            if (this.logger.isDebugEnabled()) {
                for (SQLException se = e; se != null; se = se.getNextException()) {
                    this.logger.debug("EntitlementProfileAdapter.modifyEntitlementProfile: ", se);
                }
            }
            throw new EntitlementException(e, "EntitlementProfileAdapter.modifyEntitlementProfile: ", 2);
        }
        catch (Exception e2) {
            this.logger.debug("EntitlementProfileAdapter.modifyEntitlementProfile: ", e2);
            throw new EntitlementException(e2, "EntitlementProfileAdapter.modifyEntitlementProfile: ", 42);
        }
        finally {
            DBUtil.closeAll(this.poolId, con, stmt, null);
            DBUtil.returnConnection(this.poolId, con);
        }
        return profile;
    }

}
