/*
 * Every log overload builds or takes an AuditLogRecord, stamps its time and publishes it to
 * AUDIT_LOGGER as the parameter of a LogRecord. Once initialized, it also offers the record to
 * CACHE_QUEUE without blocking. initialize attaches a DatabaseHandler, whose publish only counts
 * and queues the record. The handler's own daemon thread takes records in batches of up to
 * BATCH_SIZE and inserts each batch in one transaction. flush waits on the count of unstored
 * records. A re-initialization closes and flushes the old handler before adding the new one, so
 * only one handler stores entries.
 */
package com.galtezo.util.logging;

import com.galtezo.beans.common.DataSourceProperties;
import com.galtezo.util.ILocalizable;
import com.galtezo.util.db.DBUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.slf4j.LoggerFactory;

/**
 * The audit log. Each entry becomes an {@link AuditLogRecord} that is written to the
 * "FinancialFusionAuditLogger" logger and, once {@link #initialize} has run, stored in the
 * audit_log table of the program's database and put on the cache queue that the audit log cache
 * thread drains into the audit cache. A handler of the logger stores the entries: its writer
 * thread takes the entries waiting and inserts them in batches; {@link #flush()} returns once the
 * entries logged so far are stored, and closing the handler stops the writer.
 */
public final class AuditLog {

    /** Entries beyond this many waiting for the cache thread are not queued. */
    private static final int CACHE_QUEUE_CAPACITY = 10000;

    /** At most this many entries are inserted in one batch. */
    private static final int BATCH_SIZE = 100;

    private static final Logger AUDIT_LOGGER = Logger.getLogger("FinancialFusionAuditLogger");

    private static final LinkedBlockingQueue<AuditLogRecord> CACHE_QUEUE =
            new LinkedBlockingQueue<AuditLogRecord>(CACHE_QUEUE_CAPACITY);

    /**
     * Volatile so log calls on other threads see it as soon as initialize sets it. Until then
     * records reach AUDIT_LOGGER but no DatabaseHandler and no cache queue.
     */
    private static volatile boolean initialized = false;

    private AuditLog() {
    }

    /**
     * Starts storing the entries in the database of the given pool and queueing them for the
     * audit cache. A handler of an earlier initialization is closed first.
     *
     * @param dataSource the pool the audit entries are stored in
     * @param settings the CSIL settings
     * @param resources the common resource properties
     */
    public static synchronized void initialize(DataSourceProperties dataSource, HashMap settings, Properties resources) {
        // Only DatabaseHandlers are removed; other handlers on the logger stay. close flushes
        // first, waiting up to FLUSH_TIMEOUT_MILLIS, so the old writer stores what it holds before
        // the new pool takes over.
        for (Handler handler : AUDIT_LOGGER.getHandlers()) {
            if (handler instanceof DatabaseHandler) {
                AUDIT_LOGGER.removeHandler(handler);
                handler.close();
            }
        }
        AUDIT_LOGGER.addHandler(new DatabaseHandler(dataSource.getPoolName()));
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
        // A null message is stored as null; any other message is localized in the JVM's default
        // locale.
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
        // A log date set by the caller is kept; only a missing one becomes the current time.
        if (record.getLogDate() == null) {
            record.setLogDate(new Timestamp(System.currentTimeMillis()));
        }
        // The record rides as parameter 0, which is what DatabaseHandler.publish looks for. The
        // toString text serves any other handlers.
        LogRecord entry = new LogRecord(Level.INFO, record.toString());
        entry.setLoggerName(AUDIT_LOGGER.getName());
        entry.setParameters(new Object[] { record });
        AUDIT_LOGGER.log(entry);
        // offer never blocks. When CACHE_QUEUE_CAPACITY (10000) records are already waiting, this
        // record is stored but not cached, and the warning names its tracking ID. The warning
        // carries no record parameter, so DatabaseHandler ignores it.
        if (initialized && !CACHE_QUEUE.offer(record)) {
            AUDIT_LOGGER.warning("Audit cache queue is full; entry " + record.getTranID() + " is not cached.");
        }
    }

    /**
     * Writes out the entries the audit logger's handlers still buffer: returns once the entries
     * logged so far are stored.
     */
    public static void flush() {
        // A DatabaseHandler's flush can block for up to FLUSH_TIMEOUT_MILLIS.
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

    /**
     * Stores the audit entries of the audit logger in the audit_log table. A writer thread of its
     * own takes the entries waiting and inserts up to {@link #BATCH_SIZE} of them in one batch.
     */
    private static final class DatabaseHandler extends Handler implements Runnable {

        /**
         * Thirteen placeholders in the column order that store binds, from 1 user_id to 13
         * log_date.
         */
        private static final String SQL_INSERT = "INSERT INTO audit_log (user_id, primary_user_id, agent_id, agent_type, "
                + "tran_id, tran_type, business_id, channel, message, amount, currency_code, srvr_tid, log_date) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        /** flush waits at most this long for the writer. */
        private static final long FLUSH_TIMEOUT_MILLIS = 30000;

        /**
         * An SLF4J logger separate from AUDIT_LOGGER, so a failed store is not published back into
         * this handler.
         */
        private static final org.slf4j.Logger logger = LoggerFactory.getLogger(AuditLog.class);

        private final String poolName;
        /**
         * Unbounded, unlike CACHE_QUEUE, so publish never drops an entry for lack of room. The
         * writer thread is its only consumer.
         */
        private final LinkedBlockingQueue<AuditLogRecord> waiting = new LinkedBlockingQueue<AuditLogRecord>();
        /** The entries published and not yet stored (or given up). */
        private final AtomicInteger unstored = new AtomicInteger();
        private final Thread writer;
        /**
         * Volatile so publish and the writer see close at once. After it, publish drops entries
         * and the writer's loop ends.
         */
        private volatile boolean closed = false;

        DatabaseHandler(String poolName) {
            this.poolName = poolName;
            writer = new Thread(this, "AuditLogWriter");
            // A daemon thread, so an open handler does not keep the JVM alive. Entries still
            // waiting at exit are not stored.
            writer.setDaemon(true);
            writer.start();
        }

        @Override
        public void publish(LogRecord entry) {
            Object[] params = entry.getParameters();
            if (closed || !isLoggable(entry) || params == null || params.length == 0
                    || !(params[0] instanceof AuditLogRecord)) {
                return;
            }
            // Counted before queueing, so a flush that starts after publish returns waits for this
            // entry even before the writer has taken it.
            unstored.incrementAndGet();
            waiting.add((AuditLogRecord) params[0]);
        }

        @Override
        public void run() {
            while (!closed) {
                try {
                    List<AuditLogRecord> batch = new ArrayList<AuditLogRecord>();
                    // take blocks until one entry waits, then drainTo adds up to 99 more without
                    // waiting. For example, 250 waiting entries become batches of 100, 100 and 50
                    // if none arrive meanwhile.
                    batch.add(waiting.take());
                    waiting.drainTo(batch, BATCH_SIZE - 1);
                    store(batch);
                } catch (InterruptedException e) {
                    // closed: the loop ends
                }
            }
        }

        private void store(List<AuditLogRecord> batch) {
            Connection con = null;
            PreparedStatement stmt = null;
            try {
                // Auto-commit is off, so the batch is one transaction: all its rows are stored, or
                // on any failure all are rolled back together.
                con = DBUtil.getConnection(poolName, false, Connection.TRANSACTION_READ_COMMITTED);
                stmt = DBUtil.prepareStatement(con, SQL_INSERT);
                for (AuditLogRecord record : batch) {
                    stmt.setString(1, record.getUserID());
                    stmt.setInt(2, record.getPrimaryUserID());
                    stmt.setString(3, record.getAgentID());
                    stmt.setString(4, record.getAgentType());
                    stmt.setString(5, record.getTranID());
                    stmt.setInt(6, record.getTranType());
                    stmt.setInt(7, record.getBusinessID());
                    stmt.setString(8, record.getChannel());
                    stmt.setString(9, record.getMessage());
                    if (record.getAmount() == null) {
                        // A missing amount is bound as SQL NULL of type NUMERIC.
                        stmt.setNull(10, Types.NUMERIC);
                    } else {
                        stmt.setBigDecimal(10, record.getAmount());
                    }
                    stmt.setString(11, record.getCurrencyCode());
                    stmt.setString(12, record.getSrvrTid());
                    stmt.setTimestamp(13, record.getLogDate());
                    stmt.addBatch();
                }
                DBUtil.executeBatch(stmt, SQL_INSERT);
                DBUtil.commit(con);
            } catch (Exception e) {
                // A failed batch is not retried. The finally still counts its entries as done, so
                // flush does not wait for them.
                DBUtil.rollback(con);
                logger.error("Storing " + batch.size() + " audit log entries failed", e);
            } finally {
                DBUtil.closeAll(poolName, con, stmt);
                // Decrements and calls notifyAll under the monitor that flush waits on, so a
                // waiting flush wakes as soon as a batch is settled, stored or not.
                synchronized (this) {
                    unstored.addAndGet(-batch.size());
                    notifyAll();
                }
            }
        }

        /**
         * Waits until the writer has stored every entry published so far. Only the writer stores,
         * so the entries reach the table in the order they were logged.
         */
        @Override
        public void flush() {
            // Returns when the count reaches zero or when FLUSH_TIMEOUT_MILLIS has passed,
            // whichever comes first. wait(50) also rechecks on its own, so a missed notify costs
            // at most 50 ms.
            long deadline = System.currentTimeMillis() + FLUSH_TIMEOUT_MILLIS;
            synchronized (this) {
                while (unstored.get() > 0 && System.currentTimeMillis() < deadline) {
                    try {
                        wait(50);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag for the caller and stops waiting.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }

        @Override
        public void close() {
            // Flushing first lets the writer store what was already published. Then closed stops
            // publish and the loop, and the interrupt wakes a writer blocked in take.
            flush();
            closed = true;
            writer.interrupt();
        }
    }
}
