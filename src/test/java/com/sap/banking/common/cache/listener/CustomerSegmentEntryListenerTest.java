/*
 * Checks that putting a customer segment into one distributed map makes a listener add the
 * customer to another map, where a distributed query finds it.
 */
package com.sap.banking.common.cache.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hazelcast.core.HazelcastInstance;
import com.sap.banking.common.cache.interfaces.DistributedQueryService;
import com.sap.banking.datapoint.beans.Customer;
import com.sap.banking.initializers.TestServer;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * A customer segment put into cache_CustomerSegments brings the customer into cache_RetailCustomers
 * with the segment's category and the customer's entitlement group.
 */
class CustomerSegmentEntryListenerTest {

    @Test
    void aSegmentCachesTheRetailCustomerWithItsGroup() throws Exception {
        Customer segment = new Customer();
        segment.setCustomerCategory("GOLD");
        // The entry is put straight into the Hazelcast map, so the listener on that map fires
        // without the test calling it; the key 1001 becomes the id that the query looks for.
        TestServer.bean(HazelcastInstance.class).getMap("cache_CustomerSegments").put("1001", segment);

        DistributedQueryService queries = TestServer.bean(DistributedQueryService.class);
        String query = "id = '1001' and customerCategory = 'GOLD' and groupId = '4' and groupName = 'Consumers'";
        // The listener fills the target map asynchronously, so the query is repeated every 50 ms
        // for up to ten seconds, and the last result decides the assertion.
        long deadline = System.currentTimeMillis() + 10000;
        Set<Object> found = queries.executeQuery("cache_RetailCustomers", query);
        while (found.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            found = queries.executeQuery("cache_RetailCustomers", query);
        }
        assertEquals(1, found.size());
    }
}
