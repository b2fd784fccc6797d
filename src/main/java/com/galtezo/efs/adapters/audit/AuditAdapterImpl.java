/*
 * Builds SQL against audit_log from the given filters and runs every query through read, which
 * maps each row to an AuditLogRecord. Both cleanups go through delete, which adds the optional ID
 * and business filters to a fixed age bound. poolName comes from the base class's injected
 * handler. Read failures leave read as IllegalStateException; only the month-based query turns
 * them into CSILException, while delete raises CSILException itself.
 */
package com.galtezo.efs.adapters.audit;

import com.galtezo.beans.DateTime;
import com.galtezo.beans.SecureUser;
import com.galtezo.beans.bcreport.ReportLogRecords;
import com.galtezo.csil.CSILException;
import com.galtezo.efs.adapters.AbstractDataSourceHandllerAdapterImpl;
import com.galtezo.efs.adapters.audit.annotations.AuditAdapterComponent;
import com.galtezo.efs.adapters.audit.interfaces.AuditAdapter;
import com.galtezo.util.db.DBUtil;
import com.galtezo.util.logging.AuditLogRecord;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and cleans up the audit_log table that {@link com.galtezo.util.logging.AuditLog} fills.
 * Entries of bank employees are those an agent made (agent_id set); entries of customers are
 * those with a user (user_id not empty).
 */
@AuditAdapterComponent("auditAdapterImpl")
public class AuditAdapterImpl extends AbstractDataSourceHandllerAdapterImpl implements AuditAdapter {

    private static final Logger logger = LoggerFactory.getLogger(AuditAdapterImpl.class);

    /**
     * All three queries share this column list, and read takes the values by these column names.
     */
    private static final String SQL_SELECT = "SELECT user_id, primary_user_id, agent_id, agent_type, tran_id, tran_type, "
            + "business_id, channel, message, amount, currency_code, srvr_tid, log_date FROM audit_log";

    /**
     * audit_log_id breaks ties between entries with the same log_date, so the order stays stable
     * from run to run.
     */
    private static final String SQL_ORDER = " ORDER BY log_date, audit_log_id";

    private static final String SQL_DELETE_BANK = "DELETE FROM audit_log WHERE log_date < ? AND agent_id IS NOT NULL";

    /**
     * <> '' also leaves out rows whose user_id is NULL, since a comparison with NULL is not true.
     */
    private static final String SQL_DELETE_CUSTOMER = "DELETE FROM audit_log WHERE log_date < ? AND user_id <> ''";

    /**
     * Days are a fixed 24 hours: 30 days give 2,592,000,000 ms.
     */
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    /**
     * The entries of the user, agent and agent type (each only where given) logged from start to
     * end (each bound only where given), oldest first.
     */
    @Override
    public ReportLogRecords getAuditEntries(SecureUser sUser, String userID, String agentID, String agentType,
            DateTime start, DateTime end) {
        // 1 = 1 lets each optional filter start with AND. For example, userID "u1" with only a
        // start gives "... WHERE 1 = 1 AND user_id = ? AND log_date >= ?" with args [u1, start].
        StringBuilder sql = new StringBuilder(SQL_SELECT).append(" WHERE 1 = 1");
        List<Object> args = new ArrayList<Object>();
        // A null or an empty string both mean no filter on that column.
        if (userID != null && userID.length() > 0) {
            sql.append(" AND user_id = ?");
            args.add(userID);
        }
        if (agentID != null && agentID.length() > 0) {
            sql.append(" AND agent_id = ?");
            args.add(agentID);
        }
        if (agentType != null && agentType.length() > 0) {
            sql.append(" AND agent_type = ?");
            args.add(agentType);
        }
        // Both bounds are inclusive; each DateTime becomes a Timestamp from its epoch
        // milliseconds.
        if (start != null) {
            sql.append(" AND log_date >= ?");
            args.add(new Timestamp(start.getTimeInMillis()));
        }
        if (end != null) {
            sql.append(" AND log_date <= ?");
            args.add(new Timestamp(end.getTimeInMillis()));
        }
        // args is filled in the same order as the placeholders are appended, which read relies on
        // when it binds by position.
        return read(sql.append(SQL_ORDER).toString(), args);
    }

    /**
     * The entries carrying the tracking ID, oldest first.
     */
    @Override
    public ReportLogRecords getAuditHistoryByTrackingId(SecureUser sUser, String tranId) {
        List<Object> args = new ArrayList<Object>();
        args.add(tranId);
        return read(SQL_SELECT + " WHERE tran_id = ?" + SQL_ORDER, args);
    }

    /**
     * The entries logged in the last noOfMonths months, oldest first.
     */
    @Override
    public List<AuditLogRecord> getAuditEntries(SecureUser sUser, int noOfMonths) throws CSILException {
        Calendar since = Calendar.getInstance();
        // This counts calendar months, not fixed days: noOfMonths 3 goes back three calendar
        // months from now, and 0 selects only entries from now on.
        since.add(Calendar.MONTH, -noOfMonths);
        List<Object> args = new ArrayList<Object>();
        args.add(new Timestamp(since.getTimeInMillis()));
        try {
            return read(SQL_SELECT + " WHERE log_date >= ?" + SQL_ORDER, args);
        } catch (IllegalStateException e) {
            throw new CSILException("AuditAdapterImpl.getAuditEntries", 1, e.getCause());
        }
    }

    @Override
    public void cleanupBankAuditLog(int ageInDays, List<?> employeeIds) throws CSILException {
        delete("AuditAdapterImpl.cleanupBankAuditLog", SQL_DELETE_BANK, "agent_id", ageInDays, employeeIds, -1);
    }

    @Override
    public void cleanupCustomerAuditLog(int ageInDays, List<?> directoryIds, int businessId) throws CSILException {
        delete("AuditAdapterImpl.cleanupCustomerAuditLog", SQL_DELETE_CUSTOMER, "user_id", ageInDays, directoryIds,
                businessId);
    }

    /**
     * Deletes the entries older than ageInDays days that the base statement selects, those of the
     * given IDs in idColumn only when a list is given, and those of the business only when it is
     * not -1.
     */
    private void delete(String method, String baseSql, String idColumn, int ageInDays, List<?> ids, int businessId)
            throws CSILException {
        StringBuilder sql = new StringBuilder(baseSql);
        // A null list means all IDs. An empty list binds an empty array, and = ANY of an empty
        // array matches no row, so nothing is deleted.
        if (ids != null) {
            sql.append(" AND ").append(idColumn).append(" = ANY (?)");
        }
        if (businessId != -1) {
            sql.append(" AND business_id = ?");
        }
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = DBUtil.getConnection(poolName, true, Connection.TRANSACTION_READ_COMMITTED);
            stmt = DBUtil.prepareStatement(con, sql.toString());
            // idx follows the placeholders in the order they were appended. For example,
            // cleanupCustomerAuditLog(90, [7, 8], 12) binds the cutoff at 1, the array {"7","8"}
            // at 2 and 12 at 3.
            int idx = 1;
            // ageInDays is multiplied as a long, so large ages do not overflow an int. The bound
            // is strict, so entries exactly at the cutoff are kept.
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis() - ageInDays * MILLIS_PER_DAY));
            if (ids != null) {
                String[] idValues = new String[ids.size()];
                for (int i = 0; i < idValues.length; i++) {
                    // String.valueOf turns Integer or other IDs into text, because the bound array
                    // is varchar and the IDs are compared as text.
                    idValues[i] = String.valueOf(ids.get(i));
                }
                Array idArray = con.createArrayOf("varchar", idValues);
                stmt.setArray(idx++, idArray);
            }
            if (businessId != -1) {
                stmt.setInt(idx++, businessId);
            }
            int count = DBUtil.executeUpdate(stmt, sql.toString());
            logger.info("{}: {} audit log entries older than {} days deleted", method, count, ageInDays);
        } catch (Exception e) {
            logger.error(method + " failed", e);
            throw new CSILException(method, 1, e);
        } finally {
            // This runs on success and on failure alike, so the statement is closed and the
            // connection goes back to the pool.
            DBUtil.closeAll(poolName, con, stmt);
        }
    }

    /**
     * Runs the query with the arguments bound in order.
     *
     * @throws IllegalStateException if the database cannot be read
     */
    private ReportLogRecords read(String sql, List<Object> args) {
        ReportLogRecords records = new ReportLogRecords();
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = DBUtil.getUCReadConnectionIfSupported(poolName);
            stmt = DBUtil.prepareStatement(con, sql);
            for (int i = 0; i < args.size(); i++) {
                stmt.setObject(i + 1, args.get(i));
            }
            rs = DBUtil.executeQuery(stmt, sql);
            while (rs.next()) {
                AuditLogRecord record = new AuditLogRecord();
                record.setUserID(rs.getString("user_id"));
                // getInt gives 0 for a NULL primary_user_id, tran_type or business_id, so 0 and
                // NULL cannot be told apart in the record.
                record.setPrimaryUserID(rs.getInt("primary_user_id"));
                record.setAgentID(rs.getString("agent_id"));
                record.setAgentType(rs.getString("agent_type"));
                record.setTranID(rs.getString("tran_id"));
                record.setTranType(rs.getInt("tran_type"));
                record.setBusinessID(rs.getInt("business_id"));
                record.setChannel(rs.getString("channel"));
                record.setMessage(rs.getString("message"));
                record.setAmount(rs.getBigDecimal("amount"), rs.getString("currency_code"));
                record.setSrvrTid(rs.getString("srvr_tid"));
                record.setLogDate(rs.getTimestamp("log_date"));
                records.add(record);
            }
        } catch (Exception e) {
            logger.error("Reading the audit log failed: " + sql, e);
            throw new IllegalStateException("Reading the audit log failed", e);
        } finally {
            DBUtil.closeAll(poolName, con, stmt, rs);
        }
        // Reached only without an exception; an empty result gives an empty ReportLogRecords,
        // never null.
        return records;
    }
}
