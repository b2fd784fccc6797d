/*
 * Tests cluster notifications end to end on two Hazelcast members in one JVM: the running
 * program's member and a second member started in setup. Probe listeners record which member
 * received each payload in the shared deliveries map, so each test sends payloads tagged with a
 * random id and waits until the expected members appear there. The second member's receiving path
 * is rebuilt by hand in startSecondMember and receiveOnNode2, which collect any errors in
 * node2Errors. After each test that list must be empty. Database rows are written and read
 * directly through the sql helper.
 */
package com.sap.banking.common.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementCachedAdapter;
import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.internal.dynamicconfig.DynamicConfigurationAwareConfig;
import com.sap.banking.common.cache.CacheService;
import com.sap.banking.common.cache.interfaces.ICacheService;
import com.sap.banking.common.cluster.interfaces.ClusterService;
import com.sap.banking.common.cluster.services.ClusterServiceImpl;
import com.sap.banking.common.notification.adapter.interfaces.NotificationMessageAdapter;
import com.sap.banking.common.notification.beans.GenericNotificationMessage;
import com.sap.banking.common.notification.beans.LastProcessedNotificationMessageInfo;
import com.sap.banking.common.notification.beans.NotificationMessageBean;
import com.sap.banking.common.notification.bo.interfaces.Notifier;
import com.sap.banking.common.notification.constants.NotificationCommandType;
import com.sap.banking.common.notification.constants.NotificationMessageType;
import com.sap.banking.common.notification.constants.NotificationModuleType;
import com.sap.banking.common.notification.constants.NotificationScopeType;
import com.sap.banking.common.notification.entitlement.EntitlementNotificationListener;
import com.sap.banking.common.notification.helpers.NotificationMessageIdGenerator;
import com.sap.banking.common.notification.interfaces.NotificationMessage;
import com.sap.banking.common.notification.interfaces.NotificationMessageDispatcher;
import com.sap.banking.common.notification.interfaces.NotificationMessageListener;
import com.sap.banking.common.notification.interfaces.NotificationScopeProcessor;
import com.sap.banking.common.notification.reap.InterClusterNotificationMessageReaper;
import com.sap.banking.common.notification.scopeprocessors.inbound.AllNodesNotificationScopeProcessor;
import com.sap.banking.common.notification.scopeprocessors.inbound.RestOfThelNodesNotificationScopeProcessor;
import com.sap.banking.common.notification.scopeprocessors.inbound.SingleNodeNotificationScopeProcessor;
import com.sap.banking.common.notification.services.interfaces.NotifierService;
import com.sap.banking.configuration.services.beans.ConfigurationProperties;
import com.sap.banking.initializers.TestServer;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

/**
 * The cluster notification jobs on the running program (member "node1") and a second Hazelcast
 * member of the same cluster started here ("node2"). The notifier's machinery is static, so one
 * JVM runs it once: node2 receives through its own topic subscription, its own scope processors
 * and its own listeners, as the receiver of another program would.
 */
class ClusterNotificationTest {

    /**
     * Maps each payload string to the members whose Probe received it, in order of arrival; it is
     * concurrent because topic listeners add to it from Hazelcast threads.
     */
    private static final Map<String, List<String>> deliveries = new ConcurrentHashMap<>();
    /**
     * Processing group names of the messages that node2 chose to process.
     */
    private static final List<String> node2Groups = new CopyOnWriteArrayList<>();
    /**
     * Counts the cleanUpLocalEntitlementCache calls made on node2's proxy entitlement adapter.
     */
    private static final AtomicInteger node2EntitlementCacheClears = new AtomicInteger();
    /**
     * Errors thrown while node2 handles a message; listener threads cannot fail a test themselves,
     * so the check after each test reads this list.
     */
    private static final List<Throwable> node2Errors = new CopyOnWriteArrayList<>();

    private static ApplicationContext context;
    private static HazelcastInstance node2;
    private static Probe node1Probe;
    /**
     * node2's own scope processors, chosen by the message's scope in receiveOnNode2.
     */
    private static NotificationScopeProcessor single2, rest2, all2;
    /**
     * node2's listeners by module type; a module with no entry here makes receiveOnNode2 throw a
     * NullPointerException, which is recorded as an error.
     */
    private static Map<NotificationModuleType, NotificationMessageListener> listeners2;

    @BeforeAll
    static void startSecondMember() throws Exception {
        context = TestServer.context();
        HazelcastInstance node1 = context.getBean("hazelcastInstance_1", HazelcastInstance.class);
        // node2 starts from node1's static configuration, so it joins the same cluster with the
        // same settings.
        Config config = ((DynamicConfigurationAwareConfig) node1.getConfig()).getStaticConfig();
        // Other programs on this machine may hold the first ports: name node1's own.
        config.getNetworkConfig().getJoin().getTcpIpConfig().addMember("127.0.0.1:"
            + node1.getCluster().getLocalMember().getAddress().getPort());
        node2 = Hazelcast.newHazelcastInstance(config);
        // A separate cluster service bound to node2, so that the rest-of-the-nodes check is made
        // from node2's side.
        ClusterServiceImpl cluster2 = new ClusterServiceImpl();
        cluster2.setHzInstance(node2);
        // The single-node processor is given the program's cache service through its private
        // field, set by reflection.
        single2 = set(new SingleNodeNotificationScopeProcessor(), "cacheService", context.getBean("cacheService", ICacheService.class));
        rest2 = set(new RestOfThelNodesNotificationScopeProcessor(), "clusterService", cluster2);
        all2 = new AllNodesNotificationScopeProcessor();
        // A dynamic proxy for the entitlement adapter that only counts cache clears and returns
        // null for every call, so node2's entitlement listener runs without a second cache.
        Object entitlementCache2 = Proxy.newProxyInstance(ClusterNotificationTest.class.getClassLoader(),
            new Class<?>[] {EntitlementCachedAdapter.class}, (proxy, method, args) -> {
                if (method.getName().equals("cleanUpLocalEntitlementCache")) {
                    node2EntitlementCacheClears.incrementAndGet();
                }
                return null;
            });
        // Cache synchronization messages go to a Probe named node2, and entitlement messages go to
        // an EntitlementNotificationListener that uses the proxy.
        listeners2 = Map.of(NotificationModuleType.DISTRIBUTED_CACHE_SYNCHRONIZATION, new Probe("node2"),
            NotificationModuleType.ENTITLEMENTS, set(new EntitlementNotificationListener(), "entitlementCachedAdapter", entitlementCache2));
        // node2 subscribes to one topic per message type, each named after its enum constant, so
        // it sees everything that node1 publishes.
        for (NotificationMessageType type : NotificationMessageType.values()) {
            node2.<NotificationMessage<?>>getTopic(type.name()).addMessageListener(m -> receiveOnNode2(m.getMessageObject()));
        }
        // node1's Probe is added to the program's live listener list, so node1 delivers to it
        // through its normal path.
        node1Probe = new Probe("node1");
        listeners().add(node1Probe);
    }

    @AfterAll
    static void stopSecondMember() {
        // The probe is removed so it stops recording once the tests end.
        listeners().remove(node1Probe);
        // node2 is null if setup failed before it started.
        if (node2 != null) {
            node2.shutdown();
        }
    }

    @AfterEach
    void node2ReceivedWithoutErrors() {
        assertEquals(List.of(), node2Errors);
    }

    @Test
    void sendsEachScopeToTheRightMembers() throws Exception {
        String id = UUID.randomUUID().toString();
        // Each payload carries its scope in its text, so the deliveries map shows where each scope
        // arrived.
        send(id + "current", NotificationScopeType.CURRENT_NODE_THIS_CLUSTER);
        send(id + "rest", NotificationScopeType.REST_OF_THE_NODES_THIS_CLUSTER);
        send(id + "single", NotificationScopeType.SINGLE_NODE_THIS_CLUSTER);
        send(id + "all", NotificationScopeType.ALL_NODES_THIS_CLUSTER);
        // Each member processes one processing group in order: once the last message is in, so
        // are the others.
        awaitDeliveries(id + "all", 2);
        // CURRENT_NODE reaches only the sender, REST only the other member, SINGLE exactly one
        // member of either, and ALL both members.
        assertEquals(List.of("node1"), deliveries.get(id + "current"));
        assertEquals(List.of("node2"), deliveries.get(id + "rest"));
        assertEquals(1, deliveries.get(id + "single").size());
        assertEquals(Set.of("node1", "node2"), Set.copyOf(deliveries.get(id + "all")));
    }

    @Test
    void moduleNotificationClearsTheMappedCacheHereAndOnTheOtherMember() throws Exception {
        EntitlementCachedAdapter entitlements = context.getBean(EntitlementCachedAdapter.class);
        String name = "dnf-" + UUID.randomUUID();
        // Inserts a group and reads back its generated id; the RETURNING clause gives the sql
        // helper a row to read.
        int groupId = ((Number) sql("INSERT INTO entitlement_group (name, ent_group_type, parent_id) VALUES (?, 'DNFTest', 0)"
            + " RETURNING ent_group_id", name)).intValue();
        try {
            // This first read puts the group into the entitlement cache.
            assertEquals(name, entitlements.getEntitlementGroup(groupId).getGroupName());
            sql("UPDATE entitlement_group SET name = ? WHERE ent_group_id = ? RETURNING name", name + "-new", groupId);
            // After the rename in the database the old name is still returned, which shows the
            // value comes from the cache.
            assertEquals(name, entitlements.getEntitlementGroup(groupId).getGroupName());
            // The counter is read before notifying, so the wait below looks for a clear that
            // happened after this point.
            int clears = node2EntitlementCacheClears.get();

            NotificationMessageBean refresh = new NotificationMessageBean();
            refresh.setNotificationMessageType(NotificationMessageType.ENTITLEMENT_CACHE);
            refresh.setNotificationCommandType(NotificationCommandType.REFRESH_CACHE);
            refresh.setNotificationModuleTypeId(NotificationModuleType.ENTITLEMENTS.getNotificationModuleTypeId());
            context.getBean("notifierImpl", Notifier.class).notify(refresh);

            // node1 must reload the group and show the new name; a lookup failure is rethrown
            // unchecked because BooleanSupplier cannot throw checked exceptions.
            await(() -> {
                try {
                    return (name + "-new").equals(entitlements.getEntitlementGroup(groupId).getGroupName());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // node2's listener must have cleared its entitlement cache, and the message must have
            // been in the cache_entitlementObject processing group.
            await(() -> node2EntitlementCacheClears.get() > clears);
            assertTrue(node2Groups.contains("cache_entitlementObject"), node2Groups::toString);
        } finally {
            // RETURNING keeps the delete row-returning, because the sql helper runs executeQuery.
            sql("DELETE FROM entitlement_group WHERE ent_group_id = ? RETURNING ent_group_id", groupId);
        }
    }

    @Test
    void messageStoredByAnotherClusterIsProcessedOnceByTheInterClusterReapers() throws Exception {
        NotificationMessageAdapter store = context.getBean(NotificationMessageAdapter.class);
        String cluster = context.getBean(ClusterService.class).getCurrentClusterName();
        String other = "OTHER-" + UUID.randomUUID();
        // This cluster starts reading after the rows already stored.
        LastProcessedNotificationMessageInfo start = new LastProcessedNotificationMessageInfo(cluster,
            store.getLatestNotificationMessageRowId(cluster), "test", new Date());
        // The pointer row is created when this cluster has none; an existing one is moved forward
        // only when the latest row id is positive, and otherwise it is left as it is.
        if (store.getLastProcessedNotificationMessageInfo(cluster) == null) {
            store.addLastProcessedNotificationMessageInfo(start);
        } else if (start.getNotificationMessageRowId() > 0) {
            store.updateLastProcessedNotificationMessageInfo(start);
        }
        String id = UUID.randomUUID().toString();
        // This dispatcher writes messages into the shared store, as another cluster would.
        NotificationMessageDispatcher otherCluster = context.getBean("interClusterNotificationMessageDispatcher",
            NotificationMessageDispatcher.class);
        // Three rows: one marked as coming from this cluster, one scoped to the other cluster's
        // own nodes, and one for all nodes of the rest of the clusters; only the last one must be
        // delivered here.
        otherCluster.sendMessage(stored(id + "own", NotificationScopeType.ALL_NODES_REST_OF_THE_CLUSTERS, cluster, new Date()));
        otherCluster.sendMessage(stored(id + "local", NotificationScopeType.ALL_NODES_THIS_CLUSTER, other, new Date()));
        otherCluster.sendMessage(stored(id + "global", NotificationScopeType.ALL_NODES_REST_OF_THE_CLUSTERS, other, new Date()));

        // The reapers start at once and reap every second.
        ConfigurationProperties settings = new ConfigurationProperties();
        settings.updateConfiguration(Map.of("distributednotification.interclusterreaper.startupdelayinseconds", "0",
            "distributednotification.interclusterreaper.reapintervalinseconds", "1"));
        List<InterClusterNotificationMessageReaper> reapers = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        // Two reapers run at the same time against the same store, so both compete for the same
        // rows.
        for (int node = 1; node <= 2; node++) {
            // createBean lets Spring inject the reaper's dependencies before the settings are
            // replaced.
            InterClusterNotificationMessageReaper reaper = context.getAutowireCapableBeanFactory()
                .createBean(InterClusterNotificationMessageReaper.class);
            reaper.setConfigProperties(settings);
            Thread thread = new Thread(reaper, "test-icr-" + node);
            thread.start();
            reapers.add(reaper);
            threads.add(thread);
        }
        try {
            awaitDeliveries(id + "global", 2);
            Thread.sleep(2500); // two more reap intervals
            // A barrier: by the ordering noted in the first test, once this message has reached
            // both members, anything sent before it has reached them too.
            send(id + "barrier", NotificationScopeType.ALL_NODES_THIS_CLUSTER);
            awaitDeliveries(id + "barrier", 2);
            assertEquals(Set.of("node1", "node2"), Set.copyOf(deliveries.get(id + "global")));
            // Exactly two deliveries, one per member, so the second reaper repeated nothing.
            assertEquals(2, deliveries.get(id + "global").size());
            assertNull(deliveries.get(id + "own"));
            assertNull(deliveries.get(id + "local"));
            // This cluster's pointer has advanced to the latest stored row.
            assertEquals(store.getLatestNotificationMessageRowId(cluster),
                store.getLastProcessedNotificationMessageInfo(cluster).getNotificationMessageRowId());
        } finally {
            // Each reaper is shut down, and its thread is interrupted and joined for up to ten
            // seconds.
            for (int i = 0; i < reapers.size(); i++) {
                reapers.get(i).shutdown();
                Thread.interrupted(); // shutdown interrupts the calling thread
                threads.get(i).interrupt();
                threads.get(i).join(10000);
            }
        }
    }

    @Test
    void reaperPurgesMessagesOlderThanTheConfiguredAge() throws Exception {
        // The purge reaper is a thread of the running program, found by the suffix of its class
        // name.
        assertTrue(Thread.getAllStackTraces().keySet().stream()
            .anyMatch(t -> t.getClass().getName().endsWith("$PurgeNotificationMessageReaper")), "purge thread running");
        // The two rows are dated one minute either side of the configured age; with 24 hours, the
        // old row is 24 h 1 min old and the young row 23 h 59 min.
        int ageInHours = context.getBean(CacheService.class).getAgeInHours();
        NotificationMessageAdapter store = context.getBean(NotificationMessageAdapter.class);
        String cluster = "C-" + UUID.randomUUID();
        GenericNotificationMessage<String> old = stored("old", NotificationScopeType.ALL_NODES_THIS_CLUSTER, cluster,
            new Date(System.currentTimeMillis() - (ageInHours * 3600000L + 60000L)));
        GenericNotificationMessage<String> young = stored("young", NotificationScopeType.ALL_NODES_THIS_CLUSTER, cluster,
            new Date(System.currentTimeMillis() - (ageInHours * 3600000L - 60000L)));
        store.addNotificationMessage(old);
        store.addNotificationMessage(young);
        Notifier notifier = context.getBean("notifierImpl", Notifier.class);

        // A negative age deletes nothing, and the old row is still there afterwards.
        assertEquals(0, notifier.deleteNotificationMessages(-1));
        assertEquals(1L, count(old));
        // At the configured age the old row goes and the young one stays; other old rows may be
        // deleted too, hence at least one.
        assertTrue(notifier.deleteNotificationMessages(ageInHours) >= 1);
        assertEquals(0L, count(old));
        assertEquals(1L, count(young));
    }

    /**
     * Does a receiver's dispatch on node2: picks the scope processor by the scope mask, with any
     * other scope going to the all-nodes processor, and skips the message when that processor says
     * node2 need not process it. Otherwise it records the group and calls the module listener's
     * refresh or invalidate method. Anything thrown goes to node2Errors instead of the Hazelcast
     * thread.
     */
    private static void receiveOnNode2(NotificationMessage<?> message) {
        try {
            long scope = message.getNotificationScopeTypeId();
            NotificationScopeProcessor processor = scope == mask(NotificationScopeType.SINGLE_NODE_THIS_CLUSTER) ? single2
                : scope == mask(NotificationScopeType.REST_OF_THE_NODES_THIS_CLUSTER) ? rest2 : all2;
            if (processor.isProcessingRequired(message)) {
                node2Groups.add(message.getProcessingGroupName());
                NotificationMessageListener listener = listeners2.get(message.getNotificationModuleType());
                if (message.getNotificationCommandType() == NotificationCommandType.REFRESH_CACHE) {
                    listener.OnRefresh(message);
                } else {
                    listener.OnInvalidate(message);
                }
            }
        } catch (Throwable t) {
            node2Errors.add(t);
        }
    }

    /**
     * Publishes an invalidate message through the notifier service, with the marker as its payload
     * and the single scope as its mask.
     */
    private static void send(String marker, NotificationScopeType scope) throws Exception {
        GenericNotificationMessage<String> message = new GenericNotificationMessage<>(marker, NotificationMessageType.DISTRIBUTED_CACHE,
            NotificationCommandType.INVALIDATE_CACHE, NotificationModuleType.DISTRIBUTED_CACHE_SYNCHRONIZATION);
        message.setNotificationScopeTypeId(mask(scope));
        context.getBean("notifierServiceImpl", NotifierService.class).notify(message);
    }

    /**
     * Builds a message the way a stored row holds it, with a new id and with the source cluster
     * and creation time chosen by the caller.
     */
    private static GenericNotificationMessage<String> stored(String marker, NotificationScopeType scope, String cluster, Date created) {
        GenericNotificationMessage<String> message = new GenericNotificationMessage<>(marker, "default",
            NotificationMessageType.DISTRIBUTED_CACHE, NotificationCommandType.INVALIDATE_CACHE,
            NotificationModuleType.DISTRIBUTED_CACHE_SYNCHRONIZATION, created);
        message.setNotificationMessageId(NotificationMessageIdGenerator.newNotificationId());
        message.setNotificationScopeTypeId(mask(scope));
        message.setSourceCluster(cluster);
        message.setSourceIPAddress("192.0.2.1:5701");
        return message;
    }

    /**
     * Scope ids are bit masks over a set of scopes; a set of one scope gives that scope's own
     * value, which receiveOnNode2 compares for equality.
     */
    private static long mask(NotificationScopeType scope) {
        return NotificationScopeType.getNotificationScopeTypeValue(EnumSet.of(scope));
    }

    /**
     * Counts the stored rows of one message, matched by its id and source cluster.
     */
    private static long count(NotificationMessage<?> message) throws Exception {
        return ((Number) sql("SELECT COUNT(*) FROM DNF_NOTIFICATION_MESSAGE WHERE NOTIFICATION_MESSAGE_ID = ? AND SOURCE_CLUSTER = ?",
            message.getNotificationMessageId(), message.getSourceCluster())).longValue();
    }

    /** Runs a statement that returns a row and gives its first column. */
    private static Object sql(String statement, Object... args) throws Exception {
        try (Connection con = context.getBean(DataSource.class).getConnection();
             PreparedStatement ps = con.prepareStatement(statement)) {
            // JDBC parameter positions start at 1.
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // Null when the statement returns no row.
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    private static void awaitDeliveries(String marker, int count) throws InterruptedException {
        await(() -> deliveries.getOrDefault(marker, List.of()).size() >= count);
    }

    /**
     * Polls every 50 ms and fails the test after 20 seconds.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<NotificationMessageListener> listeners() {
        // The program's live listener list bean, so adding or removing an entry changes what node1
        // delivers to.
        return (List<NotificationMessageListener>) context.getBean("notificationMessageListenersList");
    }

    /**
     * Sets a field declared on the target's own class, even a private one; a field inherited from
     * a superclass is not found, and NoSuchFieldException is thrown.
     */
    private static <T> T set(T target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
        return target;
    }

    /** The module listener of a member: records which member received which payload. */
    private static final class Probe implements NotificationMessageListener {

        private final String node;

        Probe(String node) {
            this.node = node;
        }

        @Override
        public <V extends Serializable> void OnInvalidate(NotificationMessage<V> message) {
            // Records this member under the payload's string form, creating the list on the first
            // delivery of that payload.
            deliveries.computeIfAbsent(String.valueOf(message.getNotificationMessage()), k -> new CopyOnWriteArrayList<>()).add(node);
        }

        @Override
        public <V extends Serializable> void OnLoad(NotificationMessage<V> message) {
            // The other callbacks throw, so an unexpected command on this module shows up as an
            // error.
            throw new UnsupportedOperationException();
        }

        @Override
        public <V extends Serializable> void OnRefresh(NotificationMessage<V> message) {
            throw new UnsupportedOperationException();
        }

        @Override
        public <V extends Serializable> void OnPrefetch(NotificationMessage<V> message) {
            throw new UnsupportedOperationException();
        }

        @Override
        public <V extends Serializable> void OnExecute(NotificationMessage<V> message) {
            throw new UnsupportedOperationException();
        }

        @Override
        public NotificationModuleType getNotificationModuleType() {
            return NotificationModuleType.DISTRIBUTED_CACHE_SYNCHRONIZATION;
        }

        @Override
        public String getServiceType() {
            return "CUSTOM";
        }
    }
}
