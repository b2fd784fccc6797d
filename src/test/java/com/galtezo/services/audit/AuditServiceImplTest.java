/*
 * Writes three audit records for a random user through the audit log service and flushes them. It
 * then reads them back through the audit service, once by user ID and time window and once by
 * tracking ID. Two records share the second tracking ID, so the history lookup must return both
 * and nothing of the first. A window that ends before any record was written must come back empty.
 */
package com.galtezo.services.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;

import com.galtezo.beans.DateTime;
import com.galtezo.beans.SecureUser;
import com.galtezo.services.audit.interfaces.AuditService;
import com.galtezo.util.logging.AuditLog;
import com.galtezo.util.logging.AuditLogRecord;
import com.sap.banking.common.auditlog.AuditLogServiceImpl;
import com.sap.banking.initializers.TestServer;

class AuditServiceImplTest {

    @Test
    void returnsTheStoredRecordsOfASearchAndOfATrackingId() throws Exception {
        AuditLogServiceImpl auditLog = TestServer.bean(AuditLogServiceImpl.class);
        AuditService audit = TestServer.bean(AuditService.class);
        SecureUser user = new SecureUser();
        // A profile ID of at least 100,000,000 drawn at random keeps this run's records apart from
        // those of other users and earlier runs when searching by user ID.
        user.setProfileID(ThreadLocalRandom.current().nextInt(100000000, Integer.MAX_VALUE));
        String userId = String.valueOf(user.getProfileID());
        // The window opens a minute before and closes a minute after the writes, leaving room
        // between the test's clock and the stored timestamps.
        DateTime start = new DateTime(new Date(System.currentTimeMillis() - 60000), Locale.US);
        String first = auditLog.getTrackingID();
        String second = auditLog.getTrackingID();
        auditLog.audit(user, "Payment approved", first, 1001);
        // This record and the next share the second tracking ID, so the history lookup below must
        // return two records.
        auditLog.audit(user, "Payment sent", second, 1002);
        auditLog.audit(user, "Payment sent again", second, 1003);
        // The records are flushed before the searches below read them back.
        AuditLog.flush();
        DateTime end = new DateTime(new Date(System.currentTimeMillis() + 60000), Locale.US);

        List<AuditLogRecord> found = audit.getAuditEntries(user, userId, null, null, start, end);
        // Tracking IDs are compared in write order, so the search must return records oldest
        // first.
        assertEquals(List.of(first, second, second), found.stream().map(AuditLogRecord::getTranID).toList());
        List<AuditLogRecord> history = audit.getAuditHistoryByTrackingId(user, second);
        assertEquals(List.of(1002, 1003), history.stream().map(AuditLogRecord::getTranType).toList());

        // For example, with start at 12:00:00 this window runs from 11:00:00 to 12:00:00, before
        // the first write, so nothing matches.
        DateTime before = new DateTime(new Date(start.getTimeInMillis() - 3600000), Locale.US);
        assertTrue(audit.getAuditEntries(user, userId, null, null, before, start).isEmpty());
    }
}
