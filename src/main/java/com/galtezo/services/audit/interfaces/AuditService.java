/*
 * Both reads take the calling SecureUser and return ReportLogRecords; one filters by user, agent
 * and start and end times, the other by a single tracking id.
 */
package com.galtezo.services.audit.interfaces;

import com.galtezo.beans.DateTime;
import com.galtezo.beans.SecureUser;
import com.galtezo.beans.bcreport.ReportLogRecords;

/**
 * Reads the audit history: the entries of a user in a time range, and those of one tracking ID.
 */
public interface AuditService {

    ReportLogRecords getAuditEntries(SecureUser sUser, String userID, String agentID, String agentType,
            DateTime start, DateTime end);

    ReportLogRecords getAuditHistoryByTrackingId(SecureUser sUser, String tranId);
}
