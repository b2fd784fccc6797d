/*
 * Drives SessionLockManagerImpl with one random user per test, whose lock entry sits in the user
 * session lock map under "<profileId>-1". The third argument of lockUserSession is the concurrent
 * login setting: "0" refuses a second session, "1" lets both in without a recorded lock, and "2"
 * lets the new session take over. The tests treat event status 1 as granted and 2 as refused.
 * Because the map entry is written and removed after lockUserSession returns, every step waits
 * with await before the next lock. Every test ends with forceUnlockUserSession so the user's lock
 * is not left behind.
 */
package com.sap.banking.authentication.concurrent.bo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtezo.beans.SecureUser;
import com.sap.banking.authentication.concurrent.SessionLockEvent;
import com.sap.banking.authentication.manager.SessionLockManager;
import com.sap.banking.initializers.TestServer;

import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/**
 * Session locks of users without a channel (the key isUserSessionLocked looks at); the locks are
 * taken and released asynchronously by the session lock processor, so the tests poll.
 */
class SessionLockManagerImplTest {

    /**
     * The concurrent login setting that refuses a second session while one is active.
     */
    private static final String REFUSE = "0";

    private final SessionLockManagerImpl sessions = TestServer.bean(SessionLockManagerImpl.class);

    private static SecureUser newUser() {
        SecureUser user = new SecureUser();
        // A random profile id between 100,000 and 999,999,999, so locks from other tests or runs
        // are not met.
        user.setProfileID(ThreadLocalRandom.current().nextInt(100_000, 1_000_000_000));
        user.setUserType(1);
        return user;
    }

    /**
     * Polls every 20 ms for up to 10 seconds and then asserts, so a condition that never becomes
     * true fails the test instead of hanging it.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean locked(SecureUser user) {
        return sessions.isUserSessionLocked(user.getProfileID(), 1, 0);
    }

    private boolean lockedBy(SecureUser user, String sessionID) {
        // Reads the map directly because isUserSessionLocked does not say which session holds the
        // lock; the key is the profile id plus "-1".
        SessionLockEvent event = (SessionLockEvent) sessions.getHzInstance()
                .getMap(SessionLockManager.USER_SESSION_LOCK_MAP).get(user.getProfileID() + "-1");
        return event != null && Objects.equals(sessionID, event.getSessionID());
    }

    @Test
    void aSecondSessionIsRefusedUntilTheFirstIsUnlocked() throws Exception {
        SecureUser user = newUser();
        // The grant comes back right away, but the map entry only appears later, hence the await
        // before s2 tries.
        assertEquals(1, sessions.lockUserSession(user, "s1", REFUSE).getEventStatus());
        await(() -> lockedBy(user, "s1"));
        // s2 is refused while s1 asking again is still granted, because s1 is the session that
        // holds the lock.
        assertEquals(2, sessions.lockUserSession(user, "s2", REFUSE).getEventStatus());
        assertEquals(1, sessions.lockUserSession(user, "s1", REFUSE).getEventStatus());

        sessions.unlockUserSession(user, "s1");
        // The unlock is also applied later; without this wait s2 could be refused by s1's lock
        // that is still present.
        await(() -> !locked(user));
        assertEquals(1, sessions.lockUserSession(user, "s2", REFUSE).getEventStatus());
        await(() -> lockedBy(user, "s2"));
        sessions.forceUnlockUserSession(user.getProfileID(), 1);
    }

    @Test
    void concurrentLoginSettingAllowsOrTakesOver() throws Exception {
        SecureUser allowed = newUser();
        assertEquals(1, sessions.lockUserSession(allowed, "s1", "1").getEventStatus());
        assertEquals(1, sessions.lockUserSession(allowed, "s2", "1").getEventStatus());
        // With setting "1" both sessions are granted, and no lock is recorded for the user.
        assertFalse(locked(allowed));

        SecureUser user = newUser();
        assertEquals(1, sessions.lockUserSession(user, "s1", "2").getEventStatus());
        await(() -> lockedBy(user, "s1"));
        // With setting "2" the new session is granted, and the await shows the lock moves from s1
        // to s2.
        assertEquals(1, sessions.lockUserSession(user, "s2", "2").getEventStatus());
        await(() -> lockedBy(user, "s2"));
        sessions.forceUnlockUserSession(user.getProfileID(), 1);
    }

    @Test
    void forceUnlockAndClearUserSessionsEndTheActiveSession() throws Exception {
        SecureUser user = newUser();
        sessions.lockUserSession(user, "s1", REFUSE);
        await(() -> locked(user));
        // Takes a profile id and 1 rather than a session id, so it ends whichever session holds
        // the lock.
        sessions.forceUnlockUserSession(user.getProfileID(), 1);
        await(() -> !locked(user));
        assertEquals(1, sessions.lockUserSession(user, "s2", REFUSE).getEventStatus());
        await(() -> lockedBy(user, "s2"));

        // Also ends the active session, so s3 is granted once the lock is gone.
        sessions.clearUserSessions(user, false, false, null);
        await(() -> !locked(user));
        assertEquals(1, sessions.lockUserSession(user, "s3", REFUSE).getEventStatus());
        sessions.forceUnlockUserSession(user.getProfileID(), 1);
    }
}
