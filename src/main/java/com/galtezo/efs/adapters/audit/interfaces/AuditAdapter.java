package com.galtezo.efs.adapters.audit.interfaces;

import com.galtezo.beans.DateTime;
import com.galtezo.beans.SecureUser;
import com.galtezo.beans.bcreport.ReportLogRecords;
import com.galtezo.csil.CSILException;
import com.galtezo.util.logging.AuditLogRecord;

import java.util.List;

/**
 * Reads and cleans up the audit log table.
 */
public interface AuditAdapter {

    /**
     * The audit entries of the user, agent and agent type between start and end.
     */
    ReportLogRecords getAuditEntries(SecureUser sUser, String userID, String agentID, String agentType,
            DateTime start, DateTime end);

    /**
     * The audit entries that carry the given tracking ID, oldest first.
     */
    ReportLogRecords getAuditHistoryByTrackingId(SecureUser sUser, String tranId);

    /**
     * All audit entries of the last noOfMonths months.
     */
    List<AuditLogRecord> getAuditEntries(SecureUser sUser, int noOfMonths) throws CSILException;

    /**
     * Deletes bank employee audit entries older than ageInDays days; a null ID list means all
     * bank employees.
     */
    void cleanupBankAuditLog(int ageInDays, List<?> employeeIds) throws CSILException;

    /**
     * Deletes customer audit entries older than ageInDays days for the given user IDs (null for
     * all customers) and business ID (-1 for any business).
     */
    void cleanupCustomerAuditLog(int ageInDays, List<?> directoryIds, int businessId) throws CSILException;
}
