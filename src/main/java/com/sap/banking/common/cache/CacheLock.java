package com.sap.banking.common.cache;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;
import com.hazelcast.core.ISemaphore;
import com.sap.banking.common.cache.exceptions.IllegalLockStateException;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A cluster read/write lock built from a Hazelcast ISemaphore and ILock. Each reader takes one
 * permit. A writer takes the mutex, then all maxPermits permits. Ownership records live in this
 * instance, keyed by thread ID. A thread may hold at most one lock, read or write, on an instance
 * at a time.
 */
public class CacheLock implements Serializable {

    // When set, illegal lock usage is logged together with a stack trace.
    public static boolean trace = true;

    /*
     * Semaphore whose permits represent the read locks. A write lock acquires all permits.
     */
    private ISemaphore semaphore = null;

    /*
     * Lock used to provide mutually exclusive blocking of other (reader or writer)
     * threads while a write lock is being acquired.
     */
    private ILock writeLock = null;

    /*
     * Maximum number of read locks available. Used as the number of permits to
     * be acquired while attempting to get a write lock.
     */
    private int maxPermits = 0;

    /*
     * String that uniquely identifies the server for which this
     * instance of the cache was created.
     */
    private String serverId = null;

    /*
     * Owner (Thread ID) of the write lock, if a write lock is being held.
     * Used to prevent multiple write locks or acquiring a read lock at the
     * same time.
     */
    private long writeLockOwner;

    /*
     * Indicator whether a write lock is being held. Used to prevent
     * multiple write locks or acquiring a read lock at the same time.
     */
    private boolean writeLockHeld = false;

    /*
     * Timestamp of when the write lock was acquired.
     */
    private long writeLockTime = 0;

    /*
     * List of thread IDs and timestamps that hold a read lock.
     * The thread IDs are used to prevent multiple read locks or
     * acquiring a write lock at the same time.
     */
    private Map<Long, Long> readLockOwners = null;

    /*
     * This holds the key for the cache item on which we are locking.
     */
    private String _lockId = null;

    /*
     * This holds the number of threads currently waiting to acquire a lock.
     */
    private AtomicInteger waiters = new AtomicInteger(0);

    private static final String WL_ACQ_WL                   = "Thread holding a write lock attempted to acquire another write lock.";
    private static final String WL_ACQ_RL                   = "Thread holding a write lock attempted to acquire a read lock.";
    private static final String RL_ACQ_RL                   = "Thread holding a read lock attempted to acquire another read lock.";
    private static final String RL_ACQ_WL                   = "Thread holding a read lock attempted to acquire a write lock.";
    private static final String WRITE_LOCK_RELEASE_NOT_OWNED = "Thread not owning write lock attempted to release it.";
    private static final String READ_LOCK_RELEASE_NOT_OWNED = "Thread not owning read lock attempted to release it.";

    /*
     * States for lock acquisition.
     * NO_LOCK   - no lock is being held
     * READ_LOCK - a read lock is being held
     * WRITE_LOCK - a write lock is being held
     * INVALID - the calling thread does not hold the same type of lock on the object
     * as the type requested.
     */
    public static final int NO_LOCK              = 0;
    public static final int READ_LOCK            = 1;
    public static final int WRITE_LOCK           = 2;
    public static final int INVALID              = 3;

    public CacheLock(HazelcastInstance hzInstance, String lockId, String serverId) throws Exception {

        super();
        String thisMethod = "CacheLock.Constructor";

        // Sanity check
        if (hzInstance == null) {
            throw new NullPointerException(thisMethod + ": Cannot construct object. Require a valid Hazelcast instance.");
        }

        this.serverId = serverId;
        _lockId = lockId;

        // Integer.MAX_VALUE permits leave readers practically unbounded. A writer must acquire
        // this same count, so it waits until every reader has released.
        maxPermits = Integer.MAX_VALUE;

        // Get handles to the lock and semaphore
        hzInstance.getConfig().getSemaphoreConfig(this.getSemaphoreId(lockId)).setInitialPermits(maxPermits);
        // The permit count is configured before the semaphore is first obtained, so the count is
        // in place when the semaphore is created.
        semaphore = hzInstance.getSemaphore(this.getSemaphoreId(lockId));
        // Names come from prefixing lockId. For example, lockId "acct" gives semaphore "Sacct" and
        // lock "Macct", so every node using the same lockId shares both.
        writeLock = hzInstance.getLock(this.getLockId(lockId));

        if (semaphore == null) {
            throw new NullPointerException(serverId + thisMethod + "Could not get a handle to semaphore " + this.getSemaphoreId(lockId) + ".");
        }
        if (writeLock == null) {
            throw new NullPointerException(serverId + thisMethod + "Could not get a handle to lock " + this.getLockId(lockId) + ".");
        }

        readLockOwners = new ConcurrentHashMap<Long, Long>();
        writeLockOwner = 0;

    }

    public void getReadLock() throws IllegalLockStateException, InterruptedException {

        String thisMethod = "CacheLock.getReadLock";
        // Incremented before the checks, so each exit below must decrement it, including the
        // exception paths.
        this.waiters.incrementAndGet();

        //////////////////////////////////
        // Do application level checks //
        //////////////////////////////////

        // Check whether the thread holding a write lock is trying to acquire a read lock
        if ((writeLockHeld) && (writeLockOwner == Thread.currentThread().getId())) {
            this.waiters.decrementAndGet();
            if (trace) {
                CacheService.logError(WL_ACQ_RL + "\n" + getStackTrace());
            }
            throw new IllegalLockStateException(serverId + "CacheLock.getReadLock", WL_ACQ_RL);
        }

        // Check whether the thread holding a read lock is trying to acquire another read lock
        if (readLockOwners.containsKey(Thread.currentThread().getId())) {
            this.waiters.decrementAndGet();
            if (trace) {
                CacheService.logError(RL_ACQ_RL + "\n" + getStackTrace());
            }
            throw new IllegalLockStateException(serverId + "CacheLock.getReadLock", RL_ACQ_RL);
        }

        // This must acquire lock such that only one thread can acquire lock at a time
        // Otherwise, without this lock being held, a write lock will acquire all permits, and
        // thread A will find a permit, but it will then being blocked while waiting for thread
        // B, who will then be blocked waiting for the permit that thread A found. This will result
        // in a deadlock.
        writeLock.lock();

        // Reached only while holding the mutex. While a writer is waiting on or holding the
        // permits it keeps the mutex, so new readers block at lock() instead of taking permits.
        try {

            // Acquire a read lock in the semaphore
            semaphore.acquire();
            // The timestamp is the acquire time. checkPendingLocks and dumpState use it to compute
            // how long the lock has been held.
            readLockOwners.put(Thread.currentThread().getId(), System.currentTimeMillis());

        } finally {
            // Release the lock so that other threads can acquire read locks
            writeLock.unlock();
            // Runs even if acquire is interrupted. In that case no owner entry was recorded and
            // the mutex is still released.
            this.waiters.decrementAndGet();
        }

    }

    public void getWriteLock() throws IllegalLockStateException, InterruptedException {

        String thisMethod = "CacheLock.getWriteLock";
        this.waiters.incrementAndGet();

        //////////////////////////////////
        // Do application level checks //
        //////////////////////////////////

        long thread = Thread.currentThread().getId();

        // Check whether the thread holding a write lock is trying to acquire another write lock
        if ((writeLockHeld) && (writeLockOwner == thread)) {
            this.waiters.decrementAndGet();
            if (trace) {
                CacheService.logError(WL_ACQ_WL + "\n" + getStackTrace());
            }
            throw new IllegalLockStateException(serverId + "CacheLock.getWriteLock", WL_ACQ_WL);
        }

        // Check whether the thread holding a read lock is trying to acquire a write lock
        if (readLockOwners.containsKey(thread)) {
            this.waiters.decrementAndGet();
            if (trace) {
                CacheService.logError(RL_ACQ_WL + "\n" + getStackTrace());
            }
            throw new IllegalLockStateException(serverId + "CacheLock.getWriteLock", RL_ACQ_WL);
        }

        // Get the write lock and then the semaphore. If the same thread acquires the
        // write lock first, and then gets the semaphore, there is no capability for
        // other threads to acquire a permit and block the current thread for an
        // indefinite period.
        writeLock.lock();

        try {
            // Acquire all permits in the semaphore
            semaphore.acquire(maxPermits);
        } catch (InterruptedException e) {
            // Give up the mutex and the waiter slot so other threads can proceed
            writeLock.unlock();
            this.waiters.decrementAndGet();
            throw e;
        }
        // Reached only once every reader has released. The mutex stays locked until releaseLock,
        // which keeps new readers out.
        writeLockHeld = true;
        // Ownership is by thread ID, so releaseLock must be called from this same thread.
        writeLockOwner = Thread.currentThread().getId();
        writeLockTime = System.currentTimeMillis();

        this.waiters.decrementAndGet();

    }

    public void releaseLock() throws IllegalLockStateException, InterruptedException {

        // This call will release the calling thread's read or write lock. If the
        // calling thread does not hold the lock, an IllegalLockStateException is thrown.
        String thisMethod = "CacheLock.releaseLock";

        // Only this flag chooses the path. While any thread holds the write lock, a reader calling
        // release gets the write-lock error.
        if (writeLockHeld) {

            if (writeLockOwner != Thread.currentThread().getId()) {

                // Only the lock owner can release the lock
                if (trace) {
                    CacheService.logError(WRITE_LOCK_RELEASE_NOT_OWNED + "\n" + getStackTrace());
                }
                throw new IllegalLockStateException(serverId + "CacheLock.releaseLock", WRITE_LOCK_RELEASE_NOT_OWNED);

            } else {

                int permitsToRelease = 0;

                // There is no way to check whether this thread really holds a write lock
                // or not. If we are in fact holding a write lock, then the last check
                // of the number of available permits before a write lock is acquired
                // should be zero.
                int availablePermits = semaphore.availablePermits();
                // If any permit is available, none are released. Only the flag and the mutex are
                // reset.
                if (availablePermits > 0) {
                    CacheService.logWarning("CacheLock.releaseLock: Permits appear to have been released elsewhere while holding a write lock.");
                } else {
                    //Releasing all the permits
                    permitsToRelease = maxPermits;
                }

                try {
                    if (permitsToRelease > 0) {
                        semaphore.release(permitsToRelease);
                    }
                } finally {
                    // The finally clears the flag and unlocks the mutex even if releasing permits
                    // throws. The mutex must be unlocked by the thread that locked it in
                    // getWriteLock.
                    writeLockHeld = false;
                    writeLock.unlock();
                }

            }

        } else {

            if (!readLockOwners.containsKey(Thread.currentThread().getId())) {

                if (trace) {
                    CacheService.logError(READ_LOCK_RELEASE_NOT_OWNED + "\n" + getStackTrace());
                }
                throw new IllegalLockStateException(serverId + "CacheLock.releaseLock", READ_LOCK_RELEASE_NOT_OWNED);

            } else {

                // Guard so releasing never pushes the available permits above maxPermits.
                if (semaphore.availablePermits() < maxPermits) {
                    semaphore.release();
                }
                // The owner entry is removed only after the permit is returned.
                readLockOwners.remove(Thread.currentThread().getId());

            }

        }

    }

    /**
     * Get the number of threads currently waiting to acquire a lock, read or write.
     */
    public int getWaiters() {

        // Counts threads between the increment and decrement in the get methods. This includes
        // threads still being checked, not only blocked ones.
        return this.waiters.intValue();

    }

    private String getSemaphoreId(String lockId) {
        return ("S" + lockId);
    }

    private String getLockId(String lockId) {
        return ("M" + lockId);
    }

    /**
     * getWriteLock acquires and releaseLock returns this many permits. Change it only while no
     * lock is held, or the two counts differ.
     */
    public void setMaxPermits(int permits) {
        maxPermits = permits;
    }

    public int getMaxPermits() {
        return maxPermits;
    }

    /**
     * Checks the number of read and write locks
     * @return the number of locks active in this lock
     */
    public int checkLocks() {
        // A write lock counts as one, plus one per reader thread. For example, 3 readers and no
        // writer give 3.
        int numLocks = 0;
        if (this.writeLockHeld) {
            numLocks++;
        }
        numLocks += readLockOwners.size();

        return (numLocks);
    }

    /**
     * Check whether the calling thread owns a lock
     *
     * @param threadId - The thread ID for which the caller wishes to check lock ownership.
     * @param lockType - Indicate a a particular type of lock (read, write, none)
     * @return The lock state requested (read, write, none)
     */
    public int checkLockState(long threadId, int lockType) {

        // Returns the requested type only when the thread holds exactly that lock and no
        // conflicting one, otherwise INVALID. A lockType other than NO_LOCK, READ_LOCK or
        // WRITE_LOCK returns NO_LOCK.
        int state = NO_LOCK; // Default to no lock held.

        if (lockType == WRITE_LOCK) {
            if (this.writeLockHeld) {
                // Even if we own the write lock, it is possible that the user is interested in whether they hold the read lock
                // If there are read locks held, return INVALID
                if (this.writeLockOwner == threadId && readLockOwners.size() == 0) {
                    state = WRITE_LOCK;
                } else {
                    state = INVALID;
                }
            } else {
                state = INVALID;
            }
        }

        if (lockType == READ_LOCK) {
            if (readLockOwners.containsKey(threadId)) {
                if (!writeLockHeld) {
                    state = READ_LOCK;
                } else {
                    // It is possible for the thread to hold a read lock and a write lock.
                    // This needs to return INVALID in this case.
                    state = INVALID;
                }
            } else {
                state = INVALID;
            }
        }

        if (lockType == NO_LOCK) {
            // For a NO_LOCK query, NO_LOCK is returned only if the thread holds neither lock.
            if ((this.writeLockHeld) && (this.writeLockOwner == threadId)) {
                state = INVALID;
            }

            if (readLockOwners.containsKey(threadId)) {
                state = INVALID;
            }
        }

        return (state);
    }

    /**
     * Check whether there are locks of a certain type currently held on this object.
     *
     * @param lockType - The type of lock (read, write) that we are looking for
     * @return - The indicator of whether there are locks being held of the requested type.
     */
    public boolean checkLockState(int lockType) throws Exception {

        String thisMethod = "CacheLock.checkLockState";

        // Accepts only READ_LOCK and WRITE_LOCK. Any other value throws.
        if (lockType == READ_LOCK) {
            if (readLockOwners.size() > 0) {
                return (true);
            } else {
                return (false);
            }
        } else if (lockType == WRITE_LOCK) {
            if (this.writeLockHeld) {
                return (true);
            } else {
                return (false);
            }
        } else {

            throw new IllegalArgumentException(thisMethod + ": Invalid lock type.");
        }

    }

    /**
     * Check for whether anyone is currently holding a lock more than the time specified.
     *
     * @param time - The time in milliseconds that we are testing against.
     * @return Indicator whether one or more threads have been holding locks for more than the time parameter specified.
     */
    public boolean checkPendingLocks(int time) {

        String thisMethod = "CacheLock.checkPendingLocks";

        boolean pending = false;
        long now = System.currentTimeMillis();

        // time is in milliseconds. For example, time 5000 with the write lock held for 7200 ms
        // warns and returns true.
        if ((this.writeLockHeld) && ((now - writeLockTime) > time)) {
            pending = true;
            CacheService.logWarning(thisMethod + ":  Lock Id: " + this._lockId + ": Write lock is being held for more than " + (now - writeLockTime) + " milli-seconds.");
        }

        // The ConcurrentHashMap iterator does not throw while readers are added or removed, but it
        // may miss those changes.
        Iterator<Long> i = readLockOwners.keySet().iterator();
        int pendingCount = 0;
        while (i.hasNext()) {
            Long tid = i.next();
            Long lTime = readLockOwners.get(tid);
            // The read lock may have been released since the key was read
            if (lTime != null && (now - lTime) > time) {
                pending = true;
                pendingCount++;
            }
        }
        if (pendingCount > 0) {
            // Only the count of stale read locks is logged, not their thread IDs.
            CacheService.logWarning(thisMethod + ": Lock Id: " + this._lockId + ": " + pendingCount + " read lock(s) being held for more than " + time + " milli-seconds.");
        }

        return (pending);
    }

    /**
     * Dump the state of the CacheLock object
     */
    public StringBuffer dumpState() throws Exception {

        Date date = new Date(System.currentTimeMillis());
        String dateString = null;
        try {
            // SimpleDateFormat is not thread-safe, so a new one is made for each call.
            dateString = new SimpleDateFormat("yyyy MM dd HH:mm:ss").format(date).toString();
        } catch (Exception e) {
            // Any exception in formatting is suppressed.
            // Implies that the dateString will be null - which is expected.
        }

        StringBuffer output = new StringBuffer("\n\n" + "************************************************************" + "\n");
        output.append("Cache Lock state on server " + serverId + " at " + dateString);
        output.append("\n" + "************************************************************" + "\n");

        output.append("\nLock Id: " + this._lockId + ":\n");

        // A local copy, so the write-lock check and the text below it use a single read of the
        // flag.
        boolean writeLockHeld = this.writeLockHeld;
        long now = System.currentTimeMillis();

        if (writeLockHeld) {
            output.append("Write lock is being held by thread: " + writeLockOwner + " since " + (now - writeLockTime) + " milliseconds.\n");
        } else {
            output.append("Write lock is not being held.\n");
        }

        // Permits are read before the reader list. If locks change between the reads, the two
        // figures can disagree.
        int permits = semaphore.availablePermits();
        int size = readLockOwners.size();
        output.append("Read lock is being held by " + size + " thread(s).\n");

        if (size > 0) {
            output.append(" [(TID: TIME_HELD_MILLISEC) : ");
            now = System.currentTimeMillis();
            Iterator<Long> i = readLockOwners.keySet().iterator();
            while (i.hasNext()) {
                Long tid = i.next();
                Long timestamp = readLockOwners.get(tid);
                if (timestamp != null) {
                    output.append('(').append(tid).append(':').append(now - timestamp.longValue()).append("), ");
                }
            }
            output.append(']');
        }

        output.append("\nAvailable permits in semaphore: " + permits);

        output.append("\n" + "************************************************************" + "\n\n");

        return (output);
    }

    private String getStackTrace() {
        StringBuffer buf = new StringBuffer("Stack trace:\n");
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        int i = 0;
        for (StackTraceElement e : trace) {
            // Limit the stack trace to 100 elements when writing the entry into the log
            if (i == 100) {
                buf.append(trace.length - i + " more...").append("\n");
                break;
            }
            buf.append(e.toString()).append("\n");
            i++;
        }
        return (buf.toString());
    }


}
