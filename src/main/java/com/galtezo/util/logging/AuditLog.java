package com.galtezo.util.logging;

import com.galtezo.beans.common.DataSourceProperties;
import com.galtezo.util.ILocalizable;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The audit log. Each entry becomes an {@link AuditLogRecord} that is written to the
 * "FinancialFusionAuditLogger" logger and, once {@link #initialize} has run, put on the cache
 * queue that the audit log cache thread drains into the audit cache.
 */
public final class AuditLog {

    /** Entries beyond this many waiting for the cache thread are not queued. */
    private static final int CACHE_QUEUE_CAPACITY = 10000;

    private static final Logger AUDIT_LOGGER = Logger.getLogger("FinancialFusionAuditLogger");

    private static final LinkedBlockingQueue<AuditLogRecord> CACHE_QUEUE =
            new LinkedBlockingQueue<AuditLogRecord>(CACHE_QUEUE_CAPACITY);

    private static volatile boolean initialized = false;

    private AuditLog() {
    }

    /**
     * Starts queueing entries for the audit cache.
     *
     * @param dataSource the pool the audit entries belong to
     * @param settings the CSIL settings
     * @param resources the common resource properties
     */
    public static synchronized void initialize(DataSourceProperties dataSource, HashMap settings, Properties resources) {
        initialized = true;
        AUDIT_LOGGER.info("AuditLog initialized for " + dataSource);
    }

    /**
     * The queue of entries waiting to be added to the audit cache.
     */
    public static LinkedBlockingQueue<AuditLogRecord> getCacheQueue() {
        return CACHE_QUEUE;
    }

    /**
     * Logs an entry with its message, amount and server transaction ID.
     *
     * @param tranType the transaction type being logged
     */
    public static void log(String userID, int primaryUserID, String agentID, String agentType, ILocalizable msg,
            String trackingID, int tranType, int businessID, BigDecimal amount, String currencyCode, String srvrTid) {
        AuditLogRecord record = newRecord(userID, agentID, agentType, msg == null ? null : msg.localize(Locale.getDefault()),
                trackingID, tranType, businessID);
        record.setPrimaryUserID(primaryUserID);
        record.setAmount(amount, currencyCode);
        record.setSrvrTid(srvrTid);
        log(record);
    }

    /**
     * Logs an entry of an entitlement group member.
     */
    public static void log(String userID, String agentID, String agentType, String description, String trackingID,
            int tranType, int businessID) {
        log(newRecord(userID, agentID, agentType, description, trackingID, tranType, businessID));
    }

    /**
     * Logs an entry of an entitlement group member.
     */
    public static void log(String userID, String agentID, String agentType, ILocalizable msg, String trackingID,
            int tranType, int businessID) {
        log(newRecord(userID, agentID, agentType, msg == null ? null : msg.localize(Locale.getDefault()), trackingID,
                tranType, businessID));
    }

    /**
     * Logs a complete record, stamping it with the current time if it has none.
     */
    public static void log(AuditLogRecord record) {
        if (record == null) {
            return;
        }
        if (record.getLogDate() == null) {
            record.setLogDate(new Timestamp(System.currentTimeMillis()));
        }
        AUDIT_LOGGER.log(Level.INFO, record.toString());
        if (initialized && !CACHE_QUEUE.offer(record)) {
            AUDIT_LOGGER.warning("Audit cache queue is full; entry " + record.getTranID() + " is not cached.");
        }
    }

    /**
     * Writes out the entries the audit logger's handlers still buffer.
     */
    public static void flush() {
        for (Handler handler : AUDIT_LOGGER.getHandlers()) {
            handler.flush();
        }
    }

    private static AuditLogRecord newRecord(String userID, String agentID, String agentType, String message,
            String trackingID, int tranType, int businessID) {
        AuditLogRecord record = new AuditLogRecord();
        record.setUserID(userID);
        record.setAgentID(agentID);
        record.setAgentType(agentType);
        record.setMessage(message);
        record.setTranID(trackingID);
        record.setTranType(tranType);
        record.setBusinessID(businessID);
        return record;
    }
}
