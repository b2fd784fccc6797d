package com.galtezo.efs.adapters.entitlements;

import com.galtezo.csil.beans.entitlements.EntChannelOps;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementProfileAdapter;
import com.galtezo.util.db.DBUtil;
import com.galtezo.util.logging.DebugLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC adapter over the ent_channel_ops table. Each public operation comes in two forms. One takes
 * a caller's connection and a commit flag. The other borrows a pool connection, runs the first
 * form with commit false, then commits or rolls back itself and always returns the connection.
 * Error codes: 1 not initialized, 2 connection or SQL failure, 42 bad input or any other failure.
 */
public class EntitlementProfileAdapterImpl implements EntitlementProfileAdapter {

    private String poolId = null;

    private boolean initialized = false;

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    // Cache variables ...
    private boolean _entChannelOpsCacheOn;

    /**
     * Translate a transaction id and operation type to a specific channel id
     *
     * @param memberId  - Member ID
     * @param trnId     - Transaction ID
     * @param opType    - operation type
     * @return the channel information for the tranasaction.
     * @throws com.galtezo.efs.adapters.entitlements.exception.EntitlementException Entitlement exception.
     */
    @Override
    public EntChannelOps getChannelIdForTrn(String memberId, String trnId, String opType) throws EntitlementException {
        final String method = "EntitlementProfileAdapter.getChannelIdForTrn: ";
        EntChannelOps entChannelOps = null;

        Connection con = null;

        // Get a DB connection from the connection pool
        try {
            // The connection is obtained outside the main try, so a failure here throws without a
            // rollback or a return of a null connection.
            con = DBUtil.getConnection(poolId, false, 2);
        }
        catch (Exception e) {
            // "Could not get a DB connection"
            throw new EntitlementException(method + " Could not get a DB connection.", 2);
        }

        try {
            // commit is false so that this method owns the single commit. An EntitlementException
            // from the inner call is rethrown unchanged. Anything else, including a failed commit,
            // becomes code 2.
            entChannelOps = getChannelIdForTrn(memberId, trnId, opType, con, false);

            // commit
            DBUtil.commit(con);
        }
        catch (EntitlementException ee) {
            // rollback
            DBUtil.rollback(con);
            throw ee;
        }
        catch (Exception e) {
            // rollback
            DBUtil.rollback(con);
            throw new EntitlementException("Error in committing transaction.", 2);
        }
        finally {
            // The connection goes back to the pool on every path, including after a rollback.
            DBUtil.returnConnection(poolId, con);
        }

        return entChannelOps;
    }


    /**
     * Update Channel information for a batch id.
     *
     * @param entChannelOps - ChannelOperations object with Batch id and new Channel ID
     * @return number of rows updated
     * @throws EntitlementException exception
     */
    @Override
    public int updatechannelInfoForBatch(EntChannelOps entChannelOps) throws EntitlementException {
        final String method = "EntitlementProfileAdapter.getChannelIdForTrn: ";
        int result = 0;
        Connection con = null;

        // Get a DB connection from the connection pool
        try {
            con = DBUtil.getConnection(poolId, false, 2);
        }
        catch (Exception e) {
            // "Could not get a DB connection"
            throw new EntitlementException(method + " Could not get a DB connection.", 2);
        }

        try {

            result = updatechannelInfoForBatch(entChannelOps, con, false);

            // commit
            DBUtil.commit(con);
        }
        catch (EntitlementException ee) {
            // rollback
            DBUtil.rollback(con);
            throw ee;
        }
        catch (Exception e) {
            // rollback
            DBUtil.rollback(con);
            throw new EntitlementException("Error in committing transaction.", 2);
        }
        finally {
            DBUtil.returnConnection(poolId, con);
        }

        return result;
    }

    /**
     * Delete the channel information of each of the given transactions.
     * Call with a DB connection.  Commit if the commit parameter is true.
     *
     * @param entChannelOpsList - Channel Operations to delete
     * @param con               - Database connection
     * @param commit            - commit the deletes
     * @throws EntitlementException
     */
    @Override
    public void deleteChannelInfoForTrns(List<EntChannelOps> entChannelOpsList, Connection con, boolean commit) throws EntitlementException {
        final String method = "EntitlementProfileAdapter.updateChannelInfoForTrn: ";

        // Like the other connection-taking methods, this refuses to run until initialized is true,
        // with code 1.
        if (!initialized) {
            // "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized."
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }

        // An empty list is rejected with code 42 rather than treated as nothing to delete.
        if (entChannelOpsList == null || entChannelOpsList.isEmpty()) {
            throw new EntitlementException(method + "Transaction IDs null.", 42);
        }

        PreparedStatement stmt = null;

        try {
            // The commit flag is passed to each per-row delete. When it is true, rows deleted
            // before a failing one may already be committed, and the rollback below undoes only
            // uncommitted work.
            for (EntChannelOps entChannelOps : entChannelOpsList) {
                deleteChannelInfoForTrn(entChannelOps, con, commit);
            }
        }
        catch (EntitlementException e) {
            // rollback
            if (commit) {
                DBUtil.rollback(con);
            }
            // The exception is logged at debug level only and then rethrown unchanged.
            logger.debug(method, e);
            throw e;
        }
        catch (Exception e) {
            // rollback
            if (commit) {
                DBUtil.rollback(con);
            }
            logger.debug(method, e);
            throw new EntitlementException(e, method, 42);
        }
        finally {
            DBUtil.closeStatement(stmt);
        }
    }


    /**
     * Update entitlements information for a transaction id and operation id.
     * Use the default DB connection and commit on success.
     *
     * @param entChannelOps - Channel Operations
     * @return number of rows updated
     * @throws EntitlementException
     */
    @Override
    public int updateChannelInfoForTrn(EntChannelOps entChannelOps, String oldTrnId) throws EntitlementException {
        final String method = "EntitlementProfileAdapter.updateChannelInfoForTrn: ";
        Connection con = null;

        // Get a DB connection from the connection pool
        try {
            con = DBUtil.getConnection(poolId, false, 2);
        }
        catch (Exception e) {
            // "Could not get a DB connection"
            throw new EntitlementException(method + " Could not get a DB connection.", 2);
        }

        try {
            int result = updateChannelInfoForTrn(entChannelOps, oldTrnId, con, false);

            // commit
            DBUtil.commit(con);
            return result;
        }
        catch (EntitlementException ee) {
            // rollback
            DBUtil.rollback(con);
            throw ee;
        }
        catch (Exception e) {
            // rollback
            DBUtil.rollback(con);
            throw new EntitlementException("Error in committing transaction.", 2);
        }
        finally {
            DBUtil.returnConnection(poolId, con);
        }
    }

    /**
     * Update entitlements information for a transaction id and operation id.
     * Call with a DB connection.  Commit if the commit parameter is true.
     *
     * @param entChannelOps - Channel Operations
     * @param con           - Database connection
     * @param commit        - commit the updates
     * @return number of rows updated
     * @throws EntitlementException
     */
    @Override
    public int updateChannelInfoForTrn(EntChannelOps entChannelOps, String oldTrnId, Connection con, boolean commit)
            throws EntitlementException {
        final String method = "EntitlementProfileAdapter.updateChannelInfoForTrn: ";

        if (!initialized) {
            // "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized."
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }

        // entChannelOps must be non-null. Member id, transaction id, op type and modified channel
        // id are all required before any SQL runs.
        if (entChannelOps.getMemberId() == null) {
            // "Member ID null"
            throw new EntitlementException(method + "Member ID null.", 42);
        }

        if (entChannelOps.getTrnId() == null || entChannelOps.getOpType() == null) {
            // "Transaction Id or opType cannot be null."
            throw new EntitlementException(method + "Transaction Id or opType cannot be null.", 42);
        }

        if (entChannelOps.getChannelIDMod() == null) {
            // "Channel ID null."
            throw new EntitlementException(method + "Channel ID null.", 42);
        }

        PreparedStatement stmt = null;
        int result = 0;

        try {
            String trnId = entChannelOps.getTrnId();
            String opType = entChannelOps.getOpType();
            String channelId = entChannelOps.getChannelIDMod();
            String memberId = entChannelOps.getMemberId();
            int groupId = entChannelOps.getChannelGroupIdMod();
            // A null oldTrnId means the row is matched by its current id and updated in place. For
            // example, oldTrnId null with trnId "T1" gives WHERE trn_id='T1' and leaves trn_id as
            // "T1".
            if (oldTrnId == null) {
                oldTrnId = trnId;
            }

            StringBuffer sqlBuf = new StringBuffer(
                    "UPDATE ent_channel_ops SET member_id=?, trn_id=?, channel_id_mod=?, channel_group_id_mod=?, last_update=");
            // last_update takes whatever addDBTimestamp appends rather than a bound value, so only
            // six placeholders need arguments.
            String sql = addDBTimestamp(sqlBuf).append(" WHERE trn_id=? AND op_type=?").toString();
            sqlBuf = null;

            DebugLog.log(Level.FINER, sql);
            stmt = con.prepareStatement(sql);
            // The order must match the placeholders: member_id, trn_id, channel_id_mod,
            // channel_group_id_mod, then WHERE oldTrnId and opType. trn_id is set to the new id
            // while the match uses the old one, so this re-keys the row; op_type itself is never
            // changed.
            Object[] args = {memberId.toString(), trnId.toString(), channelId.toString(), Integer.valueOf(groupId), oldTrnId.toString(), opType.toString()};
            setArgs(stmt, args);

            result = DBUtil.executeUpdate(stmt, sql);

            if (commit) {
                DBUtil.commit(con);
            }

            // The cache is written only after executeUpdate and any commit succeed, so a failed
            // update leaves the cache as it was. The entry is keyed by the new trnId.
            if (_entChannelOpsCacheOn) {
                entChannelOpsCache.put(trnId, entChannelOps);
            }
        }
        catch (SQLException e) {
            if (commit) {
                DBUtil.rollback(con);
            }
            // log all exceptions at debug level

            if (logger.isDebugEnabled()) {
                // Each SQLException in the getNextException chain is logged, since a batch or
                // driver error can carry several. The walk runs only when debug logging is on.
                SQLException e1 = e;
                while (e1 != null) {
                    logger.debug(method, e1);
                    e1 = e1.getNextException();
                }
            }

            // SQL failures map to code 2. Any other failure, such as a NullPointerException or
            // NumberFormatException, maps to code 42 below.
            throw new EntitlementException(e, method, 2);
        }
        catch (Exception e) {
            if (commit) {
                DBUtil.rollback(con);
            }
            logger.debug(method, e);
            throw new EntitlementException(e, method, 42);
        }
        finally {
            DBUtil.closeStatement(stmt);
        }
        // This is reached only on success, since every catch above rethrows.
        logger.debug(method + result + " rows updated.");
        return result;
    }

    /**
     * Move all channel operations from one channel group to another.
     * Call with a DB connection, or null to use one from the pool.  Commit if the commit parameter is true.
     *
     * @param oldGroupId - Old channel group ID
     * @param newGroupId - New channel group ID
     * @param con        - Database connection
     * @param commit     - commit the updates
     * @return number of rows updated
     * @throws EntitlementException
     */
    @Override
    public int updateChannelInfoForTrn(String oldGroupId, String newGroupId, Connection con, boolean commit)
            throws EntitlementException {
        final String method = "EntitlementProfileAdapter.updateChannelInfoForTrn: ";
        boolean newConn = false;

        if (!initialized) {
            // "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized."
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }

        if (oldGroupId == null || newGroupId == null) {
            // "Channel ID null."
            throw new EntitlementException(method + "Channel ID null.", 42);
        }

        PreparedStatement stmt = null;

        // A null connection is borrowed from the pool, and newConn records that this method owns
        // it. Only a borrowed connection is returned in finally; a caller's connection stays open.
        if (con == null) {
            // Get a DB connection from the connection pool
            try {
                con = DBUtil.getConnection(poolId, false, 2);
                newConn = true;
            }
            catch (Exception e) {
                // "Could not get a DB connection"
                throw new EntitlementException(method + " Could not get a DB connection.", 2);
            }
        }
        int result = 0;
        try {
            StringBuffer sqlBuf = new StringBuffer("UPDATE ent_channel_ops SET channel_group_id_mod=?, last_update=");
            String sql = addDBTimestamp(sqlBuf).append(" where channel_group_id_mod=?").toString();
            sqlBuf = null;

            DebugLog.log(Level.FINER, sql);
            stmt = con.prepareStatement(sql);
            // Group ids arrive as strings and are parsed to int. For example, "12" binds as 12. A
            // non-numeric id throws NumberFormatException, which the generic catch reports as code
            // 42. The new id comes first because the SET placeholder precedes the WHERE one.
            Object[] args = {Integer.parseInt(newGroupId), Integer.parseInt(oldGroupId)};
            setArgs(stmt, args);

            result = DBUtil.executeUpdate(stmt, sql);

            // The cache is refreshed only when rows actually moved. It reads back on the same
            // connection, so it sees the update before any commit. It also reloads rows that were
            // already in the new group, and they are re-put under their transaction ids.
            if (_entChannelOpsCacheOn && result > 0) {
                List<EntChannelOps> listEntChannelOps = getEntChannelOpsByChannelId(con, newGroupId);
                for (EntChannelOps ent : listEntChannelOps) {
                    entChannelOpsCache.put(ent.getTrnId(), ent);
                }
            }

            // The commit comes after the cache refresh, so a failed read-back lands in a catch
            // and, when commit is true, rolls the group move back.
            if (commit) {
                DBUtil.commit(con);
            }

        }
        catch (SQLException e) {
            if (commit) {
                DBUtil.rollback(con);
            }
            // log all exceptions at debug level

            if (logger.isDebugEnabled()) {
                SQLException e1 = e;
                while (e1 != null) {
                    logger.debug(method, e1);
                    e1 = e1.getNextException();
                }
            }

            throw new EntitlementException(e, method, 2);
        }
        catch (Exception e) {
            if (commit) {
                DBUtil.rollback(con);
            }
            logger.debug(method, e);
            throw new EntitlementException(e, method, 42);
        }
        finally {
            DBUtil.closeStatement(stmt);
            if (newConn) {
                DBUtil.returnConnection(poolId, con);
            }
        }
        logger.debug(method + result + " rows updated.");
        return result;
    }
    
    public List<EntChannelOps> getEntChannelOpsByChannelId(Connection con, String channelGroupIdMod)
            throws EntitlementException {
        final String method = "EntitlementProfileAdapter.getEntChannelOpsByChannelId: ";
        boolean newConn = false;

        if (!initialized) {
            // "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized."
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }

        if (channelGroupIdMod == null) {
            // "Channel ID null."
            throw new EntitlementException(method + "Channel ID is null.", 42);
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;
        EntChannelOps entChannelOps = null;
        List<EntChannelOps> listEntChannelOps = new ArrayList<EntChannelOps>();

        try {
            // Because this borrow sits inside the outer try, its EntitlementException falls
            // through to the generic catch below and is rethrown wrapped with code 42, not code 2.
            if (con == null) {
                // Get a DB connection from the connection pool
                try {
                    con = DBUtil.getConnection(poolId, false, 2);
                    newConn = true;
                }
                catch (Exception e) {
                    // "Could not get a DB connection"
                    throw new EntitlementException(method + " Could not get a DB connection.",
                            2);
                }
            }

            stmt = con
                    .prepareStatement("SELECT member_id, trn_id, op_type, channel_id_init, channel_id_mod, batch_id, last_update, channel_group_id_init, channel_group_id_mod FROM ent_channel_ops WHERE channel_group_id_mod=?");

            // A non-numeric channelGroupIdMod fails here with NumberFormatException and is
            // reported as code 42.
            Object[] args = {Integer.parseInt(channelGroupIdMod)};
            setArgs(stmt, args);

            rs = DBUtil
                    .executeQuery(
                            stmt,
                            "SELECT member_id, trn_id, op_type, channel_id_init, channel_id_mod, batch_id, last_update, channel_group_id_init, channel_group_id_mod FROM ent_channel_ops WHERE channel_group_id_mod=?");

            while (rs.next()) {
                entChannelOps = new EntChannelOps();
                entChannelOps.setMemberId(rs.getString("member_id"));
                entChannelOps.setTrnId(rs.getString("trn_id"));
                entChannelOps.setOpType(rs.getString("op_type"));
                entChannelOps.setChannelIDInit(rs.getString("channel_id_init"));
                entChannelOps.setChannelIDMod(rs.getString("channel_id_mod"));
                entChannelOps.setLastUpdate(rs.getTimestamp("last_update"));
                entChannelOps.setBatchId(rs.getString("batch_id"));
                // getInt returns 0 when the column is SQL NULL, so a missing group id reads as
                // group 0.
                entChannelOps.setChannelGroupIdInit(rs.getInt("channel_group_id_init"));
                entChannelOps.setChannelGroupIdMod(rs.getInt("channel_group_id_mod"));
                listEntChannelOps.add(entChannelOps);
            }
        }
        catch (SQLException e) {
            // log all exceptions at debug level
            if (logger.isDebugEnabled()) {
                SQLException e1 = e;
                while (e1 != null) {
                    logger.debug(method, e1);
                    e1 = e1.getNextException();
                }
            }

            throw new EntitlementException(e, method, 2);
        }
        catch (Exception e) {
            logger.debug(method, e);
            throw new EntitlementException(e, method, 42);
        }
        finally {
            // The result set and statement are closed on every path. The connection is returned
            // only if this method borrowed it.
            DBUtil.closeAll(stmt, rs);
            if (newConn) {
                DBUtil.returnConnection(poolId, con);
            }
        }

        // This is an empty list, never null, when no row is in the group.
        return listEntChannelOps;
    }


    /**
     * Update Channel information for a batch id.
     *
     * @param entChannelOps - ChannelOperations object with Batch id and new Channel ID
     * @param con           - Database connection
     * @param commit        - commit the updates
     * @return number of rows updated
     * @throws EntitlementException - Thrown if an error occurs in this method.
     */
    @Override
    public int updatechannelInfoForBatch(EntChannelOps entChannelOps, Connection con, boolean commit)
            throws EntitlementException {
        final String method = "EntitlementProfileAdapter.updatechannelInfoForBatch: ";

        if (!initialized) {
            // "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized."
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }

        // Batch id, op type and modified channel id are required. The update matches every row
        // with this batch id and op type, so the count may be zero or many.
        if (entChannelOps.getBatchId() == null) {
            // "Batch ID null."
            throw new EntitlementException(method + "Batch ID null.", 42);
        }

        if (entChannelOps.getOpType() == null) {
            // "Transaction Id or opType cannot be null."
            throw new EntitlementException(method + "Transaction Id or opType cannot be null.", 42);
        }

        if (entChannelOps.getChannelIDMod() == null) {
            // "Channel ID null."
            throw new EntitlementException(method + "Channel ID null.", 42);
        }

        PreparedStatement stmt = null;
        int result = 0;

        try {
            String batchId = entChannelOps.getBatchId();
            String channelId = entChannelOps.getChannelIDMod();
            String opType = entChannelOps.getOpType();
            int groupId = entChannelOps.getChannelGroupIdMod();

            StringBuffer sqlBuf = new StringBuffer(
                    "UPDATE ent_channel_ops SET channel_id_mod=?, channel_group_id_mod=?, last_update=");
            String sql = addDBTimestamp(sqlBuf).append("  WHERE batch_id=? AND op_type=?").toString();
            sqlBuf = null;

            DebugLog.log(Level.FINER, sql);
            stmt = con.prepareStatement(sql);
            // The order must match the placeholders: channel_id_mod, channel_group_id_mod, then
            // WHERE batch_id and op_type.
            Object[] args = {channelId.toString(), Integer.valueOf(groupId), batchId.toString(), opType.toString()};
            setArgs(stmt, args);

            result = DBUtil.executeUpdate(stmt, sql);

            if (commit) {
                DBUtil.commit(con);
            }
        }
        catch (SQLException e) {
            if (commit) {
                DBUtil.rollback(con);
            }
            // log all exceptions at debug level

            if (logger.isDebugEnabled()) {
                SQLException e1 = e;
                while (e1 != null) {
                    logger.debug(method, e1);
                    e1 = e1.getNextException();
                }
            }

            throw new EntitlementException(e, method, 2);
        }
        catch (Exception e) {
            if (commit) {
                DBUtil.rollback(con);
            }
            logger.debug(method, e);
            throw new EntitlementException(e, method, 42);
        }
        finally {
            DBUtil.closeStatement(stmt);
        }
        logger.debug(method + result + " rows updated.");
        return result;
    }

    /**
     * Add entitlements information for a transaction id and operation id.
     * Use the default DB connection and commit on success.
     *
     * @param entChannelOps - Channel Operations
     * @throws com.galtezo.efs.adapters.entitlements.exception.EntitlementException
     *          Entitlement exception.
     */
    @Override
    public void addChannelInfoForTrn(EntChannelOps entChannelOps) throws EntitlementException {
        final String method = "EntitlementProfileAdapter.addChannelInfoForTrn: ";

        // Initialization is checked before borrowing, so an uninitialized adapter never takes a
        // pool connection.
        if (!initialized) {
            // "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized."
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }

        Connection con = null;

        // Get a DB connection from the connection pool
        try {
            con = DBUtil.getConnection(poolId, false, 2);
        }
        catch (Exception e) {
            // "Could not get a DB connection"
            throw new EntitlementException(method + " Could not get a DB connection.", 2);
        }

        try {
            addChannelInfoForTrn(entChannelOps, con, false);

            // commit
            DBUtil.commit(con);
        }
        catch (EntitlementException ee) {
            // rollback
            DBUtil.rollback(con);
            throw ee;
        }
        catch (Exception e) {
            // rollback
            DBUtil.rollback(con);
            throw new EntitlementException("Error in committing transaction.", 2);
        }
        finally {
            DBUtil.returnConnection(poolId, con);
        }
    }


    /**
     * Add entitlements information for a transaction id and operation id.
     * Call with a DB connection.  Commit if the commit parameter is true.
     *
     * @param entChannelOps - Channel Operations
     * @param con           - Database connection
     * @param commit        - commit the updates
     * @throws EntitlementException
     */
    @Override
    public void addChannelInfoForTrn(EntChannelOps entChannelOps, Connection con, boolean commit)
            throws EntitlementException {
        final String method = "EntitlementProfileAdapter.addChannelInfoForTrn: ";

        if (!initialized) {
            // "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized."
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }

        // insert

        // member_id: String
        if (entChannelOps.getMemberId() == null) {
            // "Member ID null."
            throw new EntitlementException(method + "Member ID null.", 42);
        }

        // trn_id: String
        if (entChannelOps.getTrnId() == null) {
            // "Transaction ID null."
            throw new EntitlementException(method + "Transaction ID null.", 42);
        }

        // op_type: String
        if (entChannelOps.getOpType() == null) {
            // "Operation type null."
            throw new EntitlementException(method + "Operation type null.", 42);
        }

        // channel_id_init: String
        if (entChannelOps.getChannelIDInit() == null) {
            // "Channel ID null."
            throw new EntitlementException(method + "Channel ID null.", 42);
        }

        // Unlike the group-move and lookup methods, this form rejects a null connection instead of
        // borrowing one.
        if (con == null) {
            // "DB connection is null."
            throw new EntitlementException(method + "DB connection is null.", 42);
        }

        PreparedStatement stmt = null;

        try {
            String memberId = entChannelOps.getMemberId();
            String trnId = entChannelOps.getTrnId();
            String opType = entChannelOps.getOpType();
            String channelId = entChannelOps.getChannelIDInit();
            String batchId = entChannelOps.getBatchId();
            // A new row starts with its modified channel and group equal to the initial ones. For
            // example, channel "C1" with group 5 writes C1 into both channel columns and 5 into
            // both group columns.
            int groupId = entChannelOps.getChannelGroupIdInit();

            StringBuffer sqlBuf = new StringBuffer(
                    "INSERT INTO ent_channel_ops (member_id, trn_id, op_type, channel_id_init, channel_id_mod, channel_group_id_init, channel_group_id_mod, batch_id, last_update) VALUES (?,?,?,?,?,?,?,?,");
            addDBTimestamp(sqlBuf).append(')');
            String sql = sqlBuf.toString();
            sqlBuf = null;

            DebugLog.log(Level.FINER, sql);

            stmt = con.prepareStatement(sql);
            // The seven values fill placeholders 1 to 7. batch_id at position 8 is bound
            // separately so that a missing batch id is stored as SQL NULL of type VARCHAR.
            Object[] args = {memberId.toString(), trnId.toString(), opType.toString(), channelId.toString(), channelId.toString(), Integer.valueOf(groupId), Integer.valueOf(groupId)};
            setArgs(stmt, args);
            if (batchId == null) {
                stmt.setNull(8, java.sql.Types.VARCHAR);
            }
            else {
                stmt.setString(8, batchId.toString());
            }

            // The row count is not checked. Any SQL failure, such as a constraint violation,
            // surfaces as code 2.
            DBUtil.executeUpdate(stmt, sql);

            if (commit) {
                DBUtil.commit(con);
            }

            // The cache gets the caller's object under its trnId only after the insert and any
            // commit succeed.
            if (_entChannelOpsCacheOn) {
                entChannelOpsCache.put(trnId, entChannelOps);
            }
        }
        catch (SQLException e) {
            if (commit) {
                DBUtil.rollback(con);
            }
            // log all exceptions at debug level

            if (logger.isDebugEnabled()) {
                SQLException e1 = e;
                while (e1 != null) {
                    logger.debug(method, e1);
                    e1 = e1.getNextException();
                }
            }

            throw new EntitlementException(e, method, 2);
        }
        catch (Exception e) {
            if (commit) {
                DBUtil.rollback(con);
            }
            logger.debug(method, e);
            throw new EntitlementException(e, method, 42);
        }
        finally {
            DBUtil.closeStatement(stmt);
            stmt = null;
        }
    }

}
