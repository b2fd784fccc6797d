/*
 * Runs budget forecasting jobs against the local job server and checks what the service posts and
 * what it caches. The cache entries for directories 9001 and 9002 are removed before each test, so
 * each test sees only what its own call cached. The job server keeps every job it receives for the
 * whole JVM, so each test looks up its own job by a fresh ID.
 */
package com.sap.banking.data.analysis.jobs.bo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import analysis.DataAnalysisJobServer;

import com.galtezo.beans.SecureUser;
import com.galtezo.beans.register.RegisterTransactions;
import com.sap.banking.common.cache.beans.RegisterTransactionCacheKey;
import com.sap.banking.common.cache.interfaces.ICacheService;
import com.sap.banking.common.constants.CacheConstants;
import com.sap.banking.data.analysis.jobs.beans.BudgetForecastingJob;
import com.sap.banking.initializers.TestServer;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Seed rows: directory 9001 has three register transactions in the last 90 days, 9002 one. */
class DataAnalysisServiceImplTest {

    /**
     * Instance fields are set up per test instance; the first lookup starts the shared server.
     */
    private final DataAnalysisServiceImpl service = TestServer.bean(DataAnalysisServiceImpl.class);
    private final ICacheService cache = TestServer.bean("icacheService", ICacheService.class);

    /**
     * Sets only the directory ID. The test relies on the service storing entries under keys equal
     * to these.
     */
    private static RegisterTransactionCacheKey key(String directoryId) {
        RegisterTransactionCacheKey key = new RegisterTransactionCacheKey();
        key.setDirectoryID(directoryId);
        return key;
    }

    /**
     * With an ID, a name, the operation FORECAST and 90 days, the job passes every check the job
     * server makes, so it is recorded as ACCEPTED.
     */
    private static BudgetForecastingJob job(String id, String url) {
        BudgetForecastingJob job = new BudgetForecastingJob();
        job.setJobId(id);
        job.setJobName("budget");
        job.setJobOperationName("FORECAST");
        job.setDays("90");
        job.setJobUrl(url);
        return job;
    }

    private RegisterTransactions cached(String directoryId) throws Exception {
        return cache.get(CacheConstants.REGTRANS_FORECAST_SOURCE, key(directoryId));
    }

    /**
     * Calling start again does nothing once the server runs. Clearing both entries is what lets
     * the second test assert null for 9001.
     */
    @BeforeEach
    void startServerAndClearCache() throws Exception {
        DataAnalysisJobServer.start();
        cache.remove(CacheConstants.REGTRANS_FORECAST_SOURCE, key("9001"));
        cache.remove(CacheConstants.REGTRANS_FORECAST_SOURCE, key("9002"));
    }

    @Test
    void postsTheJobAndCachesEachUsersTransactions() throws Exception {
        // A fresh ID, because the list of jobs received is never cleared between tests.
        String id = "job-" + System.nanoTime();
        assertEquals("OK", service.processBudgetForecastingJob(new SecureUser(), job(id, DataAnalysisJobServer.jobUrl()), null));

        List<DataAnalysisJobServer.Job> posted = DataAnalysisJobServer.jobs();
        assertTrue(posted.stream().anyMatch(j -> id.equals(j.id) && "ACCEPTED".equals(j.status) && "90".equals(j.days)
                && "FORECAST".equals(j.operation)));
        // The counts match the seed rows: three transactions for 9001 and one for 9002.
        assertEquals(3, cached("9001").size());
        assertEquals(1, cached("9002").size());
        assertEquals(5, cached("9002").get(0).getRegisterIdValue());
    }

    @Test
    void aJobWithNoUrlStartsAndCachesNothing() throws Exception {
        String id = "job-" + System.nanoTime();
        // With no URL the service still answers OK, but it posts no job and caches nothing.
        assertEquals("OK", service.processBudgetForecastingJob(new SecureUser(), job(id, null), null));
        assertTrue(DataAnalysisJobServer.jobs().stream().noneMatch(j -> id.equals(j.id)));
        assertNull(cached("9001"));
    }
}
