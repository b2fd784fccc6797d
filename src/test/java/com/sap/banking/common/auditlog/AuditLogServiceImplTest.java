/*
 * Tests AuditLogServiceImpl against the audit adapter and the cache service. Records written by
 * audit are read back only after AuditLog.flush. Cache entries are filled by a separate thread, so
 * poll waits for them. The cleanup tests store backdated records with record(), run the customer
 * and bank cleanups, and check which tracking ids survive. execute adds retention and employee
 * rows around the one test that needs them and removes them afterwards. Users get random profile
 * ids in business 77, so their records do not meet those of other runs.
 */
package com.sap.banking.common.auditlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

import com.galtezo.beans.SecureUser;
import com.galtezo.efs.adapters.audit.interfaces.AuditAdapter;
import com.galtezo.util.beans.LocalizableString;
import com.galtezo.util.logging.AuditLog;
import com.galtezo.util.logging.AuditLogRecord;
import com.sap.banking.common.cache.interfaces.ICacheService;
import com.sap.banking.common.constants.CacheConstants;
import com.sap.banking.initializers.TestServer;

class AuditLogServiceImplTest {

    /**
     * One day in milliseconds (86,400,000), as a long so that daysAgo * DAY does not overflow; 200
     * days is 17,280,000,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    void auditStoresTheRecordAndTheCacheThreadCachesIt() throws Exception {
        AuditLogServiceImpl service = TestServer.bean(AuditLogServiceImpl.class);
        SecureUser user = newUser();
        // Both the stored record and the cache entry are looked up by this tracking id.
        String trackingId = service.getTrackingID();

        service.audit(user, "Transfer to savings", trackingId, 1001, new BigDecimal("25.50"), "EUR", "SRV-1");
        // Without the flush, the adapter may not see the record yet.
        AuditLog.flush();

        List<AuditLogRecord> stored = adapter().getAuditHistoryByTrackingId(user, trackingId);
        assertEquals(1, stored.size());
        AuditLogRecord record = stored.get(0);
        // The profile id is stored as a string user id, and the business id is copied from the
        // user.
        assertEquals(String.valueOf(user.getProfileID()), record.getUserID());
        assertEquals(user.getBusinessID(), record.getBusinessID());
        assertEquals("Transfer to savings", record.getMessage());
        assertEquals(1001, record.getTranType());
        // Uses compareTo so that a different scale, such as 25.5 against 25.50, still counts as
        // equal.
        assertEquals(0, new BigDecimal("25.50").compareTo(record.getAmount()));
        assertEquals("EUR", record.getCurrencyCode());
        assertEquals("SRV-1", record.getSrvrTid());
        // The cache key is the tracking id, "|", then the transaction type; poll waits because the
        // cache thread fills it later.
        assertNotNull(poll(CacheConstants.AUDIT_LOG, trackingId + "|1001"));
    }

    @Test
    void recordsAgentsAsTheAgentAndAgentsWithoutProfileByName() throws Exception {
        AuditLogServiceImpl service = TestServer.bean(AuditLogServiceImpl.class);
        SecureUser agent = newUser();
        // User type 2 makes this user an agent, whose records carry agent type "2".
        agent.setUserType(2);
        SecureUser customer = newUser();
        customer.setAgent(agent);
        // This CSR has only a user name, which is what gets recorded as the agent.
        SecureUser csr = new SecureUser();
        csr.setUserName("csr-" + customer.getProfileID());
        SecureUser servedByCsr = newUser();
        servedByCsr.setAgent(csr);
        // One tracking id per audit call, so each record can be read back on its own.
        String[] ids = { service.getTrackingID(), service.getTrackingID(), service.getTrackingID(), service.getTrackingID() };

        service.audit(agent, "Agent login", ids[0], 1);
        // The form with a target user records "user-9" as the user id, with the agent as the
        // agent.
        service.audit(agent, "user-9", new LocalizableString("dummy", "Agent changes user", null), ids[1], 1);
        service.audit(customer, "Assisted transfer", ids[2], 1);
        service.audit(servedByCsr, "Assisted by name", ids[3], 1);
        AuditLog.flush();

        String agentId = String.valueOf(agent.getProfileID());
        // An agent auditing itself is stored with an empty user id, its own id as the agent, and
        // type "2".
        assertEquals(List.of("", agentId, "2"), fields(ids[0]));
        assertEquals(List.of("user-9", agentId, "2"), fields(ids[1]));
        // A customer acting through an agent keeps its own id, with the agent's id and type.
        assertEquals(List.of(String.valueOf(customer.getProfileID()), agentId, "2"), fields(ids[2]));
        // Arrays.asList is used because the expected list holds null, which List.of rejects; an
        // agent without a profile is recorded by name with no agent type.
        assertEquals(Arrays.asList(String.valueOf(servedByCsr.getProfileID()), csr.getUserName(), null), fields(ids[3]));
    }

    @Test
    void cleanupRemovesOldRecordsAndReloadCachesTheRecentMonths() throws Exception {
        AuditLogServiceImpl service = TestServer.bean(AuditLogServiceImpl.class);
        SecureUser user = newUser();
        String userId = String.valueOf(user.getProfileID());
        String agentId = "agent-" + userId;
        // Customer records carry the user id; employee records carry an empty user id and the
        // agent id.
        AuditLogRecord oldCustomer = record(service, userId, null, 0, 40);
        AuditLogRecord recentCustomer = record(service, userId, null, 0, 1);
        AuditLogRecord oldEmployee = record(service, "", agentId, 0, 40);
        AuditLogRecord recentEmployee = record(service, "", agentId, 0, 1);
        AuditLog.flush();

        // With an age of 30 days, the 40-day-old records go and the 1-day-old ones stay, for
        // customers and for bank employees alike.
        service.cleanupCustomerAuditLog(user, 30, new HashMap());
        service.cleanupBankAuditLog(user, 30, new HashMap());

        // Customer entries are queried by user id and employee entries by agent id.
        assertEquals(List.of(recentCustomer.getTranID()), tranIds(adapter().getAuditEntries(user, userId, null, null, null, null)));
        assertEquals(List.of(recentEmployee.getTranID()), tranIds(adapter().getAuditEntries(user, null, agentId, null, null, null)));
        assertTrue(adapter().getAuditHistoryByTrackingId(user, oldCustomer.getTranID()).isEmpty());
        assertTrue(adapter().getAuditHistoryByTrackingId(user, oldEmployee.getTranID()).isEmpty());

        ICacheService cache = TestServer.bean(ICacheService.class);
        // Loading one month back must cache at least the two recent records; other rows in the
        // table may raise the count.
        assertTrue(service.loadAuditLogToCache(user, 1, new HashMap()) >= 2);
        // Reloaded entries are keyed by tracking id and transaction type 4711, which record()
        // sets.
        assertNotNull(cache.get(CacheConstants.CUSTOMER_ACTIVITY, recentCustomer.getTranID() + "|4711"));
        assertNotNull(cache.get(CacheConstants.CUSTOMER_ACTIVITY, "00000|0"));
        assertNotNull(cache.get(CacheConstants.CUSTOMER_ACTIVITY, "99999|99999"));
    }

    @Test
    void negativeAgeCleansByTheNarrowestRetentionSetting() throws Exception {
        // The system level keeps audit entries 365 days (schema seed); the bank and business
        // levels set here keep them 100 days (customer entries of bank 1: 150). An employee of
        // affiliate bank 0 belongs to every bank; business 2001 (seed) has the employee 2002.
        AuditLogServiceImpl service = TestServer.bean(AuditLogServiceImpl.class);
        SecureUser user = newUser();
        String employee = String.valueOf(user.getProfileID());
        String other = "agent-" + employee;
        // Makes this user a bank employee, so its agent records fall under the employee retention
        // settings.
        execute("INSERT INTO bank_employee (employee_id, affiliate_bank_id) VALUES (?, 0)", user.getProfileID());
        // The finally block deletes every row of levels 1 and 4, not just these three.
        execute("INSERT INTO data_retention VALUES (1, 1, 'BankEmployeeAuditLog', ' ', 100), "
                + "(1, 1, 'CustomerAuditLog', ' ', 150), (4, 2001, 'CustomerAuditLog', ' ', 100)");
        try {
            // 200 days exceeds the 100-day employee limit, while the 50-day record stays within
            // it.
            AuditLogRecord expired = record(service, "", employee, 0, 200);
            AuditLogRecord kept = record(service, "", employee, 0, 50);
            // This agent is not in bank_employee, so its 200-day record is expected to survive.
            AuditLogRecord otherAgent = record(service, "", other, 0, 200);
            // The seeded employee of business 2001 with a 200-day record exceeds that business's
            // 100-day limit.
            AuditLogRecord expiredOfBusiness = record(service, "2002", null, 2001, 200);
            AuditLogRecord keptOfBusiness = record(service, "2002", null, 2001, 50);
            AuditLogRecord otherOfBusiness = record(service, employee, null, 2001, 200);
            // Consumer 1001 (seed) is of affiliate bank 1, whose customer entries are kept 150 days.
            AuditLogRecord expiredOfConsumer = record(service, "1001", null, 0, 200);
            // 100 days is within the 150 days kept for customers of bank 1.
            AuditLogRecord keptOfConsumer = record(service, "1001", null, 0, 100);
            AuditLog.flush();

            // A negative age makes both cleanups use the retention settings instead of a fixed
            // number of days.
            service.cleanupBankAuditLog(user, -1, new HashMap());
            service.cleanupCustomerAuditLog(user, -1, new HashMap());

            // Of this employee's two records, only the 50-day one remains.
            assertEquals(List.of(kept.getTranID()), tranIds(adapter().getAuditEntries(user, null, employee, null, null, null)));
            for (AuditLogRecord record : List.of(otherAgent, keptOfBusiness, otherOfBusiness, keptOfConsumer)) {
                assertEquals(1, adapter().getAuditHistoryByTrackingId(user, record.getTranID()).size());
            }
            assertTrue(adapter().getAuditHistoryByTrackingId(user, expired.getTranID()).isEmpty());
            assertTrue(adapter().getAuditHistoryByTrackingId(user, expiredOfBusiness.getTranID()).isEmpty());
            assertTrue(adapter().getAuditHistoryByTrackingId(user, expiredOfConsumer.getTranID()).isEmpty());
        } finally {
            // Runs even when an assertion fails, so the added rows cannot change the retention
            // seen by other tests.
            execute("DELETE FROM bank_employee WHERE employee_id = ?", user.getProfileID());
            execute("DELETE FROM data_retention WHERE dr_level IN (1, 4)");
        }
    }

    static SecureUser newUser() {
        SecureUser user = new SecureUser();
        // A random profile id from 100,000,000 up to Integer.MAX_VALUE - 1, in business "77".
        user.setProfileID(ThreadLocalRandom.current().nextInt(100000000, Integer.MAX_VALUE));
        user.setUserType(1);
        user.setBusinessID("77");
        return user;
    }

    private static AuditLogRecord record(AuditLogServiceImpl service, String userId, String agentId, int businessId,
            int daysAgo) {
        AuditLogRecord record = new AuditLogRecord();
        record.setUserID(userId);
        record.setAgentID(agentId);
        record.setTranID(service.getTrackingID());
        record.setTranType(4711);
        record.setBusinessID(businessId);
        record.setMessage("Logged " + daysAgo + " days ago");
        // Backdates the log date by daysAgo whole days.
        record.setLogDate(new Timestamp(System.currentTimeMillis() - daysAgo * DAY));
        // Stores the record with its own date; callers still flush before reading it back.
        service.audit(record);
        return record;
    }

    private static List<String> fields(String trackingId) {
        // Reads the first record of the tracking id, passing no user.
        AuditLogRecord record = adapter().getAuditHistoryByTrackingId(null, trackingId).get(0);
        return Arrays.asList(record.getUserID(), record.getAgentID(), record.getAgentType());
    }

    private static AuditAdapter adapter() {
        return TestServer.bean("auditAdapterRef", AuditAdapter.class);
    }

    private static List<String> tranIds(List<AuditLogRecord> records) {
        return records.stream().map(AuditLogRecord::getTranID).toList();
    }

    /**
     * Polls every 20 ms for up to 10 seconds and returns null if nothing appears, which the
     * caller's assertion then reports.
     */
    private static Object poll(String cacheName, String key) throws Exception {
        ICacheService cache = TestServer.bean(ICacheService.class);
        long deadline = System.currentTimeMillis() + 10000;
        Object value = cache.get(cacheName, key);
        while (value == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            value = cache.get(cacheName, key);
        }
        return value;
    }

    /**
     * Binds the arguments by position, starting at 1, and runs the statement as an update; the
     * connection closes when the try block ends.
     */
    private static void execute(String sql, Object... args) throws Exception {
        try (Connection con = TestServer.bean(DataSource.class).getConnection();
                PreparedStatement stmt = con.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                stmt.setObject(i + 1, args[i]);
            }
            stmt.executeUpdate();
        }
    }
}
