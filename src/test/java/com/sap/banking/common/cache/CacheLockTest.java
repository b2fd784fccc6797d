/*
 * Checks that a CacheLock on Hazelcast instance "hazelcastInstance_1", under a random name, keeps
 * readers out while its write lock is held. The test thread takes the write lock and is refused a
 * read lock with IllegalLockStateException. A reader on another thread then blocks until the
 * release and reports READ_LOCK as its state. Afterwards no locks remain, and releasing again
 * throws.
 */
package com.sap.banking.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.hazelcast.core.HazelcastInstance;
import com.sap.banking.common.cache.exceptions.IllegalLockStateException;
import com.sap.banking.initializers.TestServer;

class CacheLockTest {

    @Test
    void aWriteLockKeepsReadersOutUntilItIsReleased() throws Exception {
        HazelcastInstance hz = TestServer.bean("hazelcastInstance_1", HazelcastInstance.class);
        CacheLock lock = new CacheLock(hz, "lock-" + UUID.randomUUID(), "test");
        lock.getWriteLock();
        // Even the thread holding the write lock cannot also take a read lock.
        assertThrows(IllegalLockStateException.class, lock::getReadLock);
        CompletableFuture<Integer> reader = CompletableFuture.supplyAsync(() -> {
            try {
                lock.getReadLock();
                // The state is read inside the reader, by that thread's id, before it releases.
                int state = lock.checkLockState(Thread.currentThread().getId(), CacheLock.READ_LOCK);
                lock.releaseLock();
                return state;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // After 300 ms the reader is still not done, which shows it is blocked rather than just
        // slow.
        Thread.sleep(300);
        assertFalse(reader.isDone());
        assertTrue(lock.checkLockState(CacheLock.WRITE_LOCK));
        lock.releaseLock();
        assertEquals(CacheLock.READ_LOCK, reader.get(10, TimeUnit.SECONDS));
        // Zero shows both the write and the read lock were released.
        assertEquals(0, lock.checkLocks());
        assertThrows(IllegalLockStateException.class, lock::releaseLock);
    }
}
