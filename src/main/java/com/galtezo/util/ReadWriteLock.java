/*
 * Wraps a ReentrantReadWriteLock and counts, under its own monitor, the holds of all threads
 * together. The first hold records the time and registers the lock with HangingLockDetector; the
 * last release unregisters it. Each get must be paired with the matching release, since read and
 * write holds share one count. checkIfPossiblyHung measures from the first hold, so a lock kept
 * busy by overlapping readers is reported even when each reader is brief.
 */
package com.galtezo.util;

import com.galtezo.util.logging.DebugLog;
import com.sap.banking.common.util.HangingLockDetector;

import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

/**
 * A named reentrant read-write lock that the hanging lock detector watches. While any thread
 * holds it, it is registered with {@link HangingLockDetector}, whose checks report it in the
 * DebugLog once it has been held longer than its limit, as its holder may then be hung.
 */
public class ReadWriteLock {

    private final String name;
    private final long hangLimitMillis;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /** Holds of all threads, read and write; the lock is registered while this is above 0. */
    private int holds;
    /** When the lock went from free to held. */
    private long heldSince;

    /**
     * @param name the name the reports give
     * @param hangLimitMillis how long the lock may be held before it is reported
     */
    public ReadWriteLock(String name, long hangLimitMillis) {
        this.name = name;
        this.hangLimitMillis = hangLimitMillis;
    }

    public void getReadLock() {
        lock.readLock().lock();
        // Counted only once the lock is obtained, so a thread still waiting is not counted.
        acquired();
    }

    public void releaseReadLock() {
        // The reverse order of getReadLock: counted down first, then unlocked.
        released();
        lock.readLock().unlock();
    }

    public void getWriteLock() {
        lock.writeLock().lock();
        acquired();
    }

    public void releaseWriteLock() {
        released();
        lock.writeLock().unlock();
    }

    // The detector calls checkIfPossiblyHung while it holds its list, so the list is changed here
    // outside this object's monitor.
    private void acquired() {
        boolean first;
        synchronized (this) {
            // The test uses the value before the increment, so only the change from 0 to 1 counts
            // as the first hold and sets heldSince.
            first = holds++ == 0;
            if (first) {
                heldSince = System.currentTimeMillis();
            }
        }
        if (first) {
            HangingLockDetector.register(this);
        }
    }

    private void released() {
        boolean last;
        synchronized (this) {
            // Reentrant write holds, and reads by the write holder, each add a hold, so holds
            // reaches 0 only when every get has been matched.
            last = --holds == 0;
        }
        if (last) {
            HangingLockDetector.unregister(this);
        }
    }

    /**
     * Reports the lock in the DebugLog, at level WARNING, when it has been held longer than its
     * limit.
     */
    public void checkIfPossiblyHung() {
        long heldMillis;
        synchronized (this) {
            // A free lock is never reported, however old heldSince is.
            if (holds == 0) {
                return;
            }
            // Read under the monitor together with holds, so the two are consistent: a first hold
            // at 10000 ms checked at 16000 ms gives 6000.
            heldMillis = System.currentTimeMillis() - heldSince;
        }
        // Strictly greater: with a limit of 5000, 6000 is reported and 5000 is not; the write and
        // read state in the message is read at logging time, outside the monitor.
        if (heldMillis > hangLimitMillis) {
            DebugLog.log(Level.WARNING, "ReadWriteLock " + name + " has been held for " + heldMillis
                    + " ms (limit " + hangLimitMillis + " ms, write locked: " + lock.isWriteLocked()
                    + ", read holds: " + lock.getReadLockCount() + "); its holder may be hung.");
        }
    }
}
