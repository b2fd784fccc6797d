package com.sap.banking.authentication.manager;

import com.galtezo.util.MapUtil;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The purpose of LockManager is to provide a locking mechanism across a cluster
 * of servers. This is how this class works: </p>
 * <ul>
 * <li>Initialize will be called on server startup with the HazelcastInstance
 * to use. If enabled in the settings, this class will also start an ITopic
 * which logs changes in lock ownership.</li>
 * <li> When a lock call is made for a key, a Hazelcast ILock object is used to
 * maintain a lock across the cluster. Also a distributed map is updated to
 * show who holds the lock for debugging purposes, and, if enabled, the lock
 * event is published to the topic.</li>
 * </ul>
 *
 */
public class LockManager {
	
	private final static Logger logger = LoggerFactory.getLogger(LockManager.class);

	/**
	 * SimpleDateFormat is not thread-safe. It is only used inside the synchronized block on
	 * _topicBuf in logTopic.
	 */
	private static final SimpleDateFormat LOG_TOPIC_SDF = new SimpleDateFormat(
			"[yyyy/MM/dd HH:mm:ss.SSS]");

	/** Name of the message queue topic used to publish lock events */
	private static final String LOCK_MANAGER_TOPIC = "com.galtezo.concurrent.LockManager.TOPIC";
	/** Name of the distributed map used to track lock ownership across a cluster */
	private static final String LOCK_OWNER_MAP = "com.galtezo.concurrent.LockManager.OWNERMAP";

	/** Property key to uniquely identify the server */
	private static final String SERVERID_KEY = "SERVERID";
	/** Property key to denote beginning of global settings */
	private static final String GLOBAL_SETTINGS = "GLOBAL_SETTINGS";
	/** Property key to determine if locks should be tracked using topic */
	private static final String USE_LOCK_TOPIC = "LockManagerUseLockTopic";

	/** StringBuffer used to synchronize building of topic log messages */
	private static final StringBuffer _topicBuf = new StringBuffer();
	/** StringBuffer used to synchronize building of thread ID messages */
	private static final StringBuffer _ownerBuf = new StringBuffer();
	/** HazelcastInstance reference */
	private static HazelcastInstance _hazelcast = null;
	/** LockManager's initialization state */
	private static boolean _isInitialized = false;
	/** Flag to determine if the topic should be used */
	private static boolean _useLockTopic = false;
	/** Message queue to publish lock events if the lock topic is enabled */
	private static ITopic _lockTopic = null;
	/** Message listener to receive lock topic messages (useful for debugging/tracking locks) */
	private static LockMessageListener _lockMsgListener = null;
	/** Topic listener registration token to remove listener on shutdown */
	private static String _listenerToken = null;
	/** Map of distributed lock key to host-serverID-threadName that currently owns the lock */
	private static ConcurrentMap<Object, String> _distributedLockOwnerMap = null;
	/** Map of local lock key to thread that currently holds the lock */
	private static final ConcurrentMap<Object, Thread> _localLockOwnerMap = new ConcurrentHashMap<Object, Thread>();
	/** Map to track the number of times a lock object is locked by the same thread */
	private static final ConcurrentMap<Object, Integer> _localLockCountMap = new ConcurrentHashMap<Object, Integer>();
	/** Object to ensure that register and unregister operations are synchronized */
	private static final Object _localLock = new Object();
	/** Host name to use when building the owner ID - keeps LockManager from having to go call InetAddress on each lock */
	private static String _hostName = null;
	/** Server ID from config together with the local cluster member address */
	private static String _serverID = null;
	/** Queue used to allow locks to be destroyed (removed from Hazelcast) */
	private static final BlockingQueue<String> _destroyQueue = new LinkedBlockingQueue<String>();
	/** Runnable task that will take items out of the destroyQueue and attempt to destroy them */
	private static LockDestroyer _lockDestroyer = null;
	
	/**
	 * Private constructor to prevent instances from being created
	 */
	private LockManager() {
	}
	
	/**
	 * The initialize method is used to prepare the locking mechanism. This method must be called
	 * before any of the static methods are used.
	 * 
	 * @param settings
	 * @param hazelcast
	 * @throws Exception 
	 */
	public static synchronized void initialize(final HashMap settings, final HazelcastInstance hazelcast) throws Exception {
		final String thisMethod = "LockManager.initialize";
		// A repeated call keeps the first instance and settings. Only shutdownAll clears the flag
		// so a new call takes effect.
		if (_isInitialized) {
			return;
		}
		logger.info(thisMethod + ": Initializing LockManager..." );
		_hazelcast = hazelcast;
		
		try {
			_hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// This placeholder still lets getThreadID build an owner ID.
			_hostName = "---";
		}
		
		// The system property takes precedence over the SERVERID setting, and "00" is the final
		// default.
		_serverID = System.getProperty("auditServerID");
		if (_serverID == null)
		{
			_serverID = MapUtil.getStringValue(settings, SERVERID_KEY, "00");
		}

		StringBuilder buf = new StringBuilder();
		buf.append(_serverID).append(" - ");
		InetSocketAddress isa = _hazelcast.getCluster().getLocalMember().getInetSocketAddress();
		buf.append(isa.getAddress().getHostAddress()).append(":").append(isa.getPort());
		_serverID = buf.toString();
		
		_distributedLockOwnerMap = _hazelcast.getMap(LOCK_OWNER_MAP);
		
		_useLockTopic = false;
		// With null settings the topic stays off.
		if (settings != null) {
			HashMap globalSettings = (HashMap) settings.get(GLOBAL_SETTINGS);
			_useLockTopic = MapUtil.getBooleanValue(globalSettings, USE_LOCK_TOPIC, Boolean.FALSE);
		}
		if (_useLockTopic) {
			_lockTopic = _hazelcast.getTopic(LOCK_MANAGER_TOPIC);
			_lockMsgListener = new LockMessageListener();
			// The token is kept so shutdownAll can remove this listener.
			_listenerToken = _lockTopic.addMessageListener(_lockMsgListener);
		}
		
		// Each initialize starts a new destroyer thread. It stops only through shutdownAll.
		_lockDestroyer = new LockDestroyer();
		final Thread lockDestroyerThread = new Thread(_lockDestroyer, "LockDestroyerThread");
		lockDestroyerThread.start();
		
		// This is set last, so checkInitialized rejects callers until everything above is in
		// place.
		_isInitialized = true;
	}
	
	/**
	 * Check to see if Manager has been initialized. If not, an IllegalStateException is thrown.
	 */
	private static void checkInitialized() {
		if (!_isInitialized) {
			throw new IllegalStateException("LockManager is not initialized");
		}
	}

	public static boolean isInitialized() {
		return _isInitialized;
	}
	
	/**
	 * The lock method is used to obtain the lock on the supplied <code>key</code>. This method is a
	 * blocking method and will not return until the lock has been obtained. You may optionally log
	 * the returned String from {@link #getLockOwner(Object)} to determine the name of the Thread
	 * that is blocking, the name of the App Server or the Host that is blocking. This is a global
	 * lock.
	 * 
	 * @param key the key to lock
	 */
	public static void lock(final String key) {
		checkInitialized();
		// Owners are registered only after the lock is held, so the owner maps never name a thread
		// that is still waiting.
		final Lock lock = _hazelcast.getLock(key);
		lock.lock();
		registerLockOwner(key);
	}
	
	/**
	 * The lockInterruptibly method is used to obtain the lock on the supplied <code>key</code>
	 * unless interrupted. This method is a blocking method and will not return until the lock has
	 * been obtained. You may optionally log the returned String from {@link #getLockOwner(Object)}
	 * to determine the name of the Thread that is blocking, App Server or Host that is blocking. If
	 * an InterruptedException is thrown, the lock was not obtained. This is a global lock.
	 * 
	 * @param key the key to lock interruptibly
	 */
	public static void lockInterruptibly(final String key) throws InterruptedException {
		checkInitialized();
		try {
			final Lock lock = _hazelcast.getLock(key);
			// On interrupt nothing is registered. The current owner is logged and the exception is
			// rethrown.
			lock.lockInterruptibly();
			registerLockOwner(key);
		} catch (InterruptedException e) {
			if (logger.isWarnEnabled()) {
				logger.warn("LockManager.lockInterruptibly: Unable to obtain lock on key:["
							+ key.toString() + "]. Lock owned by " + getLockOwner(key));
			}
			throw e;
		}
	}
	
	/**
	 * The tryLock method is used to attempt to obtain the lock on the supplied <code>key</code>.
	 * This method is a non-blocking method. If the lock is obtained, this method will return true.
	 * Otherwise, it will return false. This is a global lock
	 * 
	 * @param key the key to try to lock
	 * @return true if the lock was obtained; false otherwise
	 */
	public static boolean tryLock(final String key) {
		checkInitialized();
		final Lock lock = _hazelcast.getLock(key);
		// Returns at once. On failure the owner map shows who holds the key, or null.
		final boolean isLocked = lock.tryLock();
		if (isLocked) {
			registerLockOwner(key);
		} else {
			if (logger.isWarnEnabled()) {
				logger.warn("LockManager.tryLock: Unable to obtain lock on key:["
							+ key.toString() + "]. Lock owned by " + getLockOwner(key));
			}
		}
		return isLocked;
	}
	
	/**
	 * The tryLock method is used to attempt to obtain the lock on the supplied <code>key</code>.
	 * This method is may be a blocking method depending on the time and timeunit specified
	 * If the lock is obtained, this method will return true. Otherwise, it will return false.
	 * This is a global lock.
	 * 
	 * @param key the key to try to lock
	 * @return true if the lock was obtained; false otherwise
	 */
	public static boolean tryLock(final String key, final long time, final TimeUnit unit) throws InterruptedException {
		checkInitialized();
		final Lock lock = _hazelcast.getLock(key);
		final boolean isLocked = lock.tryLock(time, unit);
		if (isLocked) {
			registerLockOwner(key);
		} else {
			if (logger.isWarnEnabled()) {
				logger.warn("LockManager.tryLock: Unable to obtain lock on key:["
							+ key.toString() + "]. Lock owned by " + getLockOwner(key));
			}
		}
		return isLocked;
	}

	/**
	 * The unlock method is used to release the lock on the supplied <code>key</code>. If the
	 * calling Thread does not hold the lock, nothing is unlocked and a trace message is logged.
	 * 
	 * @param key
	 */
	public static void unlock(String key) {
		checkInitialized();
		// A thread that does not hold the key never reaches ILock.unlock, so unlock from a
		// non-owner does nothing apart from a trace message.
		if (isOwner(key)) {
			final ILock lock = _hazelcast.getLock(key);
			// Unlock and unregister run under _localLock, so isOwner and the count are never read
			// between the two steps.
			synchronized (_localLock) {
				lock.unlock();
				unregisterLockOwner(key);
			}
		} else {
			if (logger.isTraceEnabled()) {
				logger.trace("LockManager.unlock: Unable to unlock because this thread does not own the lock. "
							+ "Lock owned by " + getLockOwner(key));
			}
		}
	}

	/**
	 * The unlockAndDestroy method is used to release the lock on the supplied <code>key</code> and
	 * destroys the underlying ILock object. <b>WARNING<b>: There is no guarantees that this operation 
	 * can prevent a race condition from another thread or node. Use unlock if you are not sure. This
	 * method is used when you know for sure that noone else is going to use the same LockManager Key
	 * otherwise they will be blocked when calling lock until the Key is added back again. This operation
	 * will cause libraries that depend on IDs for locking to possibly get in a deadlock of waiting. 
	 * You have been warned.
	 * 
	 * @param key the key to unlock
	 */
	public static boolean unlockAndDestroy(String key) {
		checkInitialized();
		boolean isDestroyed = false;
		if (isOwner(key)) {
			final ILock lock = _hazelcast.getLock(key);
			synchronized (_localLock) {
				Integer count = _localLockCountMap.get(key);
				// A count of 1 is the last hold, so the lock is destroyed, which releases it too. With
				// a count of 2, one level is released, the lock stays held with count 1, and false
				// is returned.
				if (count <= 1) {
					lock.destroy();
					isDestroyed = true;
				} else {
					lock.unlock();
				}
				unregisterLockOwner(key);
			}
		} else {
			if (logger.isTraceEnabled()) {
				logger.trace("LockManager.unlock: Unable to unlock because this thread does not own the lock. "
							+ "Lock owned by " + getLockOwner(key));
			}
		}
		return isDestroyed;
	}
	
	/**
	 * The destroy method can be used to explicitly destroy locks. This will only be successful if no other thread
	 * is holding the lock. This method will use tryLock to attempt to obtain the lock. If the lock is obtained
	 * successfully, it will call unlockAndDestroy(). 
	 * 
	 * @param key lock key to attempt to destroy
	 */
	public static boolean destroy(String key) {
		boolean isDestroyed = false;
		// The tryLock call rejects callers before initialize. If this thread already holds the
		// key, tryLock re-enters and the count reaches 2. No destroy then happens, false is
		// returned and the original hold remains.
		if (tryLock(key)) {
			isDestroyed = unlockAndDestroy(key);
		}
		return isDestroyed;
	}
	
	/**
	 * The enqueueForDestruction will block the caller until there is room to add the key back into
	 * the queue.
	 * 
	 * @param key
	 * @throws InterruptedException 
	 */
	public static void enqueueForDestruction(String key) throws InterruptedException{
		_destroyQueue.put(key);
	}
	
	/**
	 * The offerForDestruction will attempt to add the key into the queue. If the queue is full,
	 * it will fail immediately and return false.
	 * 
	 * @param key
	 */
	public static boolean offerForDestruction(String key){
		return _destroyQueue.offer(key);
	}
	
	/**
	 * The offerForDestruction will attempt to add the key into the queue. If the queue is full,
	 * it will try to add it for the specified time and then fail and return false.
	 * 
	 * @param key
	 * @throws InterruptedException 
	 */
	public static boolean offerForDestruction(String key, long timeout, TimeUnit unit) throws InterruptedException
	{
		return _destroyQueue.offer(key, timeout, unit);
	}
	
	/**
	 * The getLockOwner method returns a debugging-message that lock owner for the specified key.
	 * It is meant for debugging purposes and it should not be parsed for program logic!
	 * 
	 * @param key the key to get the lock owner for
	 * @return debugging WARNING message that lock owner for the key. Should not be parsed!
	 */
	public static String getLockOwner(Object key) {
		checkInitialized();
		// Null when no thread has registered the key.
		return _distributedLockOwnerMap.get(key);
	}
	
	/**
	 * The isOwner method determines if the current thread owns the specified lock
	 * @param key
	 * @return true if current thread owns lock
	 */
	public static boolean isOwner(Object key) {
		checkInitialized();
		Thread lockOwner;
		// Matches by thread identity, so only a hold taken by this thread on this node counts.
		synchronized (_localLock) {
			lockOwner = _localLockOwnerMap.get(key);
		}
		return Thread.currentThread().equals(lockOwner);
	}
	
	/*
	 * Builds the owner ID from host name, server ID and the current thread name, so that the
	 * thread holding a lock can be identified and not only the host.
	 */
	protected static String getThreadID() {
		String msg;
		synchronized(_ownerBuf) {
			_ownerBuf.setLength(0);
			_ownerBuf.append(_hostName);
			if (_serverID != null) {
				_ownerBuf.append(" - ").append(_serverID);
			}
			_ownerBuf.append(" - ").append(Thread.currentThread().getName());
			msg = _ownerBuf.toString();
		}
		return msg;
	}
	
	/**
	 * When this module is shut down, this method should be called. It will mark the module as uninitialized.
	 */
	public static void shutdownAll() {
		// The destroyer only clears its flag. Its thread exits after its current poll, within
		// about a second. The queue and the owner maps are not cleared.
		if (_lockDestroyer != null) {
			_lockDestroyer.shutdown();
			_lockDestroyer = null;
		}
		// This relies on _useLockTopic from the last initialize, which is also when _lockTopic and
		// _listenerToken were set.
		if (_useLockTopic) {
			_lockTopic.removeMessageListener(_listenerToken);
			_lockMsgListener = null;
			_lockTopic = null;
		}
		_isInitialized = false;
	}
	
	/**
	 * This method should be used to register a thread as owner of a lock.
	 * @param key
	 */
	private static void registerLockOwner(final Object key) {
		// The owner ID is built before taking _localLock. All three maps change together under it.
		// The count makes holds reentrant: the first lock gives 1 and a second lock by the same
		// thread gives 2.
		String ownerID = getThreadID();
		Integer count;
		synchronized (_localLock) {
			_distributedLockOwnerMap.put(key, ownerID);
			_localLockOwnerMap.put(key, Thread.currentThread());
			count = _localLockCountMap.get(key);
			count = (count == null) ? 1 : count + 1;
			_localLockCountMap.put(key, count);
		}
		
		// Publishing happens outside _localLock so a cluster call does not hold up other lock
		// bookkeeping.
		if (_useLockTopic) {
			logTopic(key, ownerID, "Lock acquired - " + count);
		}
	}
	
	/**
	 * This method should be used to unregister a thread as owner of a lock.
	 * @param key
	 */
	private static void unregisterLockOwner(final Object key) {
		// Callers already hold _localLock; Java monitors are reentrant, so the nested synchronized
		// does not block. A count going from 2 to 1 keeps the owner entries. Going from 1 to 0
		// removes all three.
		if (isOwner(key)) {
			final String ownerID = getThreadID();
			synchronized (_localLock) {
				Integer count = _localLockCountMap.get(key);
				if (count != null) {
					count--;
					if (count > 0) {
						_localLockCountMap.put(key, count);
					} else {
						_localLockCountMap.remove(key);
						_localLockOwnerMap.remove(key);
						// The distributed entry is removed only while it still holds this thread's
						// owner ID.
						_distributedLockOwnerMap.remove(key, ownerID);
					}
					if (_useLockTopic) {
						logTopic(key, ownerID, "Lock released - " + count);
					}
				} else {
					if (logger.isWarnEnabled()) {
						logger.warn("LockManager.unregisterLockOwner: ERROR - Unexpected null value for count.");
					}
				}
			}
		}
	}

	/**
	 * Publishes a lock/unlock message with generated ownerID to the lock topic
	 * @param key the lock or unlock key
	 * @param message the lock or unlock message
	 */
	private static void logTopic(Object key, String message) {
		// The owner ID is generated from the current thread.
		logTopic(key, null, message);
	}

	/**
	 * Publishes a lock/unlock message with specified ownerID the lock topic
	 * @param key the lock or unlock key
	 * @param ownerID the lock or unlock ownerID. If null, this will be generated
	 * @param message the lock or unlock message
	 */
	private static void logTopic(Object key, String ownerID, String message) {
		if (_useLockTopic) {
			if (ownerID == null) {
				ownerID = getThreadID();
			}
			String msg;
			synchronized (_topicBuf) {
				// The first item out will be a date followed by owner ID, lock name and message
				_topicBuf.setLength(0);
				_topicBuf.append(LOG_TOPIC_SDF.format(new Date()));
				_topicBuf.append(" OwnerID:[").append(ownerID).append("]");
				_topicBuf.append(" Lock:[").append(key).append("]");
				_topicBuf.append(" Msg: ").append(message);
				msg = _topicBuf.toString();
			}
			// Every member with the listener registered logs this message.
			_lockTopic.publish(msg);
		}
	}

	/**
	 * The LockMessageListener class is used if the Lock Message Topic is enabled. It is used purely
	 * for debugging lock/unlock operations and logs every message published to the lock topic.
	 * The messages contain the date and the host-serverID-thread ID of the thread that set the lock.
	 */
	private static class LockMessageListener implements MessageListener {

		/**
		 * The onMessage method is overridden from MessageListener. This method will log the
		 * information contained in the lock/unlock message.
		 * 
		 * @param msg the received message
		 */
		public void onMessage(Message msg) {
			if (logger.isInfoEnabled()) {
				logger.info("LockManager.MessageListener: " + msg.toString());
			}
		}

	}
	
	/**
	 * This class will take keys out of a queue and try to destroy them using a try lock. For any
	 * that cannot be destroyed, it will put them back into the queue.
	 */
	private static class LockDestroyer implements Runnable {

		/**
		 * volatile so that shutdown from another thread is seen by the loop.
		 */
		private volatile boolean isRunning = false;
		
		/**
		 * The run method will wait for items in the destroyQueue and attempt to lock them and destroy them. If
		 * the lock is in use, it will add the item back into the destroyQueue.
		 */
		public void run() {
			final String thisMethod = "LockDestroyer.run";
			this.isRunning = true;
			while(isRunning) {
				try {
					// The timeout makes the loop recheck isRunning at least once a second, even
					// with an empty queue.
					final String lockKey = _destroyQueue.poll(1, TimeUnit.SECONDS);
					if (lockKey != null) {
						// Fails whenever any thread holds the key, including a reentrant hold by
						// this thread, and the key is then requeued.
						boolean isDestroyed = LockManager.destroy(lockKey);
						if (isDestroyed) {
							logger.info(thisMethod + ": Successfully destroyed distributed lock: " + lockKey);
						} else {
							logger.warn(thisMethod + ": Unable to destroy distributed lock [" + 
										lockKey + "], adding back to queue to retry again");
							try {
								_destroyQueue.put(lockKey);
							} catch (InterruptedException e) {
								logger.error(thisMethod 
											+ ": Unable to put lockKey [" + lockKey + "] back into queue", e);
							}
							// When the requeued key is the only one, this pause keeps the loop
							// from calling tryLock on it without a break. With more keys, the
							// others are tried in between.
							if (_destroyQueue.size() == 1) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
								}
							}
						}
					}
				} catch (InterruptedException e) {
					logger.error(thisMethod + ": Error obtaining lockKey from queue", e);
				}
			}
			logger.warn(thisMethod + ": Thread has stopped!");
		}

		/**
		 * Use this method to shutdown the running thread
		 */
		public void shutdown() {
			this.isRunning = false;
		}
	}
	
}
