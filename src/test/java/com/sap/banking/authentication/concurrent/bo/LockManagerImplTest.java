/*
 * Exercises LockManagerImpl, a named lock service whose locks show up as Hazelcast ILock objects.
 * holder takes a key on its own thread and coordinates with the test through two latches, so the
 * test can check ownership, refused tryLocks and an unlock by a non-owner while another thread
 * holds the key. lockExists scans the instance's distributed objects for the ILock of a key, which
 * is how destruction is observed. Each test uses a random key so locks never carry over between
 * tests.
 */
package com.sap.banking.authentication.concurrent.bo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hazelcast.core.ILock;
import com.sap.banking.initializers.TestServer;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LockManagerImplTest {

    private final LockManagerImpl locks = TestServer.bean(LockManagerImpl.class);

    /** Starts a thread that takes the key, counts down held, waits for release and unlocks. */
    private Thread holder(String key, CountDownLatch held, CountDownLatch release) {
        // The thread name becomes part of the owner string that getLockOwner reports, which the
        // first test matches.
        Thread thread = new Thread(() -> {
            locks.lock(key);
            held.countDown();
            try {
                // The wait is bounded, so if the test fails before releasing, the holder still
                // unlocks after 10 seconds and the thread ends.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, and the unlock below still runs.
                Thread.currentThread().interrupt();
            }
            locks.unlock(key);
        }, "holder-" + key);
        thread.start();
        return thread;
    }

    private boolean lockExists(String key) {
        // Only an ILock with exactly this name counts; other object types with the same name are
        // ignored.
        return locks.getHzInstance().getDistributedObjects().stream()
                .anyMatch(o -> o instanceof ILock && key.equals(o.getName()));
    }

    @Test
    void aLockHeldByAnotherThreadIsTakenOnceReleased() throws Exception {
        String key = "test-lock-" + UUID.randomUUID();
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Thread thread = holder(key, held, release);
        assertTrue(held.await(10, TimeUnit.SECONDS));

        // The owner string ends with " - holder-" plus the key, which is the holder thread's name.
        assertTrue(locks.getLockOwner(key).endsWith(" - holder-" + key));
        assertFalse(locks.isOwner(key));
        assertFalse(locks.tryLock(key));
        assertFalse(locks.tryLock(key, 100, TimeUnit.MILLISECONDS));
        locks.unlock(key); // not the owner: nothing is released
        // A second refusal shows the stray unlock by a non-owner left the holder's lock in place.
        assertFalse(locks.tryLock(key));

        release.countDown();
        // A 10-second wait lets the holder finish unlocking after the release.
        assertTrue(locks.tryLock(key, 10, TimeUnit.SECONDS));
        assertTrue(locks.isOwner(key));
        locks.unlock(key);
        assertFalse(locks.isOwner(key));
        // With nobody holding the key, getLockOwner gives null.
        assertNull(locks.getLockOwner(key));
        thread.join();
    }

    @Test
    void unlockAndDestroyDestroysOnlyOnTheLastHold() {
        String key = "test-lock-" + UUID.randomUUID();
        locks.lock(key);
        // Taking the lock a second time on the same thread succeeds, so the hold count is now 2.
        locks.lock(key);
        // The first call only drops the hold count to 1, returns false and keeps both the lock
        // object and ownership.
        assertFalse(locks.unlockAndDestroy(key));
        assertTrue(locks.isOwner(key));
        assertTrue(lockExists(key));
        // The last hold is released, the lock object is destroyed, and the call returns true.
        assertTrue(locks.unlockAndDestroy(key));
        assertFalse(locks.isOwner(key));
        assertNull(locks.getLockOwner(key));
        assertFalse(lockExists(key));
        assertFalse(locks.unlockAndDestroy(key)); // not held
    }

    @Test
    void aQueuedLockIsDestroyedOnceItsHolderReleasesIt() throws Exception {
        String key = "test-lock-" + UUID.randomUUID();
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Thread thread = holder(key, held, release);
        assertTrue(held.await(10, TimeUnit.SECONDS));

        // Queues the key for destruction and returns at once; destruction happens later on another
        // thread.
        assertTrue(locks.offerForDestruction(key));
        // Gives the destroyer time to take the key, so the next check sees it kept the held lock.
        Thread.sleep(300);
        assertTrue(lockExists(key)); // held: the destroyer puts it back in the queue
        release.countDown();
        thread.join();
        // Polls for up to 10 seconds, because the destroyer only removes the lock at some point
        // after the holder has released it.
        long end = System.currentTimeMillis() + 10_000;
        while (lockExists(key) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(lockExists(key));
    }
}
