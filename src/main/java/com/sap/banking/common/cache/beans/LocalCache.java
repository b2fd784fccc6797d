/*
 * Keeps per-node data for users and businesses in nested maps and offers the delete operations
 * that incoming notifications call, plus switches, statistics and shutdown. The delete methods act
 * whether or not the cache is enabled, and a missing business, user or key is simply skipped.
 */
package com.sap.banking.common.cache.beans;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The cache local to one server node: data of users and of businesses, held in this JVM only.
 * Other nodes are told about changes through cache notifications, which call the delete methods
 * here. User data is kept per business, user and collection key; business data per business and
 * collection key.
 */
public class LocalCache {

    private static final Logger logger = LoggerFactory.getLogger(LocalCache.class);

    /** Id of the local cache among the caches of the cache service. */
    private static final String CACHE_ID = "LocalCache";

    /** business id -> user id -> collection key -> data */
    private final Map<Integer, Map<Integer, Map<Integer, Object>>> userData = new ConcurrentHashMap<>();

    /** business id -> collection key -> data */
    private final Map<Integer, Map<Integer, Object>> businessData = new ConcurrentHashMap<>();

    private final String serverId;
    /**
     * volatile so that enable and disable called from one thread are seen by isEnabled in other
     * threads without locking.
     */
    private volatile boolean enabled = true;
    /**
     * 0 means never cleared. clear sets it, but removeBusiness and the delete methods do not.
     */
    private volatile long lastReset = 0L;

    public LocalCache() {
        String host = null;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            logger.warn("LocalCache: cannot resolve the local host name.", e);
        }
        this.serverId = host;
    }

    public String getCacheId() {
        return CACHE_ID;
    }

    /**
     * @return the name of the server this cache runs on, or null if it cannot be resolved
     */
    public String getServerId() {
        return serverId;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Deletes all data of the given users of a business.
     */
    public void deleteUsers(int[] uids, int bid) {
        Map<Integer, Map<Integer, Object>> users = userData.get(bid);
        // An unknown business or a null uid array does nothing. Each uid is boxed to an Integer
        // key for the removal.
        if (users == null || uids == null) {
            return;
        }
        for (int uid : uids) {
            users.remove(uid);
        }
    }

    /**
     * Deletes the data of the users of a business whose entitlement groups changed. The users'
     * groups are not recorded here, so all users of the business are dropped.
     */
    public void deleteUsers(int bid, Set<Integer> groupIds) {
        // Null or empty groupIds removes nothing. Any other set drops the whole user map of the
        // business but keeps its business data.
        if (groupIds != null && !groupIds.isEmpty()) {
            userData.remove(bid);
        }
    }

    /**
     * Deletes the given collections of the given users of a business; with no keys, all data of
     * those users.
     */
    public void deleteUserData(int bid, int[] uids, int[] keys) {
        // A null keys array means all data of the users (note the swapped argument order in
        // deleteUsers); an empty array removes nothing. Example: bid 3, uids {7} and keys {2}
        // remove only key 2 of user 7 in business 3.
        if (keys == null) {
            deleteUsers(uids, bid);
            return;
        }
        Map<Integer, Map<Integer, Object>> users = userData.get(bid);
        if (users == null || uids == null) {
            return;
        }
        for (int uid : uids) {
            Map<Integer, Object> data = users.get(uid);
            if (data != null) {
                for (int key : keys) {
                    data.remove(key);
                }
            }
        }
    }

    /**
     * Deletes the given collections of a business; with no keys, all data of the business.
     */
    public void deleteBusinessData(int bid, int[] keys) {
        // Null keys drops the whole business entry; an empty array removes nothing.
        if (keys == null) {
            businessData.remove(bid);
            return;
        }
        Map<Integer, Object> data = businessData.get(bid);
        if (data != null) {
            for (int key : keys) {
                data.remove(key);
            }
        }
    }

    /**
     * Removes a business with the data of all its users.
     */
    public void removeBusiness(int bid) {
        businessData.remove(bid);
        userData.remove(bid);
    }

    /**
     * Deletes a business with the data of all its users (same as {@link #removeBusiness(int)}).
     */
    public void deleteBusiness(int bid) {
        removeBusiness(bid);
    }

    public void clear() {
        userData.clear();
        businessData.clear();
        lastReset = System.currentTimeMillis();
    }

    public Statistic getStats() {
        Statistic stat = new Statistic(CACHE_ID);
        stat.setStat("CacheName", CACHE_ID);
        stat.setStat("ServerId", serverId);
        stat.setStat("Status", enabled ? "Enabled" : "Disabled");
        // Counts top-level entries only: one per business with business data, plus one per user,
        // not one per collection key. Example: 2 businesses with data and user maps of 3 and 4
        // users give 9.
        int entries = businessData.size();
        for (Map<Integer, Map<Integer, Object>> users : userData.values()) {
            entries += users.size();
        }
        stat.setStat("Entries", String.valueOf(entries));
        stat.setStat("LastReset", lastReset == 0L ? "0"
                : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(lastReset)));
        return stat;
    }

    /**
     * Disables the cache and drops its data.
     */
    public void shutdown() {
        // Disabling first means isEnabled already reports false while the maps are being cleared.
        disable();
        clear();
    }

    public void debugNotification(CacheNotification notification) {
        // The guard avoids building the message, including the notification's toString, when debug
        // logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("LocalCache on " + serverId + " received " + notification);
        }
    }
}
