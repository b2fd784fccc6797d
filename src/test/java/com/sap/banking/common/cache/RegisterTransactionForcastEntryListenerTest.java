/*
 * Checks that a Budget put into the Hazelcast forecast sink map is written, asynchronously, as a
 * serialized row of REG_CATEGORY_BUDGET for directory 9001 and the chosen category. The test
 * writes to the map, then polls the database every 50 ms for up to ten seconds and deserializes
 * the stored bytes to confirm their type.
 */
package com.sap.banking.common.cache;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtezo.beans.register.Budget;
import com.hazelcast.core.HazelcastInstance;
import com.sap.banking.common.constants.CacheConstants;
import com.sap.banking.initializers.TestServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.apache.commons.lang.SerializationUtils;
import org.junit.jupiter.api.Test;

/** A budget put into the forecast sink under "directoryId|categoryId" is stored with its category. */
class RegisterTransactionForcastEntryListenerTest {

    @Test
    void aForecastBudgetIsStoredForItsCategory() throws Exception {
        // The category id changes between runs, so a row left by an earlier run is unlikely to
        // match the query.
        int categoryId = (int) (System.nanoTime() % 1_000_000);
        // The key "9001|categoryId" matches the DIRECTORY_ID and CATEGORY_ID values the query
        // below looks for.
        TestServer.bean(HazelcastInstance.class).getMap(CacheConstants.REGTRANS_FORECAST_SINK).put("9001|" + categoryId, new Budget());

        // On timeout, stored stays null and the assertion fails instead of the test hanging.
        long deadline = System.currentTimeMillis() + 10000;
        byte[] stored = null;
        while (stored == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            try (Connection con = TestServer.bean(DataSource.class).getConnection();
                    PreparedStatement stmt = con.prepareStatement(
                            "select BUDGET from REG_CATEGORY_BUDGET where DIRECTORY_ID = 9001 and CATEGORY_ID = ?")) {
                stmt.setInt(1, categoryId);
                try (ResultSet rs = stmt.executeQuery()) {
                    // A missing row gives null, which keeps the loop polling.
                    stored = rs.next() ? rs.getBytes(1) : null;
                }
            }
        }
        assertTrue(stored != null && SerializationUtils.deserialize(stored) instanceof Budget);
    }
}
