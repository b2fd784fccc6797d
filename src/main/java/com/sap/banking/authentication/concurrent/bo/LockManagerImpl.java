package com.sap.banking.authentication.concurrent.bo;

import com.hazelcast.core.HazelcastInstance;
import com.sap.banking.authentication.concurrent.annotations.LockManagerComponent;
import com.sap.banking.authentication.concurrent.interfaces.ILockManager;
import com.sap.banking.authentication.manager.LockManager;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * BO wrapper to access the LockManager object
 * 
 */
@LockManagerComponent
public class LockManagerImpl implements ILockManager {
	/**
	 * Only initialize passes this to LockManager, so it must be set before initialize, which reads
	 * the local cluster member from it. All lock state lives in the static LockManager, so every
	 * instance of this class shares it.
	 */
	protected HazelcastInstance hzInstance = null;

	public LockManagerImpl() {
	}

	public HazelcastInstance getHzInstance() {
		return hzInstance;
	}

	@Autowired
	@Qualifier("hazelcastInstance_1")
	public void setHzInstance(HazelcastInstance mHzInstance) {
		this.hzInstance = mHzInstance;
	}

	/**
	 * Discards the result of LockManager.destroy; isDestroy returns it.
	 */
	public void destroy(String key) throws Exception {
		LockManager.destroy(key);
	}

	@Override
	public void initialize(HashMap settings) throws Exception {
		// A second call, from this or any other instance, returns at once and ignores the new
		// settings and instance.
		LockManager.initialize(settings, hzInstance);
	}

	@Override
	public void shutDownAll() throws Exception {
		LockManager.shutdownAll();
	}

	public boolean isInitialized() {
		return LockManager.isInitialized();
	}

	/**
	 * The lock method is used to obtain the lock on the supplied
	 * <code>key</code>. This method is a blocking method and will not return
	 * until the lock has been obtained. You may optionally log the returned
	 * String from {@link #getLockOwner(String)} to determine the name of the
	 * Thread that is blocking, the name of the App Server or the Host that is
	 * blocking. This is a global lock.
	 * 
	 * @param key
	 *            the key to lock
	 */
	public void lock(String key) {
		LockManager.lock(key);
	}

	/**
	 * The lockInterruptibly method is used to obtain the lock on the supplied
	 * <code>key</code> unless interrupted. This method is a blocking method and
	 * will not return until the lock has been obtained. You may optionally log
	 * the returned String from {@link #getLockOwner(String)} to determine the
	 * name of the Thread that is blocking, App Server or Host that is blocking.
	 * If an InterruptedException is thrown, the lock was not obtained. This is
	 * a global lock.
	 * 
	 * @param key
	 *            the key to lock interruptibly
	 */
	public void lockInterruptibly(String key) throws InterruptedException {
		LockManager.lockInterruptibly(key);
	}

	/**
	 * The tryLock method is used to attempt to obtain the lock on the supplied
	 * <code>key</code>. This method is a non-blocking method. If the lock is
	 * obtained, this method will return true. Otherwise, it will return false.
	 * This is a global lock
	 * 
	 * @param key
	 *            the key to try to lock
	 * @return true if the lock was obtained; false otherwise
	 */
	public boolean tryLock(String key) {
		return LockManager.tryLock(key);
	}

	/**
	 * The tryLock method is used to attempt to obtain the lock on the supplied
	 * <code>key</code>. This method is may be a blocking method depending on
	 * the time and timeunit specified If the lock is obtained, this method will
	 * return true. Otherwise, it will return false. This is a global lock.
	 * 
	 * @param key
	 *            the key to try to lock
	 * @return true if the lock was obtained; false otherwise
	 */
	public boolean tryLock(String key, long time, TimeUnit unit) throws InterruptedException {
		return LockManager.tryLock(key, time, unit);
	}

	/**
	 * The unlock method is used to release the lock on the supplied
	 * <code>key</code>. If the calling Thread does not hold the lock, nothing
	 * is unlocked.
	 * 
	 * @param key
	 */
	public void unlock(String key) {
		// Holds are counted per thread: a key locked twice needs two unlock calls before other
		// threads can take it.
		LockManager.unlock(key);
	}

	/**
	 * The unlockAndDestroy method is used to release the lock on the supplied
	 * <code>key</code> and destroys the underlying ILock object.
	 * 
	 * WARNING!! IMPORTANT!! There is no guarantees that this operation can
	 * prevent a race condition from another thread or node. Use unlock if you
	 * are not sure. This method is used when you know for sure that noone else
	 * is going to use the same LockManager Key otherwise they will be blocked
	 * when calling lock until the Key is added back again. This operation will
	 * cause libraries that depend on IDs for locking to possibly get in a
	 * deadlock of waiting. You have been warned.
	 * 
	 * @param key
	 *            the key to unlock
	 */
	public boolean unlockAndDestroy(String key) {
		// Returns false and keeps the lock when this thread holds it more than once; only the last
		// hold destroys it.
		return LockManager.unlockAndDestroy(key);
	}

	/**
	 * The enqueueForDestruction will block the caller until there is room to
	 * add the key back into the queue.
	 * 
	 * @param key
	 * @throws InterruptedException
	 */
	public void enqueueForDestruction(String key) throws InterruptedException {
		// The queue is a LinkedBlockingQueue with no set capacity, so this waits only once
		// Integer.MAX_VALUE keys are queued.
		LockManager.enqueueForDestruction(key);
	}

	/**
	 * The offerForDestruction will attempt to add the key into the queue. If
	 * the queue is full, it will fail immediately and return false.
	 * 
	 * @param key
	 */
	public boolean offerForDestruction(String key) {
		return LockManager.offerForDestruction(key);
	}

	/**
	 * The offerForDestruction will attempt to add the key into the queue. If
	 * the queue is full, it will try to add it for the specified time and then
	 * fail and return false.
	 * 
	 * @param key
	 * @throws InterruptedException
	 */
	public boolean offerForDestruction(String key, long timeout, TimeUnit unit)
			throws InterruptedException {
		return LockManager.offerForDestruction(key, timeout, unit);
	}

	/**
	 * The getLockOwner method returns a debugging-message that lock owner for
	 * the specified key. It is meant for debugging purposes and it should not
	 * be parsed for program logic!
	 * 
	 * @param key
	 *            the key to get the lock owner for
	 * @return debugging WARNING message that lock owner for the key. Should not
	 *         be parsed!
	 */
	public String getLockOwner(String key) {
		// Null when no thread has the key registered.
		return LockManager.getLockOwner(key);
	}

	/**
	 * The isOwner method determines if the current thread owns the specified
	 * lock
	 * 
	 * @param key
	 * @return true if current thread owns lock
	 */
	public boolean isOwner(String key) {
		// Checks only the thread recorded on this node, so a lock held on another node gives
		// false.
		return LockManager.isOwner(key);
	}

	/**
	 * True only when the lock was free, was taken with tryLock and was destroyed as the last hold.
	 * Returns false at once if another thread holds it.
	 */
	public boolean isDestroy(String key) {
		return LockManager.destroy(key);
	}

}
