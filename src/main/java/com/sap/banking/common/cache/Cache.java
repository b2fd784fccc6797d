package com.sap.banking.common.cache;

import com.hazelcast.config.EvictionPolicy;
import com.hazelcast.config.MapConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;
import com.hazelcast.nio.serialization.HazelcastSerializationException;
import com.sap.banking.common.cache.beans.CacheEntry;
import com.sap.banking.common.cache.beans.CacheEntryProperty;
import com.sap.banking.common.cache.beans.CacheNotification;
import com.sap.banking.common.cache.beans.ExecuteOperation;
import com.sap.banking.common.cache.beans.Statistic;
import com.sap.banking.common.cache.exceptions.CacheException;
import com.sap.banking.common.cache.interfaces.ICache;
import com.sap.banking.common.cache.util.beans.CacheEntryPropertyKey;
import com.sap.banking.common.cache.util.beans.DistrubutedMapStats;
import com.sap.banking.common.cache.util.processors.CacheEntryProcessor;
import com.sap.banking.common.cache.util.processors.CacheEntryPropertyEvictor;
import com.sap.banking.common.cache.util.processors.ModifiedCacheIdentifier;
import com.sap.banking.common.cluster.interfaces.ClusterService;
import com.sap.banking.common.notification.beans.GenericNotificationMessage;
import com.sap.banking.common.notification.constants.NotificationCommandType;
import com.sap.banking.common.notification.constants.NotificationMessageType;
import com.sap.banking.common.notification.constants.NotificationModuleType;
import com.sap.banking.common.notification.constants.NotificationScopeType;
import com.sap.banking.common.notification.services.interfaces.NotifierService;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * The <code>Cache</code> class implements ICache and provides the Banking <br>
 * Platform cache services implementation.
 * <p>
 * Note that <code>Cache</code> allows, nulls in the cache.
 */
public class Cache<K, V> implements ICache<K, V> {

	// ~instance variables-----------------------------------------------------
	/**
	 * Map object as the underlying cache store.
	 */
	protected IMap<K, CacheEntry<V>>	cache					= null;
	/**
	 * Property Map associated with the underlying cache store.
	 */
	protected IMap<CacheEntryPropertyKey<K>, CacheEntryProperty>	cacheProperty			= null;
	/**
	 * Name for this cache namespace.
	 */
	protected String	cacheName				= null;
	/**
	 * Eviction policy enforced by this cache.
	 */
	protected EvictionPolicy	evictionPolicy					= null;
    /**
     * Unique ID of the server where this cache instance resides
     */
    protected String serverId     = null;
	/**
	 * Maximum size of the cache.
	 */
	protected int	maxSize					= 0;
	/**
	 * Holds heap cost of the cache.
	 */
	protected long	heapCost				= 0;
	/**
	 * The last time cache was reset.
	 */
	protected long  lastReset = 0L;
	/**
	 * Cache hits count.
	 */
	protected long numHits = 0L;		// for statistics
	/**
	 * Cache misses count.
	 */
	protected long	numMisses= 0L;		// for statistics
	/**
	 * Cache statistics.
	 */
	protected Statistic	statistics = null;
	/**
	 * Enabled state for the cache instance
	 */
	protected volatile boolean enabled = false;
	/**
	 * multi-cluster synchonization enabled state for this cache
	 */
	protected volatile boolean isMultiClusterSyncRequired = true;
	/**
	 * Logger active for this class.
	 */
	protected static Logger logger = LoggerFactory.getLogger(Cache.class);
	/* Error Message constants */
	public static final String HZ_INSTANCE_NULL_MSG = ": Cannot construct object. Require a valid Hazelcast instance.";
	public static final String DISABLED_CANT_GRANT_LOCK = "Cache disabled. Cannot grant lock.";
    /**
	 * Explicit locking, unlocking and lock-expiration enabling flag
	 */
	protected boolean useLocks = true;
	/**
	 * Locking time.
	 */
	protected long keyLockTimeout = 0;
	/**
	 * System locking time
	 */
	protected long systemLockTimeout=0;
	/**
	 * Locking time unit.
	 */
	protected TimeUnit  keyLockTimeUnit = null; 				// lock time unit
	/**
	 * ID of the Entry Listener attached to the Cache Map
	 */
	protected String cacheEntryListenerId = null;


	// ~instance variables - for Multi-cluster synchronization -----------------
	/**
	 * Distributed cache notification service implementation of {@link NotifierService}
	 */
	protected NotifierService notifierServiceImpl = null;
	/**
	 * Cluster service implementation of {@link ClusterService}
	 */
	protected ClusterService clusterServiceImpl = null;
	/**
	 * Members of the cluster
	 */
	protected Set<Member> members = null;
	/**
	 * Reference to hazelcast
	 */
	HazelcastInstance hazelcastInstance = null; 

	// ~constructors-----------------------------------------------------------

	/**
	 * Constructs a cache with the specified cache name.
	 * @param hzInstance an Hazelcast instance
	 * @param cacheName name to assign to the cache
	 * @param useLocksIn use explicit locking/unlocking
	 * @param keyLockTimeout locking time in units of "timeUnit"
	 * @param systemLockTimeout system locking time
	 * @param timeUnit unit of keyLockTimeout
	 * @param notifierServiceImpl distributed cache notification service implementation
	 * @param clusterServiceImpl cluster service implementation.
	 * @param writeThroughCachePropertyMapIDList List of cache entry property map ID names.
	 * @throws NullPointerException if hzInstance is null
	 * @throws CacheException if any fatal error occurs in construction.
	 */
    public Cache(HazelcastInstance hzInstance, String cacheName, String serverId,
            boolean useLocksIn, long keyLockTimeout, long systemLockTimeout,
            TimeUnit timeUnit, NotifierService notifierServiceImpl,
            ClusterService clusterServiceImpl,boolean isMultiClusterSyncRequired,
            List<String> writeThroughCachePropertyMapIDList)
	throws CacheException {
		// The delegated constructor runs first, so systemLockTimeout still holds its default of 0
		// until the next line.
		this(hzInstance, cacheName, serverId, useLocksIn, keyLockTimeout,timeUnit,notifierServiceImpl,clusterServiceImpl,isMultiClusterSyncRequired, writeThroughCachePropertyMapIDList);
		this.systemLockTimeout=systemLockTimeout;
	}

    /**
     * Constructs a cache with the specified cache name.
     * 
     * @param hzInstance an Hazelcast instance
     * @param cacheName name to assign to the cache
     * @param useLocksIn use explicit locking/unlocking
     * @param keyLockTimeout locking time in units of "timeUnit"
     * @param timeUnit unit of keyLockTimeout
     * @param systemLockTimeout system locking time to be used for all internal locks
     * @param writeThroughCachePropertyMapIDList a list of cache entry property map
     * @throws NullPointerException if hzInstance is null
     * @throws CacheException if any fatal error occurs in construction.
     */
    public Cache(HazelcastInstance hzInstance, String cacheName, String serverId, boolean useLocksIn,
	    	long keyLockTimeout,TimeUnit timeUnit,long systemLockTimeout,
	    	List<String> writeThroughCachePropertyMapIDList)
	throws CacheException {
		// Constructors that do not take systemLockTimeout leave it at 0. Every internal lock call
		// passes it as seconds.
		this(hzInstance, cacheName, serverId, useLocksIn, keyLockTimeout, timeUnit, writeThroughCachePropertyMapIDList);
		this.systemLockTimeout=systemLockTimeout;
	}

	/**
	 * Constructs a cache with the specified cache name.
	 * 
	 * @param hzInstance an Hazelcast instance
	 * @param cacheName name to assign to the cache
	 * @param useLocksIn use explicit locking/unlocking
	 * @param keyLockTimeout locking time in units of "timeUnit"
	 * @param timeUnit unit of keyLockTimeout
	 * @param clusterServiceImpl cluster service implementation.
	 * @param notifierServiceImpl distributed cache notification service implementation
	 * @throws NullPointerException if hzInstance is null
	 * @throws CacheException if any fatal error occurs in construction.
	 */
    public Cache(HazelcastInstance hzInstance, String cacheName, String serverId, boolean useLocksIn,
            long keyLockTimeout, TimeUnit timeUnit,
            NotifierService notifierServiceImpl,
            ClusterService clusterServiceImpl,
            boolean isMultiClusterSyncRequired,
            List<String> writeThroughCachePropertyMapIDList)
    throws CacheException {
        this(hzInstance, cacheName, serverId, useLocksIn, keyLockTimeout,
                timeUnit, writeThroughCachePropertyMapIDList);
        // A missing service is only logged. Later, sendSynchronizationMessage returns early, so no
        // sync is sent.
        if (clusterServiceImpl == null) {
            logger.error("Cluster Service passed to cache "
                    + cacheName
                    + "is null. Multi-Cluster synchronization might get affected.");
        }
        this.clusterServiceImpl = clusterServiceImpl;

        if (notifierServiceImpl == null) {
            logger.error("Notifier Service passed to cache "
                    + cacheName
                    + "is null. Multi-Cluster synchronization might get affected.");
        }
        this.notifierServiceImpl = notifierServiceImpl;
        setMultiClusterSyncRequired(isMultiClusterSyncRequired);

    }

	/**
	 * Constructs a cache with the specified cache name.
	 * 
	 * @param hzInstance an Hazelcast instance
	 * @param cacheName name to assign to the cache
	 * @param useLocksIn use explicit locking/unlocking
	 * @param keyLockTimeout locking time in units of "timeUnit"
	 * @param timeUnit unit of keyLockTimeout
	 * @param writeThroughCachePropertyMapIDList a list of cache entry property map
	 * @throws NullPointerException if hzInstance is null
	 * @throws CacheException if any fatal error occurs in construction.
	 */
    public Cache(HazelcastInstance hzInstance, String cacheName, String serverId, boolean useLocksIn,
	    	long keyLockTimeout,TimeUnit timeUnit,
	    	List<String> writeThroughCachePropertyMapIDList)
	throws CacheException {

	String thisMethod = "Cache.Constructor";

	// --- Set the cache name, useLocksIn, keyLockTimeout, keyLockTimeUnit
	// --- writeThroughCachePropertyMapIDList for later use
	this.cacheName = cacheName;
	this.serverId = serverId;
	this.useLocks = useLocksIn;
	this.keyLockTimeout = keyLockTimeout;
	this.keyLockTimeUnit=timeUnit;
	// The ID list must be set before cachePropertyMapConfigured is called below, because that
	// check reads the list.
	setCachePropertyMapIDList(writeThroughCachePropertyMapIDList);

	// --- Hazelcast instance should be valid
	if (hzInstance == null)
	    throw new NullPointerException(thisMethod
		    + HZ_INSTANCE_NULL_MSG);

	// --- set hazelcast instance.
	this.hazelcastInstance = hzInstance;
	// --- Get the cache instance
	this.cache = hzInstance.getMap(cacheName);

	// --- Get the cache property instance
	if (cachePropertyMapConfigured(cacheName)) {
	    // The property map name is this prefix followed by the cache name. It is created only when
	    // the cache name appears in the ID list, compared case-insensitively.
	    String cachePropertyConfigMapName = "com.sap.banking.platform.cache.cacheproperty_"
		+ cacheName;
	    this.cacheProperty = hzInstance.getMap(cachePropertyConfigMapName);
	    registerEntryListener();
	}

	// --- Get the cache and set statistics related properties.
	if (this.cache != null) {
	    // The eviction policy and max size come from the Hazelcast map config of the same name.
	    // getStats uses them for the fill percentage.
	    MapConfig mConfig = hzInstance.getConfig().getMapConfig(cacheName);
	    this.evictionPolicy = mConfig.getEvictionPolicy();
	    this.maxSize = mConfig.getMaxSizeConfig().getSize();
	    // This is the only place a new cache starts enabled; any failure above leaves the object
	    // unconstructed.
	    this.enabled = true;
	} else {
	    throw new NullPointerException(thisMethod
		    + ": Could not get map instance " + cacheName
		    + " from Hazelcast instance.");
	}
    }

	/**
	 * Returns the name associated with this cache namespace.
	 * 
	 * @return String cache name
	 */
	@Override
	public String getName() {
		return cacheName;
	}

	/**
	 * Enables this cache.
	 */
	@Override
	public void enable() {
		enabled = true;
	}

	/**
	 * Disables this cache.
	 */
	@Override
	public void disable() {
		enabled = false;
	}

	/**
	 * Returns true if enabled , else false.
	 */
	@Override
	public boolean isEnabled() {
		return enabled;
	}

    /**
     * returns the unique ID of the server where this cache instance belongs
     */
    public String getServerId() {
		return serverId;
	}

	public boolean isMultiClusterSyncRequired() {
		return isMultiClusterSyncRequired;
	}

	public void setMultiClusterSyncRequired(boolean isMultiClusterSyncRequired) {
		this.isMultiClusterSyncRequired = isMultiClusterSyncRequired;
	}

	// ~ cache integrity methods
	// -------------------------------------------------

	/**
	 * Retrieves the object mapped to this key from the cache. Returns null if
	 * not found.
	 * 
	 * @param key
	 * @return Object, may be null.
	 * @throws CacheException
	 */
	@Override
	public V get(K key) throws CacheException {
		String thisMethod = "Cache.get";
		CacheEntry<V> entry = null;
		V clone = null;

		// On a disabled cache the result looks the same as a miss, but the hit and miss counters
		// are not changed.
		if( !enabled )
            return null;

		try {
			// --- get the cache entry mapped to the key
			entry = cache.get(key);
			// --- touch the entry, basically increments the access count.
			touchCacheEntryProperty(key);

			if( entry != null ) {
				numHits++;
				clone = entry.data;
			} else {
				numMisses++;
			}

			return clone;

		} catch (Exception e) {
			// Only serialization failures are logged with their stack trace here; every failure is
			// rethrown wrapped as CacheException.
			if (e instanceof HazelcastSerializationException) {
				logger.error(e.getMessage(), e);
			}
			throw new CacheException(e, thisMethod);
		}
	}

	/**
	 * Returns <code>true</code> if this cache contains a mapping for this key.
	 * 
	 * @param key , message-specific
	 * @return boolean <code>true</code> if found
	 * @throws CacheException
	 */
	@Override
	public boolean contains(K key) throws CacheException {

		String thisMethod = "Cache.contains";
		try {

			if( !enabled )
				return false;

			return cache.containsKey(key);

		} catch (Exception e) {
			throw new CacheException(e, thisMethod);
		}
	}

	/**
	 * Caches the key and the specified object.
	 * 
	 * @param key
	 * @param value
	 * @throws CacheException
	 */
	@Override
	public V put(K key, V value) throws CacheException {

		String thisMethod = "Cache.put";
		CacheEntry<V> newCacheEntry = null;
		CacheEntry<V> oldCacheEntry = null;
		V oldValue = null;
		boolean isCacheLocallyLocked = false;
		boolean isSyncRequired = false;

		try {
			// if cache is disabled return.
			if( !enabled )
				return null;

			// if key already exists in cache then other clusters must drop their copy
			if (isSyncRequired() && this.cache.containsKey(key)) {
				isSyncRequired = true;
			}

			// cache must be locked while any updation is carried out
			if( (!useLocks || !this.cache.isLocked(key)) && this.cacheProperty != null) {
				this.cache.lock(key, this.systemLockTimeout, TimeUnit.SECONDS);
				isCacheLocallyLocked = true;
			}

			newCacheEntry = new CacheEntry<V>();

			// -- for non-clustered event the event listener will set the property entry
			// -- before we do any operation
			setCacheEntryProperty(key, !this.cache.containsKey(key));

			newCacheEntry.data = value;
			// Values are wrapped in CacheEntry, so a null value is stored as an entry whose data
			// is null. A null return can therefore mean either that the key was absent or that its
			// previous value was null.
			oldCacheEntry = this.cache.put(key, newCacheEntry);

			if (oldCacheEntry != null) {
				oldValue = oldCacheEntry.data;
			}

			// --- sync message needs to be sent only after the entry is stored successfully
			if (isSyncRequired) {
				sendSynchronizationMessage("CLEAR_CACHE_ENTRY_SYNC_OPERATION", cacheName, key);
			}

		} catch (Exception e) {
			throw new CacheException(e, thisMethod);
		} finally {
			// Only a lock taken by this method is released. A lock held by the caller through
			// getWriteLock stays held until releaseLock.
			if (isCacheLocallyLocked) {
				this.cache.unlock(key);
				isCacheLocallyLocked = false;
			}
		}
		return oldValue;
	}

	/**
	 * Puts the key and the specified object in the cache, if not already 
	 * present in the cache. If the key is already present in the cache,
	 * the data in the cache (for the specified key) remains unaltered.
	 * 
	 * It returns true if it had put the item in the cache, false otherwise.
	 * 
	 * @param key
	 * @param value
	 * @return true if it had put the item in the cache, false otherwise.
	 * @throws CacheException
	 */
	@Override
	public boolean putIfAbsent(K key, V value) throws CacheException {

		String thisMethod = "Cache.putIfAbsent";
		CacheEntry<V> newCacheEntry = null;
		boolean isCacheLocallyLocked = false;
		boolean isPutSuccessful = false;

		try {
			// if cache is disabled return.
			if( !enabled )
				return false;

			// cache must be locked while any updation is carried out
			if ((!useLocks || !this.cache.isLocked(key)) && this.cacheProperty != null) {
				this.cache.lock(key, this.systemLockTimeout, TimeUnit.SECONDS);
				isCacheLocallyLocked = true;
			}

			// if the key already exists in cache then it's a no operation, otherwise
			// put the name - value pair in the cache.
			if (this.cache.containsKey(key) == false) {

				// since the data is nascent its like putting the data if absent,
				setCacheEntryProperty(key, true);

				newCacheEntry = new CacheEntry<V>();
				newCacheEntry.data = value;

				//return value of old value is not needed, since key does not preexists.
				this.cache.set(key, newCacheEntry);

				isPutSuccessful = true;
			} else {
				// since the key already exists, touch the cache entry property
				touchCacheEntryProperty(key);
			}

		} catch (Exception e) {
			throw new CacheException(e, thisMethod);
		} finally {
			if (isCacheLocallyLocked) {
				this.cache.unlock(key);
				isCacheLocallyLocked = false;
			}
		}
		return isPutSuccessful;
	}

	/**
	 * Caches the key and the specified object.
	 * 
	 * @param key
	 * @param value
	 * @throws CacheException
	 */
	@Override
	public void set(K key, V value) throws CacheException {

		String thisMethod = "Cache.put";
		CacheEntry<V> newCacheEntry = null;
		boolean isCacheLocallyLocked = false;
		boolean isSyncRequired = false;

		try {
			// if cache is disabled return.
			if( !enabled )
				return;

			// if key already exists in cache then other clusters must drop their copy
			if (isSyncRequired() && this.cache.containsKey(key)) {
				isSyncRequired = true;
			}

			// cache must be locked while any updation is carried out
			if ((!useLocks || !this.cache.isLocked(key)) && this.cacheProperty != null) {
				this.cache.lock(key, this.systemLockTimeout, TimeUnit.SECONDS);
				isCacheLocallyLocked = true;
			}

			// -- for non-clustered event the event listener will set the property entry
			// -- before we do any operation
			setCacheEntryProperty(key, !this.cache.containsKey(key));

			newCacheEntry = new CacheEntry<V>();

			newCacheEntry.data = value;
			// set does not return the previous entry, unlike put.
			this.cache.set(key, newCacheEntry);

			// --- sync message needs to be sent only after the entry is stored successfully
			if (isSyncRequired) {
				sendSynchronizationMessage("CLEAR_CACHE_ENTRY_SYNC_OPERATION", this.cacheName, key);
			}

		} catch (Exception e) {
			throw new CacheException(e, thisMethod);
		} finally {
			if (isCacheLocallyLocked) {
				this.cache.unlock(key);
				isCacheLocallyLocked = false;
			}
		}
	}

	/**
	 * Returns the object value mapped to the key from the cache, and then
	 * removes it from the cache.
	 * 
	 * @param key
	 * @throws CacheException
	 */
	@Override
	public V remove(K key) throws CacheException {

		String thisMethod = "Cache.remove";
		CacheEntry<V> removedCacheEentry = null;
		V oldValue = null;
		boolean isCacheLocallyLocked = false;

		try {
			// if cache is disabled return.
			if( !enabled )
				return null;

			// cache must be locked while any updation is carried out
			if ((!useLocks || !this.cache.isLocked(key)) && this.cacheProperty != null) {
				this.cache.lock(key, this.systemLockTimeout, TimeUnit.SECONDS);
				isCacheLocallyLocked = true;
			}

			// -- remove the property key before removing the entry itself
			deleteCacheEntryPropertyKey(key);

			// INVARIANCE:The key above should be locked.
			removedCacheEentry = this.cache.remove(key);

			if (removedCacheEentry != null) {
				oldValue = removedCacheEentry.data;
			}

			// --- sync message needs to be sent only after the key is deleted successfully
			sendSynchronizationMessage("CLEAR_CACHE_ENTRY_SYNC_OPERATION", this.cacheName, key);

		} catch (Exception e) {
			throw new CacheException(e, thisMethod);
		} finally {
			if (isCacheLocallyLocked) {
				this.cache.unlock(key);
				isCacheLocallyLocked = false;
			}
		}
		return oldValue;
	}

	/**
	 * Evicts the mapping for this key from this cache if it is present.
	 * 
	 * @param key
	 * @throws CacheException
	 */
	@Override
	public void delete(K key) throws CacheException {
		// if cache is disabled return.
		if( !enabled ) {
			return;
		}

		// deleteLocal is kept separate from delete so that synchronize can apply a delete received
		// from another cluster without broadcasting it again.
		deleteLocal(key);
		// --- sync message needs to be sent only after the key is deleted successfully
		sendSynchronizationMessage("CLEAR_CACHE_ENTRY_SYNC_OPERATION", this.cacheName, key);
	}

	/**
	 * Evicts the mapping for this key from this cache if it is present,
	 * without notifying other clusters.
	 * 
	 * @param key
	 * @throws CacheException
	 */
	private void deleteLocal(K key) throws CacheException {

		String thisMethod = "Cache.deleteCacheEntry";
		boolean isCacheLocallyLocked = false;

		try {
			// if cache is disabled return.
			if( !enabled ) {
				return;
			}

			// cache must be locked while any updation is carried out
			if ( (!useLocks || !this.cache.isLocked(key)) && this.cacheProperty != null) {
				this.cache.lock(key, this.systemLockTimeout, TimeUnit.SECONDS);
				isCacheLocallyLocked = true;
			}

			deleteCacheEntryPropertyKey(key);
			// INVARIANCE:The key above should be locked.
			this.cache.delete(key);
		} catch (Exception e) {
			throw new CacheException(e, thisMethod);
		} finally {
			if (isCacheLocallyLocked) {
				this.cache.unlock(key);
				isCacheLocallyLocked = false;
			}
		}
	}

	/**
	 * Removes all cache entries and notifies other clusters.
	 * 
	 * @throws CacheException
	 */
	@Override
	public void clear()
	throws CacheException {
		if (!isEnabled()) {
			return;
		}
		clearLocal();
		// --- sync message needs to be sent only after the cache entries are cleared successfully
		sendSynchronizationMessage("CLEAR_CACHE_SYNC_OPERATION", this.cacheName, null /*no key*/);
	}

	/**
	 * Removes all cache entries locally, without notifying other clusters.
	 * 
	 * @throws CacheException
	 */
	private void clearLocal()
	throws CacheException {
		String thisMethod = "Cache.clearLocal";
		boolean isCacheLocallyDisabled = false;

		try {
			// if cache is disabled return.
			if (!isEnabled()) {
				return;
			} else {
				// The cache is disabled while it is being cleared, so concurrent get, put and item
				// calls on this instance return early instead of seeing a half-cleared map. The
				// finally block re-enables it only if this call did the disabling. A cache that is
				// already disabled returns here without clearing anything.
				disable();
				isCacheLocallyDisabled = true;
			}

			this.cache.clear();

			if (this.cacheProperty != null) {
				this.cacheProperty.clear();
			}

			/* Unlock locked keys on a clear */
			if (this.cache.size() > 0) {
				Set<K> keysToBeCleared=this.cache.keySet();
				for (K key : keysToBeCleared) {
					if ((this.useLocks) && (this.cache.isLocked(key))) {
						try {
							// The wait is per locked key, and the cache stays disabled for the
							// whole loop. For example, 5 locked keys keep it disabled for about 10
							// seconds.
							Thread.sleep(2000l);
						} catch(InterruptedException ie) {
							// ignore
						}
						if ((this.useLocks) && (this.cache.isLocked(key))) {
							// forceUnlock releases the lock whoever owns it, so a holder that is
							// still working loses its lock after the grace period.
							this.cache.forceUnlock(key);
						}
					}
				}
				this.cache.clear();
			}

			clearStats();

		} catch (Exception e) {
			throw new CacheException(e, thisMethod);
		} finally {
			if (isCacheLocallyDisabled) {
				enable();
			}
		}
	}

	/**
	 * Removes entries from the cache according to the dictates of
	 * the Eviction Policy for the cache.
	 * 
	 * @param millisec	age limit of the entries in milliseconds.
	 * @return	numbers of entries expired; always 0 here.
	 * @throws	CacheException
	 */
	public int cleanUp(long millisec) throws CacheException {
		// This base implementation expires nothing.
		return 0;
	}

	/**
	 * Reset the cache by explicitly removing all entries and
	 * clearing the statistics.
	 */
	@Override
	public void reset()
	throws CacheException {
		// Unlike clear, reset neither checks nor changes the enabled state and sends no sync
		// message.
		String thisMethod = "Cache.reset";
		try {
			this.cache.clear();

			if (this.cacheProperty != null) {
				this.cacheProperty.clear();
			}

			clearStats();

		} catch (Exception e) {
			throw new CacheException(e, thisMethod);
		}
	}


	@Override
	public <E> E getItem(K key, E cacheItem) throws CacheException {
		String thisMethod = "Cache.getItem";
		E retrievedCacheItem = null;
		Object result = null;

		try {
			if( !enabled ) {
				return null;
			}

			if (!this.cache.containsKey(key)) {
				return null;
			}

			// The processor runs on the member that owns the key; its result is cast to E without
			// a check.
			result = processItem(key, cacheItem, CacheEntry.CacheEntryOperationType.GET);

			if( result != null ) {
				retrievedCacheItem = (E)result;
			}

			// touch the cache entry property
			touchCacheEntryProperty(key);

		} catch (Exception exception) {
			throw new CacheException(exception, thisMethod);
		}
		return retrievedCacheItem;
	}

	@Override
	public <E> boolean addItem(K key, E cacheItem) throws CacheException {
		String thisMethod = "Cache.addItem";
		boolean isCacheLocallyLocked = false;
		boolean isAddItemSuccessful = false;
		Object result = null;

		try {
			if( !enabled ) {
				return false;
			}

			// Item operations work only on existing entries; an absent key returns false and
			// creates nothing.
			if (!this.cache.containsKey(key)) {
				return false;
			}

			// cache must be locked while any updation is carried out
			if ((!useLocks || !this.cache.isLocked(key)) && this.cacheProperty != null) {
				this.cache.lock(key, this.systemLockTimeout, TimeUnit.SECONDS);
				isCacheLocallyLocked = true;
			}

			result = processItem(key, cacheItem, CacheEntry.CacheEntryOperationType.ADD);

			if( result != null ) {
				// The processor returns a Boolean; a null result counts as not modified.
				isAddItemSuccessful = (Boolean)result;
			}

			if( isAddItemSuccessful ) {
				// isNascent is false, so the existing property entry is marked modified.
				setCacheEntryProperty(key, false);

			} else {
				// item was not modified so touch the entry.
				touchCacheEntryProperty(key);
			}

			// The sync message is sent whether or not the item was changed.
			sendSynchronizationMessage("CLEAR_CACHE_ENTRY_SYNC_OPERATION", this.cacheName, key);

		} catch (Exception exception) {
			throw new CacheException(exception, thisMethod);
		} finally {
			if (isCacheLocallyLocked) {
				this.cache.unlock(key);
				isCacheLocallyLocked = false;
			}
		}
		return isAddItemSuccessful;
	}

	@Override
	public <E> boolean updateItem(K key, E cacheItem) throws CacheException {
		String thisMethod = "Cache.updateItem";
		boolean isCacheLocallyLocked = false;
		boolean isUpdateItemSuccessful = false;
		Object result = null;

		try {
			if( !enabled ) {
				return false;
			}

			if (!this.cache.containsKey(key)) {
				return false;
			}

			
			// cache must be locked while any updation is carried out
			if ((!useLocks || !this.cache.isLocked(key)) && this.cacheProperty != null) {
				this.cache.lock(key, this.systemLockTimeout, TimeUnit.SECONDS);
				isCacheLocallyLocked = true;
			}
			result = processItem(key, cacheItem, CacheEntry.CacheEntryOperationType.UPDATE);
			if( result != null ) {
				isUpdateItemSuccessful = (Boolean)result;
			}

			if( isUpdateItemSuccessful ) {
				setCacheEntryProperty(key, false);

			} else {
				// item was not modified so touch the entry.
				touchCacheEntryProperty(key);
			}

			sendSynchronizationMessage("CLEAR_CACHE_ENTRY_SYNC_OPERATION", this.cacheName, key);

		} catch (Exception exception) {
			throw new CacheException(exception, thisMethod);
		} finally {
			if (isCacheLocallyLocked) {
				this.cache.unlock(key);
				isCacheLocallyLocked = false;
			}
		}
		return isUpdateItemSuccessful;
	}

	@Override
	public <E> boolean removeItem(K key, E cacheItem) throws CacheException {
		String thisMethod = "Cache.removeItem";
		boolean isCacheLocallyLocked = false;
		boolean isRemoveItemSuccessful = false;
		Object result = null;

		try {
			if( !enabled ) {
				return false;
			}

			if (!this.cache.containsKey(key)) {
				return false;
			}

			// cache must be locked while any updation is carried out
			if ((!useLocks || !this.cache.isLocked(key)) && this.cacheProperty != null) {
				this.cache.lock(key, this.systemLockTimeout, TimeUnit.SECONDS);
				isCacheLocallyLocked = true;
			}
			
			result = processItem(key, cacheItem, CacheEntry.CacheEntryOperationType.REMOVE);

			if( result != null ) {
				isRemoveItemSuccessful = (Boolean)result;
			}

			if( isRemoveItemSuccessful ) {
				setCacheEntryProperty(key, false);

			} else {
				// item was not modified so touch the entry.
				touchCacheEntryProperty(key);
			}

			sendSynchronizationMessage("CLEAR_CACHE_ENTRY_SYNC_OPERATION", this.cacheName, key);

		} catch (Exception exception) {
			throw new CacheException(exception, thisMethod);
		} finally {
			if (isCacheLocallyLocked) {
				this.cache.unlock(key);
				isCacheLocallyLocked = false;
			}
		}
		return isRemoveItemSuccessful;
	}

	// // ~query operations of transaction keys
	// --------------------------------------------
	/**
	 * Returns all the keys in the cache.
	 * 
	 * @returns set of keys, or null if the cache is disabled
	 * @throws CacheException
	 */
	@Override
	public Set<K> keySet() throws CacheException {

		String thisMethod = "Cache.keySet";

		try {
			if (!enabled)
				return null;

			return cache.keySet();
		} catch (Exception e) {
			throw new CacheException(e, thisMethod);
		}
	}

	/**
	 * Returns all the keys that have been modified in the property cache
	 * since last clear of the property cache modified flag.
	 * 
	 * @returns list of modified keys
	 * @throws CacheException
	 */
	@Override
	public List<K> modifiedKeys()
	throws CacheException {

		String thisMethod = "Cache.modifiedKeys";
		ModifiedCacheIdentifier<CacheEntryPropertyKey<K>, CacheEntryProperty> entryProcessor = null;
		Map<CacheEntryPropertyKey<K>, Object> processorResult = null;
		List<K> keys = null;

		try {
			// A null result means disabled or no property map, which is distinct from an empty
			// list (no modified keys).
			if( !enabled || cacheProperty == null )
				return null;

			entryProcessor = new ModifiedCacheIdentifier<CacheEntryPropertyKey<K>, CacheEntryProperty>();

			// The processor runs on every property entry; only the keys it returns are unwrapped
			// from CacheEntryPropertyKey.
			processorResult = cacheProperty.executeOnEntries(entryProcessor);

			if( processorResult == null )
				return null;

			keys = new ArrayList<K> ();

			for(CacheEntryPropertyKey<K> cacheEntryPropertyKey : processorResult.keySet()) {
				keys.add(cacheEntryPropertyKey.getKey());
			}
			return keys;

		} catch (Exception e) {
			throw new CacheException(e, thisMethod);
		}
	}

	// //~lock manipulation methods
	// --------------------------------------------------
	/**
	 * Acquires a write lock on <code>this</code> key in the cache.
	 * 
	 * @param key
	 * @returns void
	 * @throws CacheException
	 */
	@Override
	public void getWriteLock(K key)
	throws CacheException {

		String thisMethod = "Cache.getWriteLock";

		try {
			if( !enabled ) {
				// This exception is caught by the catch below and rethrown wrapped in a second
				// CacheException.
				throw new CacheException(DISABLED_CANT_GRANT_LOCK);
			}
			if( this.useLocks ) {
				// The timeout is passed in the configured keyLockTimeUnit.
				this.cache.lock(key, keyLockTimeout, keyLockTimeUnit);
			}
		} catch (Exception e) {
			throw new CacheException(e, thisMethod);
		}
	}

	/**
	 * Releases a lock held on this key from the cache
	 * 
	 * @param key
	 * @throws CacheException
	 */
	@Override
	public void releaseLock(K key)
	throws CacheException {
		String thisMethod = "Cache.releaseLock";
		try {
			// There is no enabled check, so locks can still be released while the cache is
			// disabled, for example during clearLocal.
			if( useLocks ) {
				this.cache.unlock(key);
			}
		}
		catch(IllegalMonitorStateException monitorStateException)
		{
			// If the current thread does not own the lock, the error is logged rather than thrown,
			// so callers can call releaseLock from a finally block unconditionally.
			StringBuilder msg = new StringBuilder("Error: CurrentThread does not hold this lock {key:").append(key)
			.append(", Cache:").append(this.cacheName).append("}");
			logger.error(msg.toString(), monitorStateException);
		}
		catch (Exception e) {
			throw new CacheException(e, thisMethod);
		}
	}

	/**
	 * Returns true if this cache entry is locked.
	 * 
	 * @param key
	 * @returns true if this cache entry is locked.
	 * @throws CacheException
	 */
	@Override
	public boolean isKeyLocked(K key) throws CacheException {
		String thisMethod = "Cache.isKeyLocked";
		try {
			// With explicit locks off this reports false, even while an internal put or remove
			// briefly holds the key.
			if( !useLocks )
				return false;
			else
				return this.cache.isLocked(key);
		} catch (Exception e) {
			throw new CacheException(e, thisMethod);
		}
	}

	// // ~listener method
	// -------------------------------------------------------
	/**
	 * Take action if an attempt is made to place a new item into a cache that
	 * has already reached maximum size. Behaviour is defined in derived classes.
	 */
	public void maxSizeReached()
	throws CacheException {
		// This is a no-op hook for subclasses.
		return;
	}

	/**
	 * Computes the cache statistics. A new Statistic object is
	 * created for every request.
	 * 
	 * @returns	the statistics of this cache
	 * @throws	CacheException
	 */
	@Override
	public Statistic getStats()
	throws CacheException {
		String thisMethod = "Cache.getStats: ";
		Statistic stat = null;
		try {
			stat = new Statistic(this.cacheName);
			stat.setStat("CacheName", this.cacheName);

			stat.setStat("ServerId", this.serverId);
			stat.setStat("Status", enabled ? "Enabled" : "Disabled");

            // get max size
			stat.setStat("MaxSize", String.valueOf(maxSize));

            // get cache heap cost
            stat.setStat("HeapCost", String.valueOf(convertMemoryByteToKb(getHeapCostFromMembers(this.cacheName, this.members))));

             // get size: #entries (%full) if eviction is enabled
			String CACHE_PERCENT_NA = "-";
                String percentSize = "-";
                double percent = -1;
                // and percentage filled if eviction is enabled.

				if( EvictionPolicy.NONE.equals(this.evictionPolicy) == false ) {
					// For example, 250 entries with maxSize 1000 gives 25.0. The division is done
					// in double, so maxSize 0 gives Infinity (or NaN when the map is empty)
					// instead of throwing.
					percent = ((double) (this.cache.size() * 100)) / this.maxSize;
                    // very small percentages are shown as zero
                    if (percent < 0.01)
                        percent = 0L;
                    percentSize = String.valueOf(percent);
                }

		String pStr = String.valueOf(this.cache.size());

                // With eviction NONE the text is "250 ( - )". Otherwise it reads "250 (25.0%)",
                // rounded by setPrecision to 2 places. A percentage forced to 0 above shows as
                // "(0.0%)".
                if (0 == percentSize.compareTo(CACHE_PERCENT_NA))
                    pStr += " ( - )";
                else
                    if (percent > 0)
                    {
                        percentSize = Statistic.setPrecision(percentSize,
                                2);
                        if (percent >= 0)
                            pStr += " (" + percentSize + "%)";
					}
                    else
                        pStr += " (0.0%)";

                stat.setStat("Entries", pStr);

			stat.setStat("Hits", String.valueOf(this.numHits));
			stat.setStat("Misses", String.valueOf(this.numMisses));

			Date reset = null;
			if( this.lastReset != 0 )
				reset = new Date(this.lastReset);

			if( reset != null ) {
				// A lastReset of 0 means no reset has happened since construction, and it is
				// reported as "0".
				stat.setStat("LastReset", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(reset));
			} else {
				stat.setStat("LastReset", "0");
			}
			try {
				double ratio = 0;
				double denom = this.numHits + this.numMisses;
				// The denominator is a double and is checked for 0, so no ArithmeticException
				// arises. For example, 30 hits and 10 misses give 75.0%.
				if( denom > 0 )
					ratio = 100 * this.numHits / denom;
				stat.setStat("HitRatio", String.valueOf(ratio) + "%");
			} catch(java.lang.ArithmeticException e) {
				stat.setStat("HitRatio", "error");
			}
		} catch (Exception e) {
			// Errors are logged, and the statistic filled so far is still returned.
			logger.error(thisMethod + cacheName + " on server with ID "
			    + this.serverId + " encountered an error while computing statistics."  + e.toString());
		}
		return stat;
	}

	/**
	 * Returns the current (data) size of this cache.
	 * 
	 * @return int
	 */
	@Override
	public int getSize() throws CacheException {
		String thisMethod = "Cache.getSize";
		try {
			if( !enabled )
				return 0;

			return this.cache.size();

		} catch (Exception e) {
			throw new CacheException(e, thisMethod);
		}
	}

	/**
	 * Shuts down a previously instantiated cache by removing the entry
	 * listener attached to the cache map, if any.
	 * 
	 * @throws	CacheException
	 */
	@Override
	public void shutdown()
	throws CacheException {
		// Nothing happens unless a listener was registered.
		if (this.cache != null && this.cacheEntryListenerId != null) {
			this.cache.removeEntryListener(this.cacheEntryListenerId);
		}
	}

	// ~utility methods
	// ----------------------------------------------------------
	/**
	 * Returns a hash code value for this object using the name of the cache
	 * object.
	 * 
	 * @return a hash code value for this object
	 */
	@Override
	public int hashCode() {
		// Equality and hash use only the cache name, so two instances built over the same map name
		// are equal.
		return this.cacheName.hashCode();
	}

	/**
	 * Compares this cache to the given object. The result is
	 * <code>true</code> if the argument is a Cache object and represents the
	 * same cache name as this cache.
	 * 
	 * @param arg
	 *            An Cache object.
	 * @return <code>true</code> if the arguement is a Cache object
	 *         with the same cache name; <code>false</code> otherwise.
	 */
	@Override
	public boolean equals(Object arg) {
		Cache argCache = null;
		if ((arg == null) || !(arg instanceof Cache))
			return false;
		else {
			argCache = (Cache) arg;
			if( argCache.getName() == null && this.cacheName == null )
				return true;
			if( argCache.getName().equals(this.cacheName) )
				return true;
			else
				return false;
		}
	}

	// // ~access methods
	// -----------------------------------------------------------
	/**
	 * Returns a Statistic object
	 * 
	 * @return the cache statistics
	 * @throws CacheException 
	 */
	public Statistic getStatistics() throws CacheException {
		return getStats();
	}

	public void setStatistics(Statistic statistics) {
		this.statistics = statistics;
	}

	/* (non-Javadoc)
	 * Reset the appropriate values in the stats table for this namespace
	 * of the cache.
	 */
	private void clearStats() {

		this.numHits = 0L;
		this.numMisses = 0L;
		// lastReset records the wall-clock time of this clear in milliseconds.
		this.lastReset = System.currentTimeMillis();
	}

    // ~ Cache Entry Property related sync methods
	// --------------------------------------------

	private void setCacheEntryProperty(K key, boolean isNascent) {
		if ( this.cacheProperty != null) {
			CacheEntryPropertyKey<K> cacheEntryPropertyKey = null;
			CacheEntryProperty cacheEntryProperty = null;
			boolean setCacheEntryProperty = false;

			cacheEntryPropertyKey = new CacheEntryPropertyKey<K>(key);
			cacheEntryProperty = this.cacheProperty.get(cacheEntryPropertyKey);

			// A nascent key always gets a fresh property entry with its default flags, replacing
			// any leftover entry.
			if (isNascent) {
				cacheEntryProperty = new CacheEntryProperty();
				setCacheEntryProperty = true;
			}
			else {

				// if the key has no property entry yet, create one marked as modified
				if (cacheEntryProperty == null) {
					// The key is assumed non-null here because toString is called on it.
					logger.error("Key " + key.toString() + " is present in cache but not in property map. " +
					"A new entry in property map will be created.");

					cacheEntryProperty = new CacheEntryProperty();
					cacheEntryProperty.setModified(true);
					setCacheEntryProperty = true;
				}
				// if the cacheEntryProperty value is not set to modified then mark it and indicate that
				// we need to write it back to the cache map.
				if (cacheEntryProperty.isModified() == false) {
					cacheEntryProperty.setModified(true);
					setCacheEntryProperty = true;
				}
			}

			// The property map is written only when something changed, which saves a remote write
			// for keys that are already marked modified.
			if(setCacheEntryProperty) {
				this.cacheProperty.set(cacheEntryPropertyKey, cacheEntryProperty);

				setCacheEntryProperty = false;
			}
		}
	}


	/**
	 * Procedure to execute correct cache entry processor so as to get, update or add
	 * cache item {@link CacheEntry} from the corresponding cache entry represented by
	 * the key passed to this procedure.
	 */
	private <E> Object processItem(K key, E cacheItem, CacheEntry.CacheEntryOperationType operationType) {

		CacheEntryProcessor<K, V, E> cacheEntryModifier = null;
		Object result = null;

		cacheEntryModifier = new CacheEntryProcessor<K, V, E>(cacheItem, operationType);
		// executeOnKey runs the processor on the member that owns the key, so the
		// read-modify-write on that entry happens in one step there.
		result = this.cache.executeOnKey(key, cacheEntryModifier);

		return result;

	}

	private void registerEntryListener() {

		if ( this.cacheProperty != null) {
			CacheEntryPropertyEvictor<K, CacheEntry<V>> cacheEntryPropertyEvictor = null;

			cacheEntryPropertyEvictor = new CacheEntryPropertyEvictor<K, CacheEntry<V>>(this.cacheProperty);
			// The listener is registered without values (includeValue false). Its id is kept so
			// that shutdown can remove it.
			this.cacheEntryListenerId = this.cache.addEntryListener(cacheEntryPropertyEvictor, false);
		}
	}

	/**
	 * Touches the property entry of the key by accessing it in the property map.
	 */
	private void touchCacheEntryProperty(K key) {
		if ( this.cacheProperty != null) {
			CacheEntryPropertyKey<K> cacheEntryPropertyKey = null;

			cacheEntryPropertyKey = new CacheEntryPropertyKey<K>(key);
			// The result is discarded; the lookup itself is the access that counts as the touch.
			this.cacheProperty.containsKey(cacheEntryPropertyKey);
		}
	}

    private double convertMemoryByteToKb(long memorySize) {
        double memoryInKiloByte = 0.0;
        DecimalFormat dec = new DecimalFormat("0.00");
        // For example, 2048 bytes gives 2.0 KB, and 1500 bytes gives 1.46484375, formatted as
        // 1.46. Zero short-circuits to 0.
        memoryInKiloByte = (memorySize != 0) ? (double) memorySize / 1024 : 0;
        return Double.valueOf(dec.format(memoryInKiloByte));
    }

    @SuppressWarnings("unused")
	private long getHeapCostFromMembers(String cacheName, Set<Member> members) {
		String thisMethod = "Cache.getHeapCostFromMembers";
		long totalCacheHeapCost = 0;
		Map<Member, Future<String>> futures = null;
		// The members argument is replaced by the current cluster membership, so every member is
		// always queried.
		members = this.hazelcastInstance.getCluster().getMembers();
		IExecutorService executorService = this.hazelcastInstance.getExecutorService("default");
		DistrubutedMapStats distrubutedMapStats = new DistrubutedMapStats(
				cacheName);
		distrubutedMapStats.setHazelcastInstance(this.hazelcastInstance);
		futures = executorService.submitToMembers(distrubutedMapStats, members);

		for (Future<String> future : futures.values()) {
			String heapCostFromMembers = null;
			try {
				// A member whose task fails is logged and skipped. A null or empty answer adds 0.
				// A non-numeric answer throws NumberFormatException, which the catch in getStats
				// absorbs.
				heapCostFromMembers = future.get();
			} catch (Exception e) {
				logger.error(thisMethod, e.toString());
			}
			if (heapCostFromMembers != null && !heapCostFromMembers.isEmpty()) {
				totalCacheHeapCost = totalCacheHeapCost + Long.parseLong(heapCostFromMembers);
			}
		}
		return totalCacheHeapCost;
	}

    // ~ Methods to synchronize the caches across multiple clusters/worlds
	// --------------------------------------------

	/**
	 * API to get distributed cache notifications from other clusters/worlds.
	 * Expected cache notification shall be distributed cache notification
	 * to perform actions in the current cluster to make the cache consistent with
	 * other clusters. Typical cache sync operations are clear() and delete()
	 * message. Additionally, every cache instance needs to check if the distributed
	 * cache notification is meant for it. In case such a notification is received,
	 * the cache instance must process the notification and perform the required sync
	 * operation. In case cache name does not match, no operation will be performed.
	 */
	@Override
	public void synchronize(CacheNotification cacheNotification)
	throws CacheException {
		String thisMethod = "Cache.synchronize";
		String syncOperationName = "";
		String cacheName = null;
		K key = null;
		ExecuteOperation executeOperation = null;
		List<Object> arguments = null;

		try {

			// --- if cache is not enabled then ignore the message
			if (!enabled) {
				logger.info(thisMethod + ": Cache " + this.cacheName + " is not enabled. No sync will be performed.");
				return;
			}

			// --- check for null cluster service first
			if (this.clusterServiceImpl == null) {
				logger.error(thisMethod + ": Failed to identify MCE status as ClusterService is not yet initialized. Sync request " +
				"will be processed since unwanted invalidations will not cause data inconsistency.");
			}

			// --- check for running in mce mode
			if (this.clusterServiceImpl != null && this.clusterServiceImpl.isMCEMode() == false) {
				logger.debug(thisMethod + ": OCB is not operating in MCE mode. No sync messages will be processed.");
			}

			// --- Null check - received cache notification must not be null
			if (cacheNotification == null) {
				logger.error(thisMethod + ": Empty cache notification received. No sync will be performed.");
				return;
			}
			executeOperation = cacheNotification.getExecuteOperation();

			// --- Null check - execute operation must not be null
			if (executeOperation == null) {
				logger.error(thisMethod + ": Empty execute operation received. No sync will be performed.");
				return;
			}

			syncOperationName = executeOperation.getOperationName();

			// --- Null check - Operation name must not be null
			if (syncOperationName == null || syncOperationName.trim().length() <= 0) {
				logger.error(
						thisMethod + ": Sync Operation name received for "
						+ "multi-cluster synchronization is null. "
						+ "No sync will be performed.");
				return;
			}

			// --- If the operation is associated with a particular key in a cache
			if (syncOperationName.equals("CLEAR_CACHE_ENTRY_SYNC_OPERATION")) {

				arguments = executeOperation.getArguments();

				// --- Null check - arguments must not be null
				if (arguments == null) {
					logger.error(
							thisMethod + ": Arguments received for "
							+ "multi-cluster synchronization is null. "
							+ "No sync will be performed.");
					return;
				}

				// --- Number of argument must be 2
				if (arguments.size() != 2) {
					logger.error(
							thisMethod + ": Incorrect number of arguments received for "
							+ "multi-cluster synchronization. "
							+ "No sync will be performed.");
					return;
				}

				// --- get cache name - first argument
				// --- if we fail to cast it then we ignore the message
				try {
					// If the first argument is not a String, the cast fails, cacheName stays null,
					// and the null check below rejects the message.
					cacheName = (String) arguments.get(0);
				} catch (java.lang.ClassCastException cce) {
					logger.error(thisMethod
							+ ": Casting exception - " + "Please check your cache name parameter.", cce);
				}

				// --- Null check - cache name must not be null
				if (cacheName == null || cacheName.trim().length() <= 0) {
					logger.error(
							thisMethod + ": Cache name received for "
							+ "mulit-cluster synchronization is null. "
							+ "No sync will be performed.");
					return;
				}

				// --- Compare the cache name
				if (!cacheName.equalsIgnoreCase(this.cacheName)) {
					logger.error(
							thisMethod + ": Mismatch in cache names : "
							+ "Cache name received " + cacheName
							+ " Cache instance being called : "
							+ this.cacheName
							+ "No sync will be performed.");
					return;
				}

				// --- get key - second argument
				key = (K) arguments.get(1);

				// --- Null check - key not null
				if (key == null) {
					logger.error(thisMethod + ": Key received for "
							+ "CLEAR_CACHE_ENTRY_SYNC_OPERATION" + " with cache name " + cacheName + " is null. "
							+ "No sync will be performed. ");
					return;
				}

				logger.debug("About to delete key : " + key.toString()
						+ " in cache : " + this.cacheName);
				// deleteLocal rather than delete, so applying a received invalidation never sends
				// a new sync message back out.
				deleteLocal(key);
				logger.debug(thisMethod
						+ ": delete call completed on key : "
						+ key.toString() + " in cache : " + this.cacheName);

				return;
			}

			// --- If the operation is clear operation associated with a cache
			if (syncOperationName.equals("CLEAR_CACHE_SYNC_OPERATION")) {

				arguments = executeOperation.getArguments();

				// --- Null check - arguments must not be null
				if (arguments == null) {
					logger.error(thisMethod
							+ ": Arguments received for "
							+ "multi-cluster synchronization is null. "
							+ "No sync will be performed.");
					return;
				}

				// --- Number of argument atleast 1
				if (arguments.size() <= 0) {
					logger.error(thisMethod
							+ ": Incorrect number of arguments received for "
							+ "multi-cluster synchronization. "
							+ "No sync will be performed.");
					return;
				}

				// --- get cache name - first argument
				// --- if we fail to cast it then we ignore the message
				try {
					cacheName = (String) arguments.get(0);
				} catch (java.lang.ClassCastException cce) {
					logger.error(thisMethod
							+ ": Casting exception - " + "Please check your cache name parameter.", cce);
				}

				// --- Null check - cache name must not be null
				if (cacheName == null || cacheName.trim().length() <= 0) {
					logger.error(thisMethod
							+ ": Cache name received for "
							+ "mulit-cluster synchronization is null. "
							+ "No sync will be performed.");
					return;
				}

				// --- Compare the cache name
				if (!cacheName.equalsIgnoreCase(this.cacheName)) {
					logger.error(thisMethod
							+ ": Mismatch in cache names : "
							+ "Cache name received " + cacheName
							+ " Cache instance being called : "
							+ this.cacheName
							+ "No sync will be performed.");
					return;
				}

				logger.debug(thisMethod
						+ ": About to call clear() in cache : "
						+ this.cacheName);
				// clearLocal rather than clear, so a received clear is not re-broadcast to the
				// other clusters.
				clearLocal();
				logger.debug(thisMethod + ": clear call completed in cache : "
						+ this.cacheName);
				return;
			}

			// --- if the sync operation is clear all caches
			if (syncOperationName.equals("CLEAR_ALL_CACHES_SYNC_OPERATION")) {
				logger.debug(thisMethod + ": About to call clear() in cache : "
						+ this.cacheName + " as a part of "
						+ "CLEAR_ALL_SYNC_OPERATION" + ".");
				clearLocal();
				logger.debug(thisMethod + ": clear call completed in cache : "
						+ this.cacheName + " as a part of "
						+ "CLEAR_ALL_SYNC_OPERATION" + ".");
				return;
			}

			// UNSUPPORTED SYNC OPERATION - log it and return
			logger.error(thisMethod + ": The given synchronization operation |" + syncOperationName + "| is not supported. "
					+ "No sync will be performed.");

		} catch (Throwable t) {
			logger.error(
					thisMethod
					+ " Error occured while processing sync message : "
					+ " Cache synchronization in this cluster might be affected.",
					t);
		}
	}

    /**
     * This runs the same three gates as sendSynchronizationMessage. It returns false when the
     * cluster service is missing, when not in MCE mode, or when sync is switched off for this
     * cache.
     */
    private boolean isSyncRequired() {
        String thisMethod = "Cache.isSyncRequired";

        if (this.clusterServiceImpl == null) {
            logger.warn(thisMethod + ": Failed to identify MCE status as ClusterService "
                    + "is not yet initialized. This message if reported during start-up can be safely ignored.");
            return false;
        }

        if (this.clusterServiceImpl.isMCEMode() == false) {
            logger.debug(thisMethod + ": OCB is not operating in MCE mode. No sync messages will be send.");
            return false;
        }

        if (this.isMultiClusterSyncRequired() == false) {
            logger.debug(thisMethod + "Multi-Cluster Sync is not enabled for cache "
                    + this.getName() + ". No sync messages will be send.");
            return false;
        }
        return true;
    }

	/**
	 * Procedure to send cache Notification in order make named caches in all
	 * Banking Platform worlds & cluster get synchronized. Sync Messages shall
	 * be sent only if the cluster operates in MCE mode.
	 */
	private void sendSynchronizationMessage(
			String syncOperationName, String cacheName, K key) {
		String thisMethod = "Cache.sendSynchronizationMessage";

		GenericNotificationMessage<CacheNotification> distCacheNotificationMessage = null;
		CacheNotification distCacheNotification = null;
		ExecuteOperation operation = null;
		List<Object> arguments = null;
		long notificationScopeTypeId = Long.MIN_VALUE;

		// --- check for Null cluster service first
		if (this.clusterServiceImpl == null) {
			logger.warn(thisMethod + ": Failed to identify MCE status as ClusterService "
					+ "is not yet initialized. This message if reported during start-up can be safely ignored.");
			return;
		}

		// --- check for running in MCE mode
		if (this.clusterServiceImpl.isMCEMode() == false) {
			logger.debug(thisMethod + ": OCB is not operating in MCE mode. No sync messages will be send.");
			return;
		}

		// --- if Multi-Cluster sync is disabled for this cache then return.
		if (this.isMultiClusterSyncRequired() == false) {
			logger.debug(thisMethod + "Multi-Cluster Sync is not enabled for cache "
					+ this.getName() + ". No sync messages will be send.");
			return;
		}

		// --- Null check - Operation name must not be null
		if (syncOperationName == null || syncOperationName.trim().length() <= 0) {
			logger.error(thisMethod
					+ ": Sync Operation name received for "
					+ "multi-cluster synchronization is null. "
					+ "No sync messages will be send.");
			return;
		}

		// --- If the operation is associated with a particular key in a cache
		if (syncOperationName.equals("CLEAR_CACHE_ENTRY_SYNC_OPERATION")) {

			// --- Null check - cache name must not be null
			if (cacheName == null || cacheName.trim().length() <= 0) {
				logger.error(thisMethod + ": Cache name received for "
						+ "CLEAR_CACHE_ENTRY_SYNC_OPERATION" + " is null. "
						+ "No sync messages will be send.");
				return;
			}

			// --- Null check - key must not be null
			if (key == null) {
				logger.error(thisMethod + ": Key received for "
						+ "CLEAR_CACHE_ENTRY_SYNC_OPERATION" + " with cache name " + cacheName + " is null. "
						+ "No sync messages will be send.");
				return;
			}

			operation = new ExecuteOperation();
			arguments = new ArrayList<Object>();

			// The argument order is the cache name first and then the key. synchronize reads them
			// back with get(0) and get(1) and requires exactly 2 arguments.
			arguments.add(cacheName);
			arguments.add(key);

			operation.setOperationName("CLEAR_CACHE_ENTRY_SYNC_OPERATION");
			operation.setArguments(arguments);

		} else if(syncOperationName.equals("CLEAR_CACHE_SYNC_OPERATION")) {

			// --- Null check - cache name must not be null
			if (cacheName == null || cacheName.trim().length() <= 0) {
				logger.error(thisMethod + ": Cache name received for "
						+ "CLEAR_CACHE_SYNC_OPERATION" + " is null. "
						+ "No sync messages will be send.");
				return;
			}

			operation = new ExecuteOperation();
			arguments = new ArrayList<Object>();

			// A clear message carries only the cache name; synchronize accepts 1 or more arguments
			// for it.
			arguments.add(cacheName);

			operation.setOperationName("CLEAR_CACHE_SYNC_OPERATION");
			operation.setArguments(arguments);

		} else if(syncOperationName.equals("CLEAR_ALL_CACHES_SYNC_OPERATION")) {

			operation = new ExecuteOperation();
			arguments = new ArrayList<Object>();

			// Clear-all has an empty argument list because it targets every cache.
			operation.setOperationName("CLEAR_ALL_CACHES_SYNC_OPERATION");
			operation.setArguments(arguments);

		} else {

			// unsupported operation, log it and return
			logger.error(thisMethod + ": The given synchronization operation |" + syncOperationName + "| is not supported. "
					+ "No Messages will be send.");
			return;
		}

		logger.debug(thisMethod + ": Distributed cache notification to be sent : " + operation.toString());

		// The notifier is checked after the operation has been built, so an unknown operation name
		// is still reported even when no notifier is set.
		if (this.notifierServiceImpl == null) {
			logger.info(thisMethod + ": Failed to send dist. cache notification message as NotifierService "
					+ "is not yet initialized.");
			return;
		}

		try {

			distCacheNotification = new CacheNotification();
			distCacheNotification.setExecuteOperation(operation);

			distCacheNotificationMessage = new GenericNotificationMessage<CacheNotification>(distCacheNotification,
					NotificationMessageType.CACHE_SYNCHRONIZATION,
					NotificationCommandType.INVALIDATE_CACHE,
					NotificationModuleType.DISTRIBUTED_CACHE_SYNCHRONIZATION);

			// The scope id is derived from a set that holds only SINGLE_NODE_REST_OF_THE_CLUSTERS.
			notificationScopeTypeId = NotificationScopeType.
			getNotificationScopeTypeValue(EnumSet.of(
					NotificationScopeType.SINGLE_NODE_REST_OF_THE_CLUSTERS));

			distCacheNotificationMessage.setNotificationScopeTypeId(notificationScopeTypeId);

			this.notifierServiceImpl.notify(distCacheNotificationMessage);
			logger.debug(thisMethod + ": Distributed cache notification sent successfully : " + operation.toString());

		} catch (Throwable t) {
			logger.error(thisMethod
					+ " Error occured while calling notifier service : "
					+ " Cache synchronization in other clusters (if any) will be affected.", t);
		}

	}

	private void deleteCacheEntryPropertyKey(K key) {

		if ( this.cacheProperty != null) {
			CacheEntryPropertyKey<K> cacheEntryPropertyKey = new CacheEntryPropertyKey<K>(key);
			this.cacheProperty.delete(cacheEntryPropertyKey);
		}
	}


	/**
	 * Names of the caches that have a property map.
	 */
	protected List<String> cachePropertyMapIDList = null;

	/**
	 * @return Returns a list of baseIDs of cacheProperty(ies).
	 */
	public List<String> getCachePropertyMapIDList() {
		return this.cachePropertyMapIDList;
	}

	/**
	 * @param cachePropertyMapIDList The list of cachePropertyMapIDs.
	 */
	public void setCachePropertyMapIDList(List<String> cachePropertyMapIDList) {
		this.cachePropertyMapIDList = cachePropertyMapIDList;
	}

	/**
	 * Returns <code> true </code> if a cacheProperty exist for the cache with
	 * name <code>cache</code> .
	 * 
	 * @param cache
	 * @return true if a property map is configured for the cache
	 */
	private boolean cachePropertyMapConfigured(String cache) {
		boolean isCachePropertyMapConfigured = false;

		List<String> cacheMapList = getCachePropertyMapIDList();

		// A null or empty list means no cache has a property map. Null IDs are skipped, and names
		// are matched case-insensitively.
		if( cacheMapList != null && cacheMapList.isEmpty() == false ) {
			for(String cachePropertyMapID : cacheMapList) {
				if( cachePropertyMapID != null && cachePropertyMapID.equalsIgnoreCase(cache) ) {
					isCachePropertyMapConfigured = true;
					break;
				}
			}
		}
		return isCachePropertyMapConfigured;
	}
}
