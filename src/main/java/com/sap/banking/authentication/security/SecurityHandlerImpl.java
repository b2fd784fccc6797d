/*
 * Decides at login whether a session may become the active one for its user key, and at logout or
 * force unlock marks that session inactive. Every read-modify-write of an entry runs under the
 * cluster-wide lock on that key in the concurrent session map, so two members cannot both claim
 * the same key. Lookups try the map first and then the session table; saves update the map and
 * then insert or update the table row. Each change goes out as a SessionLockEvent so every
 * member's lock processors follow it.
 */
package com.sap.banking.authentication.security;

import com.galtezo.beans.SecureUser;
import com.hazelcast.core.IMap;
import com.sap.banking.authentication.concurrent.PersistentUserSessionEntry;
import com.sap.banking.authentication.concurrent.PersistentUserSessionEntry.SessionStatus;
import com.sap.banking.authentication.concurrent.SessionLockEvent;
import com.sap.banking.authentication.concurrent.bo.SessionLockManagerImpl;
import com.sap.banking.authentication.manager.SessionLockManager;
import com.sap.banking.authentication.security.interfaces.SecurityHandler;
import com.sap.banking.common.cache.interfaces.UserSessionLockAdapter;

import java.net.InetSocketAddress;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The security handler of the session locks (bean securityHandlerImpl). For each user key (see
 * {@link SessionLockEvent#buildUserKey(SecureUser, String)}) it keeps which session is the active
 * one as a {@link PersistentUserSessionEntry} in the concurrent session map of
 * {@link SessionLockManagerImpl}, written through to the database by the
 * {@link UserSessionLockAdapter}. The lock, unlock and force unlock events go out on the force
 * unlock topic, whose session lock processors keep the distributed session lock map.
 * <p>
 * Concurrent login settings: "1" lets a user have concurrent sessions (nothing is locked); "2"
 * lets a new session take over from the active one; with any other value a new session is refused
 * while another session of the same user key is active.
 */
public class SecurityHandlerImpl implements SecurityHandler {

    private static final Logger logger = LoggerFactory.getLogger(SecurityHandlerImpl.class);

    /** Concurrent login setting: concurrent sessions are allowed. */
    public static final String CONCURRENT_LOGIN_ALLOWED = "1";

    /** Concurrent login setting: a new session replaces the active one. */
    public static final String CONCURRENT_LOGIN_REPLACE = "2";

    @Autowired
    private SessionLockManagerImpl sessionLockManager;

    @Autowired
    private UserSessionLockAdapter userSessionLockAdapter;

    @Override
    public boolean processConcurrentLogin(SecureUser sUser, String sessionID, String concurrentLogin) {
        // Setting "1" returns before any lock or entry is touched, so no entry is ever recorded
        // for such sessions.
        if (CONCURRENT_LOGIN_ALLOWED.equals(concurrentLogin)) {
            return true;
        }
        // The channel is part of the key, so the same user on two channels has two independent
        // active sessions.
        String userKey = SessionLockEvent.buildUserKey(sUser, sUser.getChannelType());
        IMap<Object, Object> sessions = sessionMap();
        // IMap.lock locks just this key across the cluster for the calling thread; the finally
        // block releases it on every path, including the early returns.
        sessions.lock(userKey);
        try {
            PersistentUserSessionEntry entry = findEntry(userKey);
            boolean active = entry != null && entry.getSessionStatus() == SessionStatus.ACTIVE;
            // The same session logging in again is accepted without rewriting the entry or
            // publishing any event.
            if (active && Objects.equals(sessionID, entry.getTokenKey())) {
                return true;
            }
            // Example: with "42-1" active for session A, a login by session B with setting "0"
            // returns false and leaves A's entry untouched.
            if (active && !CONCURRENT_LOGIN_REPLACE.equals(concurrentLogin)) {
                return false;
            }
            if (active) {
                // The session taking over releases the lock of the one it replaces.
                publish(new SessionLockEvent(2, userKey, null, serverID(), serverID()));
            }
            // An inactive entry is reused and keeps its createdTime; only a key never seen before
            // gets a new entry.
            boolean isNew = entry == null;
            if (isNew) {
                entry = new PersistentUserSessionEntry();
                entry.setCacheKey(userKey);
                entry.setCreatedTime(LocalDateTime.now());
            }
            entry.setProfileId(String.valueOf(sUser.getProfileID()));
            entry.setChannelId(sUser.getChannelType());
            entry.setAgentId(sUser.getAgent() == null ? null : String.valueOf(sUser.getAgent().getProfileID()));
            entry.setTokenKey(sessionID);
            entry.setLocale(sUser.getLocaleLanguage());
            entry.setSessionStatus(SessionStatus.ACTIVE);
            save(entry);
            // Published while the key lock is still held and after the entry is saved, so no other
            // login for this key can come between the save and the event.
            publish(new SessionLockEvent(1, sUser, sessionID, serverID(), serverID(),
                    sUser.getChannelType(), concurrentLogin));
            return true;
        } finally {
            sessions.unlock(userKey);
        }
    }

    /**
     * Ends the active session of the user's key, or with clearAllSessions of every key of the
     * user (all channels), and releases their session locks.
     */
    @Override
    public void processLogoutForConcurrentUserFlow(SecureUser sUser, boolean clearAllSessions) {
        String userKey = SessionLockEvent.buildUserKey(sUser, sUser.getChannelType());
        List<String> keys = new ArrayList<String>();
        if (clearAllSessions) {
            // Every key built for this user, with any agent or channel, starts with this prefix.
            // Matching the prefix alone or the prefix plus "-" means "42-1" matches "42-1" and
            // "42-1-Web" but not "42-10", which belongs to another user type.
            String prefix = sUser.getProfileID() + "-" + sUser.getUserType();
            // keySet gathers the keys of the whole map from the cluster, so this scan grows with
            // the number of stored sessions.
            for (Object key : sessionMap().keySet()) {
                if (prefix.equals(key) || String.valueOf(key).startsWith(prefix + "-")) {
                    keys.add((String) key);
                }
            }
        } else {
            keys.add(userKey);
        }
        for (String key : keys) {
            // Each key is ended under its own lock, one after another, as a plain unlock (type 0).
            endSession(key, 0);
        }
    }

    @Override
    public void forceUnlockConcurrentSession(String userKey) {
        // Takes the same path as logout but sends event type 2, the force unlock, instead of 0.
        endSession(userKey, 2);
    }

    /**
     * Marks the key's session inactive and sends the unlock (0) or force unlock (2) event.
     */
    private void endSession(String userKey, int eventType) {
        IMap<Object, Object> sessions = sessionMap();
        sessions.lock(userKey);
        try {
            PersistentUserSessionEntry entry = findEntry(userKey);
            // An entry that is missing or already inactive is not saved again, but the event below
            // is still published.
            if (entry != null && entry.getSessionStatus() == SessionStatus.ACTIVE) {
                entry.setSessionStatus(SessionStatus.INACTIVE);
                save(entry);
            }
            // The unlock names the session it ends, as a lock is released only by the session
            // holding it.
            publish(new SessionLockEvent(eventType, userKey, entry == null ? null : entry.getTokenKey(),
                    serverID(), serverID()));
        } finally {
            sessions.unlock(userKey);
        }
    }

    private PersistentUserSessionEntry findEntry(String userKey) {
        // A miss in the cluster map falls back to the table; a failed table read is only logged
        // and counts as no entry, so a login then creates a fresh one.
        PersistentUserSessionEntry entry = sessionLockManager.getPersistentUserSessionEntry(userKey);
        if (entry == null) {
            try {
                entry = userSessionLockAdapter.fetchEventFromTable(userKey);
            } catch (Exception e) {
                logger.warn("Unable to read the session entry " + userKey, e);
            }
        }
        return entry;
    }

    private void save(PersistentUserSessionEntry entry) {
        // The map is updated first and always; a table failure is only logged, so map and table
        // can differ until the next save succeeds.
        entry.setUpdatedTime(LocalDateTime.now());
        sessionLockManager.addPersistentUserSession(entry.getCacheKey(), entry);
        try {
            // Chooses between insert and update by reading the row first, as a separate call
            // before the write.
            if (userSessionLockAdapter.fetchEventFromTable(entry.getCacheKey()) == null) {
                userSessionLockAdapter.persistSessionEntry(entry);
            } else {
                userSessionLockAdapter.updateSessionEntry(entry);
            }
        } catch (Exception e) {
            logger.warn("Unable to store the session entry " + entry.getCacheKey(), e);
        }
    }

    private void publish(SessionLockEvent event) {
        sessionLockManager.getHzInstance().getTopic(SessionLockManager.FORCE_UNLOCK_TOPIC).publish(event);
    }

    private IMap<Object, Object> sessionMap() {
        return sessionLockManager.getHzInstance().getMap(SessionLockManager.CONCURRENT_USER_SESSION_MAP);
    }

    /**
     * This member's address, "address:port".
     */
    private String serverID() {
        // Taken from the local cluster member on each call, so it names the member this handler
        // runs on.
        InetSocketAddress isa = sessionLockManager.getHzInstance().getCluster().getLocalMember()
                .getInetSocketAddress();
        // Address and port joined by a colon, the form that SessionLockEvent splits at its last
        // colon to get the IP address.
        return isa.getAddress().getHostAddress() + ":" + isa.getPort();
    }
}
