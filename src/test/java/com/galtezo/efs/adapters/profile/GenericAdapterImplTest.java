/*
 * Runs the generic adapter against a real table through a pooled connection. One test drives a
 * full add, read, count, modify and delete cycle on a single row. The other checks that missing
 * inputs fail with ProfileException codes before any connection is needed. The helpers read the
 * first column of each result and close both the result set and its statement.
 */
package com.galtezo.efs.adapters.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtezo.efs.adapters.DataSourceHandller;
import com.galtezo.efs.adapters.profile.beans.ResultSetWrapper;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.galtezo.util.db.DBUtil;
import com.sap.banking.initializers.TestServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * GenericAdapterImpl on the customer_directory table, its key directory_id taken from ID_GENERATOR.
 */
class GenericAdapterImplTest {

    private static final String TABLE = "customer_directory";
    private static final String KEY = "directory_id";

    /**
     * Both fields come from the shared test server, so the adapter and the pool name are the ones
     * the running context configured.
     */
    private final GenericAdapterImpl adapter = TestServer.bean("genericAdapterImpl", GenericAdapterImpl.class);
    private final String pool = TestServer.bean(DataSourceHandller.class).getPoolName();

    @Test
    void addsGetsListsCountsModifiesAndDeletesAnObject() throws Exception {
        // A nanoTime-based id keeps rows from separate runs distinct, so lookups by cust_id match
        // only this run's row.
        String custId = "G" + System.nanoTime();
        Connection con = DBUtil.getConnection(pool, true, Connection.TRANSACTION_READ_COMMITTED);
        try {
            // LinkedHashMap keeps cust_id before account_status, giving the insert a stable column
            // order.
            Map<String, Object> columns = new LinkedHashMap<>();
            columns.put("cust_id", custId);
            columns.put("account_status", 1);
            // addObject returns the generated directory_id, which every later call uses as the
            // key.
            int id = adapter.addObject(con, TABLE, KEY, columns);
            assertTrue(id > 0, "generated key");

            assertEquals(custId, single(adapter.getObjectById(con, TABLE, KEY, Arrays.asList("cust_id"), id)));
            assertEquals(String.valueOf(id), single(adapter.getObjectByFieldValue(con, TABLE, Arrays.asList(KEY),
                    Collections.<String, Object>singletonMap("cust_id", custId))));
            assertTrue(contains(adapter.getObjectList(con, TABLE, Arrays.asList("cust_id")), custId));
            assertEquals(1, adapter.getObjectCount(con, TABLE, KEY, id));

            // A condition that does not hold changes nothing; the plain modify does.
            Map<String, Object> status = Collections.<String, Object>singletonMap("account_status", 8);
            // The trailing map is an extra condition; with cust_id "other" no row qualifies, so 0
            // rows change and account_status stays 1.
            assertEquals(0, adapter.modifyObject(con, TABLE, KEY, status, id,
                    Collections.<String, Object>singletonMap("cust_id", "other")));
            assertEquals(1, adapter.modifyObject(con, TABLE, KEY, status, id));
            // Numeric columns are read back through getString, so 8 is compared as "8".
            assertEquals("8", single(adapter.getObjectById(con, TABLE, KEY, Arrays.asList("account_status"), id)));

            assertEquals(1, adapter.deleteObject(con, TABLE, KEY, id));
            assertEquals(0, adapter.getObjectCount(con, TABLE, KEY, id));
        } finally {
            // The finally returns the connection to the pool even when an assertion fails; the row
            // is removed only if the test reaches deleteObject.
            DBUtil.returnConnection(pool, con);
        }
    }

    @Test
    void rejectsMissingKeysAndValuesWithTheirCodes() throws Exception {
        Map<String, Object> none = Collections.emptyMap();
        // Connections are null here, so each check must fail before the adapter touches the
        // database; a missing id, column map, key value or key column each yields its own asserted
        // code.
        assertEquals(8654, assertThrows(ProfileException.class,
                () -> adapter.getObjectById(null, TABLE, KEY, null, null)).code);
        assertEquals(8655, assertThrows(ProfileException.class,
                () -> adapter.addObject(null, TABLE, KEY, none)).code);
        assertEquals(8651, assertThrows(ProfileException.class,
                () -> adapter.modifyObject(null, TABLE, KEY, Collections.<String, Object>singletonMap("cust_id", "x"), null)).code);
        assertEquals(8652, assertThrows(ProfileException.class,
                () -> adapter.deleteObject(null, TABLE, null, 1)).code);
    }

    private static String single(ResultSetWrapper rsw) throws Exception {
        ResultSet rs = rsw.getRset();
        try {
            // Fails unless exactly one row came back, then returns its first column as a string;
            // the statement is closed after the result set.
            assertTrue(rs.next(), "one row");
            String value = rs.getString(1);
            assertFalse(rs.next(), "only one row");
            return value;
        } finally {
            rs.close();
            rsw.getStatement().close();
        }
    }

    private static boolean contains(ResultSetWrapper rsw, String value) throws Exception {
        // Scans every row for the value in the first column; try-with-resources closes the result
        // set, and finally then closes its statement.
        try (ResultSet rs = rsw.getRset()) {
            while (rs.next()) {
                if (value.equals(rs.getString(1))) {
                    return true;
                }
            }
            return false;
        } finally {
            rsw.getStatement().close();
        }
    }
}
