/*
 * Removes cached session entries and a user's local-cache data through a service held in a static
 * field. invalidateOnLogout deletes one session entry and the user's local data, then notifies the
 * other nodes. Both clearUserSessions paths end in removeSessions, which walks every key of the
 * session cache and deletes the matching SecureUser entries. Each method copies the volatile field
 * into a local once, so a single call uses a single service throughout.
 */
package com.sap.banking.common.cache.utils;

import com.galtezo.beans.SecureUser;
import com.sap.banking.common.cache.beans.CacheNotification;
import com.sap.banking.common.cache.exceptions.CacheServiceException;
import com.sap.banking.common.cache.interfaces.ICacheService;
import com.sap.banking.common.constants.CacheConstants;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers over the cache service for user sessions: the sessions are the SecureUser
 * entries of the {@link CacheConstants#SECURE_USER} cache. The service is handed in once at
 * start-up through {@link #intializeCacheService(ICacheService)}; until then the helpers do
 * nothing.
 */
public final class CacheUtils {

    /**
     * Key in the extra map of {@link #clearUserSessions(SecureUser, boolean, boolean, Map)} that
     * holds the cache key of the caller's own session.
     */
    public static final String CURRENT_SESSION_KEY = "CURRENT_SESSION_KEY";

    /** Local cache notification command: delete users. */
    private static final int DELETE_USERS = 4;

    private static final Logger logger = LoggerFactory.getLogger(CacheUtils.class);

    /**
     * Volatile so a service set on one thread is seen on the others; while it is null, every
     * helper returns without doing anything.
     */
    private static volatile ICacheService cacheService;

    private CacheUtils() {
    }

    public static void intializeCacheService(ICacheService service) {
        cacheService = service;
    }

    /**
     * Drops what is cached for a user whose session ended: the session entry under the given key
     * (if any) and the user's data in the local cache of every node.
     */
    public static void invalidateOnLogout(SecureUser secureUser, String key) {
        ICacheService service = cacheService;
        if (service == null || secureUser == null) {
            return;
        }
        try {
            // The entry is deleted only when a key is given and the session cache is registered
            // and enabled; the local-cache step runs either way.
            if (key != null && isSessionCacheOn(service)) {
                service.delete(CacheConstants.SECURE_USER, key);
            }
            if (service.isLocalCacheOn()) {
                int[] uids = { secureUser.getProfileID() };
                // The data is deleted locally first; the notification then carries the same one-id
                // array and business id to the other nodes.
                service.getLocalCache().deleteUsers(uids, secureUser.getBusinessID());
                CacheNotification notification = new CacheNotification(DELETE_USERS, secureUser.getBusinessID());
                notification.setUids(uids);
                service.notify(notification);
            }
        } catch (Exception e) {
            logger.error("CacheUtils.invalidateOnLogout: Error in invalidating cache for profile "
                    + secureUser.getProfileID(), e);
        }
    }

    /**
     * Removes the cached sessions of the user's profile. With excludeCurrentSession, the session
     * whose key is given in extra under {@link #CURRENT_SESSION_KEY} is kept; with
     * excludeChannelSessions, sessions on other channels than the user's are kept.
     */
    public static void clearUserSessions(SecureUser sUser, boolean excludeCurrentSession,
            boolean excludeChannelSessions, Map<String, Object> extra) throws CacheServiceException {
        if (sUser == null) {
            return;
        }
        // A missing CURRENT_SESSION_KEY also gives null. Because null keys are skipped before the
        // equals test, no session is kept in that case.
        Object keptKey = (excludeCurrentSession && extra != null) ? extra.get(CURRENT_SESSION_KEY) : null;
        removeSessions(sUser.getProfileID(), keptKey, excludeChannelSessions, sUser.getChannelType());
    }

    /**
     * Removes all cached sessions of the profile.
     */
    public static void clearUserSessions(Integer profileID) throws CacheServiceException {
        if (profileID != null) {
            removeSessions(profileID, null, false, null);
        }
    }

    /**
     * Example: with profileID 7, sameChannelOnly true and channelType "web", an entry for profile
     * 7 on "mobile" is kept and one on "web" is deleted; with sameChannelOnly false, both are
     * deleted.
     */
    private static void removeSessions(int profileID, Object keptKey, boolean sameChannelOnly,
            String channelType) throws CacheServiceException {
        ICacheService service = cacheService;
        if (service == null || !isSessionCacheOn(service)) {
            return;
        }
        Set<Object> keys = service.keySet(CacheConstants.SECURE_USER);
        if (keys == null) {
            return;
        }
        for (Object key : keys) {
            if (key == null || key.equals(keptKey)) {
                continue;
            }
            Object value = service.get(CacheConstants.SECURE_USER, key);
            // An entry removed since keySet was read (get returns null), or one holding another
            // type, is skipped.
            if (!(value instanceof SecureUser)) {
                continue;
            }
            SecureUser session = (SecureUser) value;
            if (session.getProfileID() != profileID
                    || (sameChannelOnly && !Objects.equals(channelType, session.getChannelType()))) {
                continue;
            }
            service.delete(CacheConstants.SECURE_USER, key);
        }
    }

    private static boolean isSessionCacheOn(ICacheService service) throws CacheServiceException {
        return service.isRegistered(CacheConstants.SECURE_USER) && service.isEnabled(CacheConstants.SECURE_USER);
    }
}
