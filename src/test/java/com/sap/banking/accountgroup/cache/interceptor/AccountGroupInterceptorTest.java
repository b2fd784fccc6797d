/*
 * Checks that the account groups of one business are served from a cache. A single scenario adds a
 * group, reads it by business and by account id, changes the row behind the adapter's back, and
 * then modifies and deletes the group through the adapter. The steps must run in this order
 * because each one relies on the cache state the step before it left behind.
 */
package com.sap.banking.accountgroup.cache.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtezo.accountgroups.adapter.interfaces.AccountGroupAdapter;
import com.galtezo.beans.accountgroups.BusinessAccountGroup;
import com.sap.banking.commonutil.interceptors.cache.CachedReadsTest;
import com.sap.banking.initializers.TestServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Cached reads of the account groups of a business: answered from the cache once read, evicted by
 * each add, modify and delete of a group of that business.
 */
class AccountGroupInterceptorTest {

    @Test
    void accountGroupsOfABusinessAreCachedUntilTheyChange() throws Exception {
        AccountGroupAdapter adapter = TestServer.bean("accountGroupAdapterRef", AccountGroupAdapter.class);
        // Derives a business id from the clock so rows from earlier runs are unlikely to share it;
        // a non-negative nanoTime ending in 12345678 gives 812,345,678.
        int business = 800_000_000 + (int) (System.nanoTime() % 100_000_000);
        BusinessAccountGroup group = new BusinessAccountGroup();
        group.setBusDirId(business);
        group.setName("Payroll");
        group.setAccountIds(new ArrayList<>(List.of("100", "200")));
        // The returned group carries the generated id that the direct SQL and the id lookup below
        // both need.
        group = adapter.addAccountGroup(group);
        assertEquals("Payroll", adapter.getAccountGroups(business).get(0).getName());
        // Asking for account "200" alone still finds the group, which holds both "100" and "200".
        assertEquals(List.of(String.valueOf(group.getId())),
                adapter.getAccountGroupIds(business, new ArrayList<>(List.of("200")), null));

        // Renames the row in the table without going through the adapter, so the next read tells a
        // cached answer ("Payroll") apart from a database read ("behind").
        CachedReadsTest.sql("UPDATE account_group SET name = 'behind' WHERE account_group_id = ?", group.getId());
        assertEquals("Payroll", adapter.getAccountGroups(business).get(0).getName());
        group.setName("Salaries");
        // The name written here replaces the direct "behind" change, and the read after it sees
        // "Salaries", not the cached "Payroll".
        adapter.modifyAccountGroup(group);
        assertEquals("Salaries", adapter.getAccountGroups(business).get(0).getName());

        adapter.deleteAccountGroup(group);
        // An empty list, rather than the cached group, shows the delete cleared the cached read.
        assertTrue(adapter.getAccountGroups(business).isEmpty());
    }
}
