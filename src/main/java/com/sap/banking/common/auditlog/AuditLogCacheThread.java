package com.sap.banking.common.auditlog;

import com.galtezo.util.logging.AuditLogRecord;
import com.sap.banking.common.cache.exceptions.CacheServiceException;
import com.sap.banking.common.cache.interfaces.ICacheService;
import com.sap.banking.common.constants.CacheConstants;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a worker thread for adding the audit log record in the cache as light weight audit log.
 * This thread picks up work as and when received without any throttle.
 */
public class AuditLogCacheThread extends Thread {

    /*
     * The cacheService contains the instance of ICacheService through which LightWeight Audit Log Records
     * are to be added to cache.
     *
     * The cacheQueue gets set with a LinkedBlockingQueue of the Audit Log Records
     * upon construction
     *
     * The shuttingDown is a flag  to represent the state of the thread, -1
     * implies not running, 0 means actively running and 1 means shutdown
     * process is underway
     *
     */
    private ICacheService cacheService = null;
    private LinkedBlockingQueue<AuditLogRecord>  cacheQueue = null;
    /**
     * Volatile so the value set by shutDown is seen by the worker, and the -1 set by run is seen
     * by shutDown. Only 0 keeps the worker loop running.
     */
    private volatile short shuttingDown = 0;
    private static String cacheId = CacheConstants.AUDIT_LOG;
    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    /*
     * This is a constructor that takes two parameters
     *
     * cacheServiceRef is the cache service the records are written to
     *
     * queue is a reference to the LinkedBlocking queue that is
     * constructed by the caller and filled with the records to write
     */
    public AuditLogCacheThread(ICacheService cacheServiceRef, LinkedBlockingQueue<AuditLogRecord> queue) {
        cacheService= cacheServiceRef;
        cacheQueue = queue;
    }

    /**
     * This run method works continuously until the shuttingDown attribute is set by the shutDown method
     * any exception thrown by this thread for each work is eaten - example (InterruptException)
     *
     * Each AuditLogRecord removed from the BlockingQueue is written to the Cache.
     * On exiting, the last taken record is written once more and the thread marks itself as not running.
     */
    @Override
    public void run() {
        AuditLogRecord auditLogRecord = null;
        try {
            // The flag is checked again only after each take returns or throws. The interrupt from
            // shutDown wakes a blocked take, and the loop then sees 1 and ends.
            while (shuttingDown == 0) {
                try {
                    auditLogRecord = (AuditLogRecord) cacheQueue.take();
                    writeRecord(auditLogRecord);
                } catch (Throwable t) {
                    logger.debug("Unable to add the audit log record in the cache.");
                }
            }
        } finally {
            try {
                // Holds the last record taken by the loop, or null if none was taken. writeRecord
                // skips null.
                writeRecord(auditLogRecord);
            } catch (Exception e) {
                logger.debug("Unable to add the audit log record in the cache.");
            }
            // Set last, so shutDown returns only after this final write attempt has finished.
            shuttingDown = -1;
        }
    }

    /**
     * This method is used to indicate to the worker thread that it is time to shut down
     * this method will block on the thread to finish
     */
    public void shutDown() {
        shuttingDown = 1;
        interrupt();
        // Polls every 50 ms until run sets -1. Only run sets -1, so call this only on a started
        // thread, or the loop never ends.
        while (shuttingDown != -1) {
            try {
                Thread.sleep(50);
            } catch (Exception e) {
                // eat any exception that occurs
            }
        }
    }

    public void writeRecord(AuditLogRecord auditLogRecord) {

        String key = null;
        try {
            // Records are skipped when the cache is disabled, the record is null, or it has no
            // transaction ID.
            if (cacheService.isEnabled(cacheId) && auditLogRecord != null && (auditLogRecord.getTranID() != null)) {
                // For example, tran ID "123" and tran type 4 give the key "123|4". A later record
                // with the same ID and type replaces the earlier entry.
                key = auditLogRecord.getTranID()+"|"+auditLogRecord.getTranType();
                cacheService.put(cacheId, key, auditLogRecord);
            }

        } catch (CacheServiceException ce) {
            logger.error("Unable to add the audit log record in the cache.");

        } catch (Exception e) {
            logger.error("Unable to add the audit log record in the cache.");
        }
    }
}
