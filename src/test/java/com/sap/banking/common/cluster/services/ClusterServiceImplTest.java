/*
 * Checks what the cluster service reports about the running node, then starts a second Hazelcast
 * member in the same cluster. It shows that a cache entry written through either member is read on
 * the other, and compares cluster-wide with local statistics. The second member joins over TCP/IP
 * on the first member's port and is shut down at the end so it does not stay in the cluster for
 * later tests.
 */
package com.sap.banking.common.cluster.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.hazelcast.config.ClasspathXmlConfig;
import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.sap.banking.common.cache.Cache;
import com.sap.banking.common.cache.CacheService;
import com.sap.banking.common.cache.beans.Statistic;
import com.sap.banking.common.cache.interfaces.ICacheService;
import com.sap.banking.common.cluster.interfaces.ClusterService;
import com.sap.banking.common.constants.CacheConstants;
import com.sap.banking.commonutil.adapters.server.ServerListAdapterImpl;
import com.sap.banking.initializers.TestServer;

class ClusterServiceImplTest {

    @Test
    void describesThisNodeAndSharesEntriesWithASecondMember() throws Exception {
        ClusterService cluster = TestServer.bean(ClusterService.class);
        HazelcastInstance first = TestServer.bean("hazelcastInstance_1", HazelcastInstance.class);
        InetSocketAddress address = first.getCluster().getLocalMember().getSocketAddress();
        // The cluster name must equal the ocb.group.name system property of the test run.
        assertEquals(System.getProperty("ocb.group.name"), cluster.getCurrentClusterName());
        assertFalse(cluster.isMCEMode());
        // The current cluster must appear among the servers listed for CACHE.
        assertTrue(TestServer.bean(ServerListAdapterImpl.class).getServerList("CACHE").contains(cluster.getCurrentClusterName()));
        assertEquals("127.0.0.1", cluster.getLocalNodeIPAddress());
        // The node identifier joins the node's IP address and the first member's port with a
        // colon.
        assertEquals("127.0.0.1:" + address.getPort(), cluster.getLocalNodeIdentifier());

        Config config = new ClasspathXmlConfig("common/hazelcast.xml");
        // Copying the first member's group settings lets the second member join the same cluster.
        config.setGroupConfig(first.getConfig().getGroupConfig());
        // The join list names only the first member's actual port.
        config.getNetworkConfig().getJoin().getTcpIpConfig().setMembers(List.of("127.0.0.1:" + address.getPort()));
        config.setProperty("hazelcast.logging.type", "slf4j");
        config.setProperty("hazelcast.phone.home.enabled", "false");
        // No wait before joining, so the second member is up as soon as newHazelcastInstance
        // returns.
        config.setProperty("hazelcast.wait.seconds.before.join", "0");
        HazelcastInstance second = Hazelcast.newHazelcastInstance(config);
        try {
            assertEquals(2, first.getCluster().getMembers().size());
            CacheService cs = (CacheService) TestServer.bean(ICacheService.class);
            // Wraps the same map name on the second member, so writes through either side reach
            // one distributed map.
            Cache<String, String> remote = new Cache<>(second, CacheConstants.TEMP_TRANSACTION, "second", true, 30,
                    TimeUnit.SECONDS, null);
            String key = "cl-" + UUID.randomUUID();
            cs.put(CacheConstants.TEMP_TRANSACTION, key, "from the first");
            assertEquals("from the first", remote.get(key));
            remote.put(key, "from the second");
            assertEquals("from the second", cs.get(CacheConstants.TEMP_TRANSACTION, key));
            remote.remove(key);

            Statistic local = cs.getLocalCacheStatistics(CacheConstants.TEMP_TRANSACTION);
            Statistic whole = cs.getCacheStatistics(CacheConstants.TEMP_TRANSACTION);
            // The cluster-wide hit count must be exactly twice the local count, so at this point
            // both members must report the same number of hits.
            assertEquals(2 * Long.parseLong(local.getStat("Hits")), Long.parseLong(whole.getStat("Hits")));
        } finally {
            // Shut down in finally so that a failure cannot leave a second member joined to the
            // shared cluster.
            second.shutdown();
        }
    }
}
