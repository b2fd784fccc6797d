/*
 * Builds named caches from Hazelcast map configs whose names start with "cache_", and tracks which
 * caches are enabled in a shared state map guarded by a distributed lock. The first node to start
 * seeds that state; later nodes read it. Call updateConfiguration before init, because init waits
 * on a latch for it and passes the settings into every Cache it creates. Enable and disable write
 * the shared state and publish command 1 or 2 on a topic, and onMessage on every member applies
 * the command to its local copy. The class also offers key-level operations, named cluster locks,
 * JMX and cluster-wide statistics, multi-cluster synchronize handling, static logging helpers and
 * a background purge thread.
 */
package com.sap.banking.common.cache;

import com.galtezo.util.ResourceUtil;
import com.hazelcast.cluster.ClusterState;
import com.hazelcast.config.Config;
import com.hazelcast.config.MapConfig;
import com.hazelcast.core.Cluster;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.ILock;
import com.hazelcast.core.IMap;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.Member;
import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;
import com.hazelcast.core.PartitionService;
import com.hazelcast.map.listener.MapListener;
import com.hazelcast.query.SqlPredicate;
import com.sap.banking.common.cache.beans.CacheNotification;
import com.sap.banking.common.cache.beans.ExecuteOperation;
import com.sap.banking.common.cache.beans.LocalCache;
import com.sap.banking.common.cache.beans.Statistic;
import com.sap.banking.common.cache.constants.CacheOperations;
import com.sap.banking.common.cache.exceptions.CacheException;
import com.sap.banking.common.cache.exceptions.CacheServiceException;
import com.sap.banking.common.cache.exceptions.DistributedQueryException;
import com.sap.banking.common.cache.interfaces.Administrable;
import com.sap.banking.common.cache.interfaces.CacheAdminAdapter;
import com.sap.banking.common.cache.interfaces.DistributedQueryService;
import com.sap.banking.common.cache.interfaces.ICache;
import com.sap.banking.common.cache.interfaces.ICacheService;
import com.sap.banking.common.cache.listener.LocalCacheListener;
import com.sap.banking.common.cluster.interfaces.ClusterService;
import com.sap.banking.common.constants.CacheConstants;
import com.sap.banking.common.hazelcast.HazelcastWrapper;
import com.sap.banking.common.notification.beans.GenericNotificationMessage;
import com.sap.banking.common.notification.bo.interfaces.Notifier;
import com.sap.banking.common.notification.constants.NotificationCommandType;
import com.sap.banking.common.notification.constants.NotificationMessageType;
import com.sap.banking.common.notification.constants.NotificationModuleType;
import com.sap.banking.common.notification.services.interfaces.NotifierService;
import com.sap.banking.configuration.services.CommonConfigService;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Cache services.
 */
@SuppressWarnings({"unchecked","rawtypes"})
public class CacheService implements ICacheService, Administrable, MessageListener<CacheNotification>, DistributedQueryService {

	
	// Set true only at the end of a successful init and back to false by a successful shutDown.
	// Most public operations check it first and throw CacheServiceException(NOT_INITIALIZED) while
	// it is false.
	private boolean isInitialized = false;
	public static final String SERVER_ID_KEY = "SERVERID";
	public static final String CACHE_NOT_FOUND = "Cache not found.";
	public static final String NOT_INITIALIZED = "Cache service is not initialized.";
	// Name of the Hazelcast map that holds one Integer per cache id: 1 means enabled and 0 means
	// disabled. init seeds or reads it, and enable and disable rewrite the entries.
	private static final String STATE_CACHE = "STCACHE";
	private static final String CUSTOM_LISTENER_PACKAGE = "com.sap.banking.custom.listener";
	// Applied by updateConfiguration whenever the configuration map has no
	// cache.lock.timeout.seconds key; the next constant does the same for the system lock timeout.
	private static final long DEFAULT_CACHE_LOCK_TIMEOUT_IN_SECONDS = 0L;
	private static final long DEFAULT_CACHE_SYSTEM_LOCK_TIMEOUT_IN_SECONDS = 0L;
	
	
	// Registered caches keyed by Cache.getName(). It is rebuilt as a new ConcurrentHashMap on each
	// init and stays null until then, so getCache fails before init.
	protected Map<String, ICache> caches = null;
	protected HazelcastInstance hzInstance = null;
	
	// Static, so it is shared by every instance and by the static log helpers, which prefix it to
	// messages. init overwrites it with the local cache's server id when that id is non-null.
	public static String serverId = null; // for logging
	// Topic carrying CacheNotification enable and disable commands between cluster members;
	// created in init and used by enable, disable and shutDown.
	protected ITopic<CacheNotification> topic = null;
	private static final String EXECUTER_ID = "StatsExecServ";

	// Name of the cluster-wide lock that init holds while it checks whether the state map is empty
	// and then seeds or reads it.
	private static final String STATE_CACHE_LOCK = "STATE_CACHE_LOCK";
	protected static Logger logger = LoggerFactory.getLogger(CacheService.class);
	// Passed into every Cache constructor in init. updateConfiguration sets it to true only when
	// cache.optimistic.locking is "false", and it is never set back to false there.
	protected boolean useLocks = false;
	// Registration id returned by addMessageListener; shutDown needs it to unsubscribe this
	// listener from the topic.
	private String listenerId = null;
	// Cache wrapper over the STCACHE map; each of its values is the 1 or 0 state for one cache id.
	private ICache<String, Integer> stateCache = null;

	
	// Logging constants
	protected static final String CACHE_HIT     = ": Cache hit event for key(s) {";
	protected static final String CACHE_MISS    = ": Cache miss event for key(s) {";
	protected static final String CACHE_PUT     = ": Cache put event for key(s) {";
	protected static final String CACHE_REMOVE  	= ": Cache remove event for key(s) {";
	protected static final String CACHE_ADD_ITEM	= ": Cache add item event for key(s) {";
	protected static final String CACHE_UPDATE_ITEM	= ": Cache update item event for key(s) {";
	protected static final String CACHE_REMOVE_ITEM	= ": Cache remove item event for key(s) {";
	protected static final String FST 	        = "}.";
	protected static final String TOTAL	= " Total: ";
	// Hazelcast topic name shared by all members; every member must use the same value for enable
	// and disable commands to reach them.
	private static final String CACHE_NOTIFICATIONS_TOPIC = "CNTopic";

	/**
	 * Cache operations used for logging purpose.
	 */
	public enum CACHE_OP {
		REMOVE,	PUT, HIT, MISS, ADD_ITEM, UPDATE_ITEM, REMOVE_ITEM
	}

	// local cache instance
	@Autowired LocalCache localCache = null;		
	
	/**
	 * Instantiates a new cache service.
	 */
	private CacheService() {
		super();
	}


	LocalCacheListener localCacheListener = null;
	
	@Autowired protected NotifierService notifierServiceImpl = null;
	@Autowired protected ClusterService clusterService = null;
	@Autowired
	private CacheAdminAdapter cacheAdminAdapter;
	// Set by updateConfiguration from cache.localcache.enable. On the first node it decides
	// whether the local cache starts enabled, and notify drops messages while it is false.
	private boolean isLocalCacheOn;
	// Set from cache.enable.on.startup. Only the first node reads it, to choose the state (1 or 0)
	// it seeds for every cache.
	private boolean isEnableOnStartup;
	// Passed to each Cache and used as the lease time of distributed locks; a value changed later
	// does not reach Cache objects that already exist.
	private long lockTimeoutInSeconds = DEFAULT_CACHE_LOCK_TIMEOUT_IN_SECONDS;
	private long systemLockTimeoutInSeconds = DEFAULT_CACHE_SYSTEM_LOCK_TIMEOUT_IN_SECONDS;
	// Names taken from cache.list.write.through.support. The same list object is handed to each
	// Cache created in init.
	private List<String> writeThroughCacheList = new ArrayList<String>();
	private long updateCount;
	// Single-count latch. updateConfiguration counts it down, and init waits on it for at most
	// getLatchTimeOut() seconds when no configuration has arrived yet.
	private CountDownLatch initializationLatch = new CountDownLatch(1);
	private int latchTimeOut;
	private static final int DEFAULT_LATCH_TIME_OUT = 5;
	private static final int DEFAULT_MIN_CLUSTER_SIZE = 1;
	// Becomes true only when updateConfiguration finishes with a non-empty map. init checks it
	// both to decide whether to wait and to log an error in its finally block.
	private boolean isConfigUpdated;
	// This field and memberStateSafe are recomputed by each getOCBClusterHealthDetails call and
	// combined by isOCBClusterNodeSafe.
	boolean isOCBClusterNodeSafe = false;
	boolean memberStateSafe = false;
	// Stays 0 until a property for this group gives a value. With 0, the clusterSize >= minimum
	// test in getOCBClusterHealthDetails always passes.
	private int ocbClusterGroupMinSize ;
	// Trimmed cache names for which init builds the Cache with multi-cluster sync turned off;
	// every other "cache_" map gets sync turned on.
	private List<String> multiClusterSyncDisabledCacheList = new ArrayList<String>();
	// The purge thread deletes notification messages older than this many hours;
	// updateConfiguration can change it.
	private int ageInHours = 5; /* Default to 5 hours */
	// 3,600,000 ms is one hour. The reaper sleeps this long before each purge and reads the field
	// again on every cycle.
	private long sleepIntervalMS = 3600000; /* Default to 1 hour */
	// Created and started by initDNFPurging only on nodes that are not read-only; it stays null on
	// other nodes.
	private PurgeNotificationMessageReaper purgeNotificationMessageReaper;

	private String customListeners = null;
	@Autowired 
	private Notifier notifier;
	@Autowired
	protected EventAdmin eventAdmin;

	@Autowired
	private CommonConfigService commonConfigServiceRef;
	
	/**
	 * Initiate cache service.
	 * 
	 * @throws CacheServiceException
	 *             base exception for all cache service exceptions
	 */
	public void init() throws CacheServiceException {
		// Steps run in a fixed order: wait for configuration, build the Cache objects, subscribe
		// to the topic, seed or read the shared state under a lock, register listeners from the
		// properties file, mark the service initialized, then start the purge thread. The Cache
		// objects take the timeouts and lists held at that moment, so updateConfiguration must run
		// first for its values to take effect.
		final String thisMethod = "CacheService.init";
		boolean isDistributedLockAquired = false;
		// A repeated call logs an error and returns, leaving the existing caches and listener in
		// place.
		if (isInitialized) {
			logger.error(thisMethod + " : Service already initialized. ");
			return;
		}
		// Hazelcast must already be running; otherwise init fails at once, before it waits or
		// creates anything.
		if (!hzInstance.getLifecycleService().isRunning()) {
			// If Hazelcast instance is not up then init with failure
			throw new CacheServiceException(serverId + thisMethod + "Cache service could not start successfully because Hazelcast instance is not running.");
		}
		try {
			// When configuration has not arrived, init blocks for up to getLatchTimeOut() seconds
			// (5 by default). It then goes on either way with whatever the fields hold, and an
			// interrupt while waiting is swallowed.
			if(!isConfigUpdated){ 
				logger.warn("CacheService is not initialized waiting for {} seconds for it to be initialized", getLatchTimeOut());	
				try {
					if (initializationLatch.await(getLatchTimeOut(), TimeUnit.SECONDS)){
						logger.info(thisMethod);	
					}
				} catch (InterruptedException e) {
					
				}
			}
			if (localCache.getServerId() != null) {
				CacheService.serverId = localCache.getServerId();
			}

			// A new map is created on each init, so caches left from an earlier run are not kept.
			caches = new ConcurrentHashMap<String, ICache>();
			logger.info(serverId + "Initializing Cache service...");
			if (hzInstance == null) {
				throw new NullPointerException();
			}
			ICache cache = null;
			Collection<MapConfig> configs = hzInstance.getConfig()
					.getMapConfigs().values();
			// Only map configs named with the "cache_" prefix become caches; for example
			// "cache_users" is registered, while "STCACHE" and other maps are not.
			for (MapConfig config : configs) {
				if (config.getName().startsWith("cache_")) {
					try {
						// Sync stays on unless the trimmed map name is in the disabled list; with
						// a null or empty list every cache keeps sync on.
						boolean isMultiClusterSyncRequired = true;
						if (multiClusterSyncDisabledCacheList != null
								&& !multiClusterSyncDisabledCacheList.isEmpty()
								&& multiClusterSyncDisabledCacheList
										.contains(config.getName().trim())) {
							isMultiClusterSyncRequired = false;
						} else {
							isMultiClusterSyncRequired = true; //default enabled
						}
						
						// The lock settings, the sync flag, and the notifier and cluster services
						// are fixed into the Cache at construction.
						cache = new Cache(hzInstance, config.getName(),
								serverId, useLocks, getLockTimeoutInSeconds(),
								getSystemLockTimeoutInSeconds(), TimeUnit.SECONDS, notifierServiceImpl, clusterService, isMultiClusterSyncRequired, getWriteThroughCacheList());
					} catch (Exception e) {
						logger.error(serverId + thisMethod
								+ ": Error in creating cache "
								+ config.getName());
						// The exception is rethrown so the outer catch wraps it in
						// CacheServiceException, and init stops with isInitialized still false.
						throw e;
					}
					caches.put(cache.getName(), cache);
					logMapProperties(config);
				}
			}
			// This config is used near the end of init only to log three Hazelcast properties.
			Config config = hzInstance.getConfig();
			// notification topic
			topic = hzInstance.getTopic(CacheService.CACHE_NOTIFICATIONS_TOPIC);
			if (topic == null) {
				new NullPointerException(serverId + thisMethod + ": Could not register notification topic " + CacheService.CACHE_NOTIFICATIONS_TOPIC);
			}

			// From here on this member receives enable and disable commands from the topic through
			// onMessage.
			listenerId = topic.addMessageListener(this);
			logger.info(serverId + thisMethod + ": Cache notifications listener added.");
						
			// Instantiate state cache
			stateCache = new Cache(hzInstance, STATE_CACHE, serverId, useLocks, getLockTimeoutInSeconds(), TimeUnit.SECONDS, getSystemLockTimeoutInSeconds(), getWriteThroughCacheList());
			// Sets a backup count of 2 on the state map's configuration.
			MapConfig mpConf = hzInstance.getConfig().getMapConfig(STATE_CACHE);
			mpConf.setBackupCount(2);
			mpConf = null;

			// Read the current state from state cache
			Integer state = null;
			String cacheId = null;
			// The lock makes the empty-check and the seeding one step across the cluster, so two
			// nodes starting together cannot both see an empty map and both seed it. The flag lets
			// the finally block release the lock if any later step throws.
			acquireDistributedLock(STATE_CACHE_LOCK);
			isDistributedLockAquired = true;
			// An empty state map means no node has seeded state yet, so this node writes it.
			if (stateCache.getSize() == 0) {
				// *** First Node - Create state
				logger.info(thisMethod + ": First node - initializing cache state...");
				Iterator<String> i = caches.keySet().iterator();
				while (i.hasNext()) {
					cacheId = i.next();
					if (cacheId != null) {
						cache = caches.get(cacheId);
						// Every cache gets state 1 when enable-on-startup is on and 0 when it is
						// off. SECURE_USER and TEMP_TRANSACTION are never disabled here, even when
						// 0 is stored for them.
						state = isEnableOnStartup() ? new Integer(1) : new Integer(0);
						if(!isEnableOnStartup() && !cache.getName().equals(CacheConstants.SECURE_USER) && !cache.getName().equals(CacheConstants.TEMP_TRANSACTION) ){
							cache.disable();
							}
						stateCache.put(cacheId, state);
						logger.info(serverId + thisMethod + ": Cache "	+ cache.getName()	+ " registered with service. Status: " + (isEnableOnStartup() ? "Enabled" : "Disabled"));
					}
				}
				// local cache
				stateCache.put(localCache.getCacheId(), isLocalCacheOn() ? new Integer(1) : new Integer(0));
				if(!isLocalCacheOn()){
					localCache.disable();
				}
				logger.info(thisMethod + ": First node - cache state created.");
			} else {
				// *** Other Nodes - Read state
				logger.info(thisMethod + ": Reading cache state...");
				Iterator<String> i = caches.keySet().iterator();
				while (i.hasNext()) {
					cacheId = i.next();
					if (cacheId != null) {
						cache = caches.get(cacheId);
						state = (Integer) stateCache.get(cacheId);
						if (state == null) {
							logger.error(thisMethod
									+ ": Could not get state cache entry."
									+ cacheId);
							logger.debug(thisMethod
									+ "Not able to get state cache entry,Enabling cache as default behaviour");
							cache.enable();
						} else if (state.intValue() == 0) {
							logger.info(thisMethod
									+ ": Disabling state cache entry."
									+ cacheId);
							cache.enable();
							logger.debug(thisMethod
									+ "State Cache is Disabled,Enabling cache as default behaviour");
						} else {
							logger.info(thisMethod
									+ ": Enabling state cache entry." + cacheId);
							cache.enable();
						}
					}
				}
				// local cache
				state = (Integer) stateCache.get(localCache.getCacheId());
				if (state == null) {
					logger.error(thisMethod + ": Could not get state cache entry." + localCache.getCacheId());
					logger.debug(thisMethod + "Not able to get state cache entry,Enabling cache as default behaviour");
					localCache.enable();
				} else if (state.intValue() == 0) {
					logger.info(thisMethod
							+ ": Disabling state cache entry."
							+ localCache.getCacheId());
					logger.debug(thisMethod
							+ "State Cache is Disabled,Enabling cache as default behaviour");
					localCache.enable();
				} else {
					logger.info(thisMethod
							+ ": Enabling state cache entry."
							+ localCache.getCacheId());
					localCache.enable();
				}
				logger.info(thisMethod + ": Cache state read.");
				logger.info(serverId + thisMethod	+ ": Local cache created. State = " + (isLocalCacheOn() ? "Enabled" : "Disabled"));
			}
			// The lock is released after either branch, and the flag is cleared so the finally
			// block does not release it a second time.
			releaseDistributedLock(STATE_CACHE_LOCK);
			isDistributedLockAquired = false;
		
			// register external listeners
			initializeCacheListener();
			
			// Listeners named in the cache listener properties file have been registered on their
			// Hazelcast maps just before this point.
			logger.info(serverId + thisMethod + ": Register CacheEntryListener for cache  = " + CacheConstants.SECURE_USER);

			// These Hazelcast properties are written at debug level only; init does not use their
			// values.
			String prop = "hazelcast.max.no.heartbeat.seconds";
			logger.debug(serverId + thisMethod + " *** " + prop + " = " + config.getProperty(prop));
			prop = "hazelcast.graceful.shutdown.max.wait";
			logger.debug(serverId + thisMethod + " *** " + prop + " = " + config.getProperty(prop));
			prop = "hazelcast.partition.migration.timeout";
			logger.debug(serverId + thisMethod + " *** " + prop + " = " + config.getProperty(prop));

			// Cache Service is initialized.
			isInitialized = true;
			// isInitialized has just been set, so the key-level operations now accept calls.
			logger.info(serverId + thisMethod + ": Cache service initialized successfully.");

			// The purge thread starts last, and it runs only after the service is marked
			// initialized. A failure to start it is logged inside initDNFPurging and does not fail
			// init.
			initDNFPurging();

		} catch (Exception e) {
			// Every failure, including the NullPointerException checks above, comes out as one
			// CacheServiceException tagged with the method name.
			throw new CacheServiceException(e, thisMethod);
		} finally {
			// Runs on both success and failure. On success the flag is already false, so the lock
			// is not released twice.
			if (isDistributedLockAquired) {
				releaseDistributedLock(STATE_CACHE_LOCK);
			}
			// Logs an error when configuration never arrived, even if init itself succeeded with
			// default values.
			if (!this.isConfigUpdated) {
					logger.error(
							"Error in initializing the configuration properties. Stacktrace details as follows.-",
							Thread.currentThread().getStackTrace());
				}

		}
	}

	/**
	 * Starts the notification message purging thread unless this is a read-only node.
	 */
	private void initDNFPurging()
	{
		// Checks the read-only flag from CommonConfigService. Any exception while checking or
		// starting the thread is logged and swallowed so that init can finish.
		try {
			// Start purging DNFs on Internal Servers only
			if (!this.commonConfigServiceRef.isReadOnlyNode()) {
				this.purgeNotificationMessageReaper = new PurgeNotificationMessageReaper();
				this.purgeNotificationMessageReaper.start();
			} else {
		        // Skipping this step on external nodes
				logger.warn("DNF messages will not be purged from this Node");
			}
		} catch (Exception e) {
			logger.error("Unable to start PurgeNotificationMessageReaper thread: ", e);
		}
	}

	
	// Writes one info line per registered map with its size, eviction, expiry and merge settings.
	// An exception while reading the config, such as a null size config, is logged and not
	// rethrown, so cache creation goes on.
	private void logMapProperties(MapConfig config) {
		final String thisMethod = "CacheService.logMapProperties";
		try {
		    StringBuffer buff = new StringBuffer();
			buff.append(serverId).append(thisMethod).append("\tMap name = ").append(config.getName()).append(", ");			
		    buff.append("max-size = ").append(config.getMaxSizeConfig().getSize());
		    buff.append(", eviction-percentage = ").append(config.getEvictionPercentage());
			buff.append(", time-to-live-seconds = ").append(config.getTimeToLiveSeconds());
			buff.append(", max-idle-seconds = ").append(config.getMaxIdleSeconds());
		    buff.append(", eviction-policy = ").append(config.getEvictionPolicy());
			buff.append(", merge-policy = ").append(config.getMergePolicy());
			logger.info(buff.toString());
		} catch (Exception e) {
			logger.error(serverId + thisMethod + ": Error in getting map configuration.", e);
		}
	}
	
	/**
	 * Returns true if service is initialized successfully.
	 * @return boolean
	 */
	public boolean isInitialized() {
		return isInitialized;
	}
	
	/**
	 * Returns true if cache is registered with cache service.
	 * 
	 * @param cacheName
	 *            the cacheName
	 * @return the boolean
	 */
	@Override
	public boolean isRegistered(String cacheName) throws CacheServiceException {
		// This is only a map lookup; the cache's enabled or disabled state does not affect the
		// result.
		final String thisMethod = "CacheService.isRegistered";
		if (!isInitialized) { throw new CacheServiceException(NOT_INITIALIZED); }
		try {
			if (caches.get(cacheName) == null) { return false; }
			return true;
		} catch (Exception e) {
			throw new CacheServiceException(e, thisMethod);
		}
	}

	/**
	 * Gets value from cache.
	 * 
	 * Note: values put in cache using put method of this class should read using get method of this class. 
	 * 
	 * @param cacheName
	 *            the cacheName
	 * @param key
	 *            the key
	 * @return the object
	 * @throws CacheServiceException
	 */
	@Override
	public <K, V> V get(String cacheName, K key) throws CacheServiceException {
		// The key-level methods share one pattern. Each checks initialization, rejects a missing
		// name with a NullPointerException, gets the cache through getCache (which throws for an
		// unknown name), then delegates. Every failure is wrapped in CacheServiceException.
		final String thisMethod = "CacheService.get";
		if (!isInitialized) { throw new CacheServiceException(NOT_INITIALIZED); }
		try {
			if (cacheName == null) {
				throw new NullPointerException();
			}
			ICache<K, V> cache = getCache(cacheName);
			V cached = (V) cache.get(key);
			return cached;
		} catch (Exception e) {
			throw new CacheServiceException(e, thisMethod);
		}
	}

	/**
	 * Sets value in cache without returning the previous value.
	 * 
	 * @param cacheName
	 *            the cacheName
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 * @throws CacheServiceException
	 */
	public <K, V> void set(String cacheName, K key, V value) throws CacheServiceException {
		// A name that trims to an empty string is rejected the same way as null; for example "  "
		// has trimmed length 0. Nothing is returned, unlike put.
		final String thisMethod = "CacheService.put";
		if (!isInitialized) {throw new CacheServiceException(NOT_INITIALIZED);}
		try {
			if (cacheName == null || cacheName.trim().length() <= 0) { throw new NullPointerException(); }
			ICache<K, V> cache = getCache(cacheName);
			cache.set(key, value);
		} catch (Exception e) {
			throw new CacheServiceException(e, thisMethod);
		}
	}

	/**
	 * Adds value to cache.
	 * 
	 * Note: values put in cache using put method of this class should read using get method of this class. 
	 * 
	 * @param cacheName
	 *            the cacheName
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 * @return the object
	 * @throws CacheServiceException
	 */
	@Override
	public <K, V> V put(String cacheName, K key, V value) throws CacheServiceException {
		// Returns whatever the Cache's put returns for the key.
		final String thisMethod = "CacheService.put";
		if (!isInitialized) {throw new CacheServiceException(NOT_INITIALIZED);}
		try {
			if (cacheName == null || cacheName.trim().length() <= 0) { throw new NullPointerException(); }
			ICache<K, V> cache = getCache(cacheName);
			return cache.put(key, value);
		} catch (Exception e) {
			throw new CacheServiceException(e, thisMethod);
		}
	}
	
	/**
	 * Puts a key-value pair in the map using Map.put command only if previous value is null
	 * 
	 * @param cacheName
	 *            the cacheName
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 * @return true if the value was put
	 * @throws CacheServiceException
	 */
	public <K, V> boolean putIfAbsent(String cacheName, K key, V value) throws CacheServiceException {
		// Returns the Cache's result, which the Javadoc describes as true when the value was
		// stored because the key was absent.
		final String thisMethod = "CacheService.putIfAbsent";
		if (!isInitialized) { throw new CacheServiceException(NOT_INITIALIZED); }
		try {
			if (cacheName == null || cacheName.trim().length() <= 0) {throw new NullPointerException();}
			ICache<K, V> cache = getCache(cacheName);
			return cache.putIfAbsent(key, value);
		} catch (Exception e) {
			throw new CacheServiceException(e, thisMethod);
		}
	}
	
	/**
	 * Tells whether cache contains key.
	 * @param cacheName
	 * 	            the cacheName
	 * @param key
	 * 			Key
	 * @return
 	 *      true if key exists in cache
	 * @throws CacheServiceException
	 */
	public <K> boolean contains(String cacheName, K key) throws CacheServiceException {
		// Only null is rejected here; an empty name reaches getCache and fails there as not found.
		final String thisMethod = "CacheService.contains";
		if (!isInitialized) { throw new CacheServiceException(NOT_INITIALIZED); }
		try {
			if (cacheName == null) { throw new NullPointerException(); }
			boolean contains = false;
			ICache<K, ?> cache = getCache(cacheName);
			if (cache.contains(key)) {
				contains = true;
			}
			return contains;
		} catch (Exception e) {
			throw new CacheServiceException(e, thisMethod);
		}
	}

	
	/**
	 * Removes value of key from cache.
	 * 
	 * @param cacheName
	 *            the cacheName
	 * @param key
	 *            the key
	 */
	@Override
	public <K, V> V remove(String cacheName, K key) throws CacheServiceException {
		// A null name raises NullPointerException with the CACHE_NOT_FOUND message, which is then
		// wrapped like every other failure.
		final String thisMethod = "CacheService.remove";
		if (!isInitialized) { throw new CacheServiceException(NOT_INITIALIZED); }
		try {
			if (cacheName == null) { throw new NullPointerException(CACHE_NOT_FOUND); }
			
			ICache<K, V> cache = getCache(cacheName);
			return (V) cache.remove(key);
		} catch (Exception e) {
			throw new CacheServiceException(e, thisMethod);
		}
	}

	/**
	 * Returns set of keys currently in cache.
	 * 
	 * @param cacheName
	 *            the cacheName
	 * @return the set of keys
	 * @throws CacheServiceException
	 */
	public <K> Set<K> keySet(String cacheName) throws CacheServiceException {
		// Returns the key set from the Cache without changing it.
		final String thisMethod = "CacheService.keySet";
		if (!isInitialized) { throw new CacheServiceException(NOT_INITIALIZED); }
		try {
			if (cacheName == null) { throw new NullPointerException(); }
			ICache<K, ?> cache = getCache(cacheName);
	
			return cache.keySet();
		} catch (Exception e) {
			throw new CacheServiceException(e, thisMethod);
		}
	}

	/**
	 * Returns cache stats of cache.
	 * 
	 * @param cacheName
	 *            the cacheName
	 * @return the tabular data
	 * @throws CacheServiceException
	 */
	public synchronized TabularData getStats(String cacheName) throws CacheServiceException {
		// Synchronized on the service. It builds a one-row JMX table in which each statistic
		// becomes a STRING column described as "(None)". The name is matched against the local
		// cache id ignoring case before the registered caches are searched.
		final String thisMethod = "CacheService.getStats";
		if (!isInitialized) {
			throw new CacheServiceException(NOT_INITIALIZED);
		}
		try {
			if (cacheName == null) {
				throw new NullPointerException();
			}
			Statistic stat = null; 
			ICache cache = null;
			// local cache
			if (cacheName.equalsIgnoreCase(localCache.getCacheId())) {
				stat = localCache.getStats();
			} else { 
				// cache 
				cache = getCache(cacheName);
				if (cache != null) {
					stat = cache.getStats();
				}
			}
			logger.debug(stat.toString());
			// Values go into a String array, so each statistic value must be a String; any other
			// type throws ArrayStoreException while the row is filled.
			String[] statNames = new String[stat.size()];
			Object[] statVals = new String[stat.size()];
			OpenType[] statTypes = new OpenType[stat.size()];
			String[] statDesc = new String[stat.size()];

			Iterator it = stat.keySet().iterator();
			int i = 0;
			String statKey = null;
			while (it.hasNext()) {
				statKey = (String) it.next();
				statNames[i] = statKey;
				statDesc[i] = "(None)";
				statVals[i] = stat.get(statKey);
				statTypes[i] = SimpleType.STRING;
				i++;
			}

			// getStatOrder supplies the index columns. Each index name must be one of the
			// statistic names, or the TabularType constructor throws OpenDataException. For
			// example, stats {hits:"3", misses:"1"} with order ["hits"] yield one row with two
			// columns.
			String[] indexNames = stat.getStatOrder();
			CompositeType statType = new CompositeType("StatType",
					"Statistic type", statNames, statDesc, statTypes);
			TabularType tabtype = new TabularType("TabType", "Tabular type",
					statType, indexNames);

			TabularData table = new TabularDataSupport(tabtype);
			// The table always holds exactly one CompositeData row, made from the names and values
			// gathered above.
			table.put(new CompositeDataSupport(statType, statNames, statVals));
			return table;
		} catch (Exception e) {
			logger.error(thisMethod + ": ", e);
			throw new CacheServiceException(e, thisMethod);
		}
	}

	/**
	 * Shut down service.
	 * 
	 * @throws CacheServiceException
	 */
	public void shutDown() throws CacheServiceException {
		// Order matters. The topic listener is removed first so that remote commands stop
		// arriving. Each cache is then disabled locally without clearing its data, the local cache
		// is shut down, and finally each Cache is shut down. If any step throws, isInitialized
		// stays true.
		final String thisMethod = "CacheService.shutDown";

		if (!isInitialized) {
			throw new CacheServiceException(NOT_INITIALIZED);
		}
		try {
			topic.removeMessageListener(listenerId);
			Iterator<String> i = caches.keySet().iterator();
			while (i.hasNext()) {
				// false keeps the data: shutdown only disables the caches here and does not reset
				// them, unlike a cluster-wide disable.
				disableLocal(i.next(), false);
			}
			logger.info("CacheService.localCache shutdown initiated...");
			localCache.shutdown();

			Iterator<String> i1 = caches.keySet().iterator();
			while (i1.hasNext()) {
				ICache currentCache = getCache(i1.next());
				currentCache.shutdown();
			}
		} catch (Exception e) {
			logger.error(serverId + thisMethod + ": ", e);
			throw new CacheServiceException(e, thisMethod);
		}
		isInitialized = false;
		logger.info(serverId + thisMethod + ": Cache service shutdown complete.");
	}

	/**
	 * Clears cache.
	 * 
	 * @param cacheName
	 *            the cacheName
	 * @throws CacheServiceException
	 */
	@Override
	public void clear(String cacheName) throws CacheServiceException {
		// Only registered caches can be cleared here; clearCache handles the local cache by name.
		final String thisMethod = "CacheService.clear";
		if (!isInitialized) { throw new CacheServiceException(NOT_INITIALIZED); }
		try {
			if (cacheName == null) { throw new NullPointerException();	}
			ICache cache = getCache(cacheName);
			cache.clear();
		} catch (Exception e) {
			throw new CacheServiceException(e, thisMethod);
		}
	}

	/**
	 * Clears all caches.
	 * 
	 * @throws CacheServiceException
	 *             base exception for all cache service exceptions
	 */
	private synchronized void clearAll() throws CacheServiceException {
		// Clears every registered cache but not the local cache, which clearAllCaches clears on
		// its own. Any failure stops the loop, so caches later in the iteration are left as they
		// were.
		final String thisMethod = "CacheService.clearAll";
		if (!isInitialized) {
			throw new CacheServiceException(NOT_INITIALIZED);
		}	
		try {
			ICache cache = null;
			String cacheName = null;
			Iterator<String> it = caches.keySet().iterator();
			while (it.hasNext()) {
				cacheName = it.next();
				cache = getCache(cacheName);
				cache.clear();
			}
		} catch (Exception e) {
			throw new CacheServiceException(e, thisMethod);
		}
	}

	/**
	 * Returns cache.
	 * 
	 * @param <K>
	 *            the key type
	 * @param <V>
	 *            the value type
	 * @param cacheName
	 *            the cacheName
	 * @return the cache
	 * @throws CacheServiceException
	 */
	public <K, V> ICache<K, V> getCache(String cacheName) throws CacheServiceException {
		// Does not check isInitialized. An unknown name, or a call before init while the map is
		// still null, ends as a CacheServiceException that wraps a NullPointerException.
		final String thisMethod = "CacheService.getCache";
		try {
			ICache<K, V> cache = (ICache<K, V>) caches.get(cacheName);
			if (cache == null) { throw new NullPointerException("Cache not found. : " + cacheName);	}
			return cache;
		} catch (Exception e) {
			throw new CacheServiceException(e, thisMethod);
		}
	}
	
	/**
	 * Returns size of cache. 
	 * 
	 * @param cacheName
	 * @return
	 * @throws CacheServiceException
	 */
	@Override
	public int getSize(String cacheName) throws CacheServiceException {
		// An unknown name throws a raw NullPointerException here instead of a
		// CacheServiceException, because the lookup happens outside the try block.
		final String thisMethod = "CacheService.getSize";
		if (!isInitialized) { throw new CacheServiceException(NOT_INITIALIZED); }
		ICache<?, ?> cache = (ICache<?, ?>) caches.get(cacheName);
		if (cache == null) { throw new NullPointerException("Cache not found. : "	+ cacheName);
	}
		try {
			return cache.getSize();
		} catch (Exception e) {
			throw new CacheServiceException(e, thisMethod);
		}
	}

	/**
	 * Locks the entry of cache and prevents other threads from reading and updating it. Note: Code block that is called after getWriteLock should resides in try block with finally to release lock.
	 * 
	 * @param cacheName
	 * @param key
	 * @throws CacheServiceException
	 */
	@Override
	public <K> void getWriteLock(String cacheName, K key) throws CacheServiceException {
		// Locks a single key inside one named cache through the Cache itself. Release it with
		// releaseLock(cacheName, key) in a finally block.
		final String thisMethod = "CacheService.getWriteLock";
		if (!isInitialized) { throw new CacheServiceException(NOT_INITIALIZED);	}
		try {
			ICache<K, ?> cache = getCache(cacheName);
			cache.getWriteLock(key);
		} catch (Exception e) {
			throw new CacheServiceException(e, thisMethod);
		}
	}

	/**
	 * Locks on given key. Note: Code block that is called after lock should resides in try block with finally to release lock.
	 * 
	 * @param key
	 * @throws CacheServiceException
	 */
	@Override
	public void lock(String key) throws CacheServiceException {
		// Unlike getWriteLock, this takes a cluster-wide Hazelcast lock named only by the key
		// string, with no tie to any cache. Release it with unlock(key).
		if (!isInitialized) {
			throw new CacheServiceException(NOT_INITIALIZED);
		}
		acquireDistributedLock(key);
	}

	/**
	 * Acquire lock on given key.
	 * 
	 * @param key
	 * @throws CacheServiceException
	 */
	private void acquireDistributedLock(String key)
			throws CacheServiceException {
		// Hazelcast returns the same distributed lock for the same name on every member. The lock
		// is taken with lockTimeoutInSeconds as its lease time, after which it is released
		// automatically; for that reason releaseDistributedLock may later find it already
		// unlocked.
		final String thisMethod = "CacheService.acquireDistributedLock";
		ILock distributedLock = null;
		try {
			distributedLock = getHzInstance().getLock(key);
			distributedLock.lock(getLockTimeoutInSeconds(), TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new CacheServiceException(e, thisMethod);
		}
	}

	/**
	 * Releases lock held by writer thread for key.
	 * 
	 * @param cacheName
	 * @param key
	 * @throws CacheServiceException
	 */
	@Override
	public <K> void releaseLock(String cacheName, K key)
			throws CacheServiceException {
		final String thisMethod = "CacheService.releaseLock";
		if (!isInitialized) {
			throw new CacheServiceException(NOT_INITIALIZED);
		}
		try {
			ICache<K, ?> cache = getCache(cacheName);
			cache.releaseLock(key);
		} catch (Exception e) {
			throw new CacheServiceException(e, thisMethod);
		}
	}

	/**
	 * Unlock a previously aquired lock.
	 * 
	 * @param key
	 * @throws CacheServiceException
	 */
	@Override
	public void unlock(String key) throws CacheServiceException {
		if (!isInitialized) {
			throw new CacheServiceException(NOT_INITIALIZED);
		}
		releaseDistributedLock(key);
	}

	/**
	 * Release a previously aquired lock.
	 * 
	 * @param key
	 * @throws CacheServiceException
	 */
	private void releaseDistributedLock(String key)
			throws CacheServiceException {
		// There are three outcomes. If the current thread holds the lock, it is unlocked. If
		// another holder has it, an IllegalMonitorStateException is logged and not propagated. If
		// it is not locked at all, for example because the lease expired, a warning is logged.
		final String thisMethod = "CacheService.releaseDistributedLock";
		ILock distributedLock = null;
		try {
			distributedLock = getHzInstance().getLock(key);
			if (distributedLock.isLocked()) {
				if (!distributedLock.isLockedByCurrentThread()) {
					throw new IllegalMonitorStateException("Cannot unlock the lock <" + key + "> as current thread is not the owner of this lock.");
				}
				distributedLock.unlock();
			} else {
				// The warning tells the caller that the critical section outlasted the lease time,
				// so the work was not protected for its whole length.
				logger.warn("Distributed lock is already unlocked for key <" + key + ">. Make sure that the time taken in critical section is less than" + getLockTimeoutInSeconds() + "or configure a higher value for lockTimeoutInSeconds in CacheService");
			}
		} catch (IllegalMonitorStateException imse) {
			logger.error("Error occured in " + thisMethod, imse);
		} catch (Exception e) {
			throw new CacheServiceException(e, thisMethod);
		}
	}

	/**
	 * Tells whether any thread holds the lock for an item with given key
	 * 
	 * @param cacheName
	 * @param key
	 * @throws CacheServiceException
	 */
	@Override
	public <K> boolean isKeyLocked(String cacheName, K key)
			throws CacheServiceException {
		// Delegates to the Cache's own key-lock check, not to the named distributed locks used by
		// lock and unlock.
		final String thisMethod = "CacheService.isKeyLocked";
		if (!isInitialized) {
			throw new CacheServiceException(NOT_INITIALIZED);
		}
		try {
			ICache<K, ?> cache = getCache(cacheName);
			return cache.isKeyLocked(key);
		} catch (Exception e) {
			throw new CacheServiceException(e, thisMethod);
		}
	}

	/**
	 * Tells whether lock has already been aquired for the given key.
	 * 
	 * @param key
	 * @throws CacheServiceException
	 */
	@Override
	public boolean isLocked(String key) throws CacheServiceException {
		// True when any thread on any member holds the named lock, not only the calling thread.
		if (!isInitialized) {
			throw new CacheServiceException(NOT_INITIALIZED);
		}
		return isDistributedLockLocked(key);
	}

	/**
	 * Tells whether the lock for given key is already aquired or not.
	 * 
	 * @param key
	 */
	private boolean isDistributedLockLocked(String key) throws CacheServiceException {
		ILock distributedLock = null;
		final String thisMethod = "CacheService.isDistributedLockLocked";
		try {
			distributedLock = getHzInstance().getLock(key);
			return distributedLock.isLocked();
		} catch (Exception e) {
			throw new CacheServiceException(e, thisMethod);
		}
	}

	// ************************** Methods to log cache events *************

	/**
	 * Logs cache event.
	 * 
	 * @param operation
	 * @param thisMethod
	 * @param key
	 */
	public static void logEvent(CacheOperations operation, String thisMethod,	String key) {
	
		// Nothing is logged unless debug is enabled. An operation that matches none of the seven
		// branches logs nothing.
		if (logger.isDebugEnabled()) {
			if (operation == CacheOperations.HIT) {
				logger.debug(serverId + thisMethod + CACHE_HIT + key+ FST);
			} else if (operation == CacheOperations.MISS) {
				logger.debug(serverId + thisMethod + CACHE_MISS + key	+ FST);
			} else if (operation == CacheOperations.PUT) {
				logger.debug(serverId + thisMethod + CACHE_PUT + key + FST);
			} else if (operation == CacheOperations.REMOVE) {
				logger.debug(serverId + thisMethod + CACHE_REMOVE + key + FST);
			} else if (operation == CacheOperations.ADD_ITEM) {
				logger.debug(serverId + thisMethod + CACHE_ADD_ITEM+ key+ FST);
			} else if (operation == CacheOperations.UPDATE_ITEM) {
				logger.debug(serverId + thisMethod + CACHE_UPDATE_ITEM + key+ FST);
			} else if (operation == CacheOperations.REMOVE_ITEM) {
				logger.debug(serverId + thisMethod + CACHE_REMOVE_ITEM+ key+ FST);
			}
		}
	}

	/**
	 * Logs cache event.
	 * 
	 * @param operation
	 * @param thisMethod
	 * @param keys
	 *            the keys
	 */
	public static void logEvent(CacheOperations operation, String thisMethod, String[] keys) {

		// Builds "[a], [b], " and then replaces the final ", " with a space. For keys {"a","b"} it
		// logs "...{[a], [b] }. Total: 2". An empty array gives "{}. Total: 0", and a null array
		// logs nothing.
		if (CacheService.logger.isDebugEnabled() && keys != null) {
			StringBuffer keyBuf = new StringBuffer("");
			for (String key : keys) {
				keyBuf.append("[").append(key).append("], ");
			}
			if (keys.length > 0) {
				keyBuf.replace(keyBuf.length() - 2, keyBuf.length(), " ");
			}

			if (operation == CacheOperations.HIT) {
				logger.debug(CacheService.serverId + thisMethod
						+ CacheService.CACHE_HIT + keyBuf.toString()
						+ CacheService.FST + CacheService.TOTAL + keys.length);
			} else if (operation == CacheOperations.MISS) {
				logger.debug(CacheService.serverId + thisMethod
						+ CacheService.CACHE_MISS + keyBuf.toString()
						+ CacheService.FST + CacheService.TOTAL + keys.length);
			} else if (operation == CacheOperations.PUT) {
				logger.debug(CacheService.serverId + thisMethod
						+ CacheService.CACHE_PUT + keyBuf.toString()
						+ CacheService.FST + CacheService.TOTAL + keys.length);
			} else if (operation == CacheOperations.REMOVE) {
				logger.debug(CacheService.serverId + thisMethod
						+ CacheService.CACHE_REMOVE + keyBuf.toString()
						+ CacheService.FST + CacheService.TOTAL + keys.length);
			} else if (operation == CacheOperations.ADD_ITEM) {
				logger.debug(CacheService.serverId + thisMethod
						+ CacheService.CACHE_ADD_ITEM + keyBuf.toString()
						+ CacheService.FST + CacheService.TOTAL + keys.length);
			} else if (operation == CacheOperations.UPDATE_ITEM) {
				logger.debug(CacheService.serverId + thisMethod
						+ CacheService.CACHE_UPDATE_ITEM + keyBuf.toString()
						+ CacheService.FST + CacheService.TOTAL + keys.length);
			} else if (operation == CacheOperations.REMOVE_ITEM) {
				logger.debug(CacheService.serverId + thisMethod
						+ CacheService.CACHE_REMOVE_ITEM + keyBuf.toString()
						+ CacheService.FST + CacheService.TOTAL + keys.length);
			}
		}
	}

	/**
	 * Logs cache event.
	 * 
	 * @param operation
	 * @param thisMethod
	 * @param key
	 */
	public static void logEvent(CacheOperations operation, String thisMethod, Object key) {
		
		// A null key is logged as the text "null", because keyStr stays null and string
		// concatenation prints it.
		if (CacheService.logger.isDebugEnabled()) {
			String keyStr = null;
			if (key != null) {keyStr = key.toString();}
			if (operation == CacheOperations.HIT) {
				logger.debug(CacheService.serverId + thisMethod + CacheService.CACHE_HIT + keyStr + CacheService.FST);
			} else if (operation == CacheOperations.MISS) {
				logger.debug(CacheService.serverId + thisMethod	+ CacheService.CACHE_MISS + keyStr + CacheService.FST);
			} else if (operation == CacheOperations.PUT) {
				logger.debug(CacheService.serverId + thisMethod + CacheService.CACHE_PUT + keyStr + CacheService.FST);
			} else if (operation == CacheOperations.REMOVE) {
				logger.debug(CacheService.serverId + thisMethod + CacheService.CACHE_REMOVE + keyStr + CacheService.FST);
			} else if (operation == CacheOperations.ADD_ITEM) {
				logger.debug(CacheService.serverId + thisMethod + CacheService.CACHE_ADD_ITEM + keyStr + CacheService.FST);
			} else if (operation == CacheOperations.UPDATE_ITEM) {
				logger.debug(CacheService.serverId + thisMethod + CacheService.CACHE_UPDATE_ITEM + keyStr + CacheService.FST);
			} else if (operation == CacheOperations.REMOVE_ITEM) {
				logger.debug(CacheService.serverId + thisMethod + CacheService.CACHE_REMOVE_ITEM + keyStr + CacheService.FST);
			}
		}
	}

	/**
	 * Logs cache event.
	 * 
	 * @param operation
	 * @param thisMethod
	 * @param keys
	 *            the keys
	 */
	public static void logEvent(CacheOperations operation, String thisMethod, Object[] keys) {

		// Null elements appear as empty brackets; for example {null, 7} becomes "[], [7] " with
		// Total: 2.
		if (CacheService.logger.isDebugEnabled() && keys != null) {
			StringBuffer keyBuf = new StringBuffer("");
			for (Object key : keys) {
				keyBuf.append("[");
				if (key != null) { keyBuf.append(key.toString()); }
				keyBuf.append("], ");
			}
			if (keys.length > 0) {
				keyBuf.replace(keyBuf.length() - 2, keyBuf.length(), " ");
			}

			if (operation == CacheOperations.HIT) {
				logger.debug(CacheService.serverId + thisMethod + CacheService.CACHE_HIT + keyBuf.toString() + CacheService.FST + CacheService.TOTAL + keys.length);
			} else if (operation == CacheOperations.MISS) {
				logger.debug(CacheService.serverId + thisMethod + CacheService.CACHE_MISS + keyBuf.toString() + CacheService.FST + CacheService.TOTAL + keys.length);
			} else if (operation == CacheOperations.PUT) {
				logger.debug(CacheService.serverId+ thisMethod + CacheService.CACHE_PUT + keyBuf.toString() + CacheService.FST + CacheService.TOTAL + keys.length);
			} else if (operation == CacheOperations.REMOVE) {
				logger.debug(CacheService.serverId + thisMethod + CacheService.CACHE_REMOVE + keyBuf.toString() + CacheService.FST + CacheService.TOTAL + keys.length);
			} else if (operation == CacheOperations.ADD_ITEM) {
				logger.debug(CacheService.serverId + thisMethod + CacheService.CACHE_ADD_ITEM + keyBuf.toString() + CacheService.FST + CacheService.TOTAL + keys.length);
			} else if (operation == CacheOperations.UPDATE_ITEM) {
				logger.debug(CacheService.serverId + thisMethod + CacheService.CACHE_UPDATE_ITEM + keyBuf.toString() + CacheService.FST + CacheService.TOTAL + keys.length);
			} else if (operation == CacheOperations.REMOVE_ITEM) {
				logger.debug(CacheService.serverId + thisMethod + CacheService.CACHE_REMOVE_ITEM + keyBuf.toString() + CacheService.FST + CacheService.TOTAL + keys.length);
			}
		}
	}

	/**
	 * Logs error message.
	 * 
	 * @param msg
	 */
	public static void logError(String msg) {
		// Unlike the other helpers, this one does not prefix serverId, and a null message is
		// ignored.
		if (msg != null) {
			logger.error(msg);
		}
	}

	/**
	 * Logs error message.
	 * 
	 * @param msg
	 * @param t
	 */
	public static void logError(String msg, Throwable t) {
		// The else branch also covers the case where both arguments are null, which logs serverId
		// followed by "null" with no throwable.
		if (msg == null && t != null) {
			logger.error(serverId + "", t);
		} else if (msg != null && t == null) {
			logger.error(serverId + msg);
		} else {
			logger.error(serverId + msg, t);
		}
	}

	/**
	 * Logs warning message. 
	 * Note: This is currently logged as info message with serverId.
	 * 
	 * @param msg
	 */
	public static void logWarning(String msg) {
		// Logs at info level, not warn, prefixed with serverId.
		if (msg != null) {
			logger.info(serverId + msg);
		}
	}

	/**
	 * Logs info message.
	 * 
	 * @param msg
	 */
	public static void logInfo(String msg) {
		// This method and the logDebug methods below drop null input and prefix serverId.
		if (msg != null) {
			logger.info(serverId + msg);
		}
	}

	/**
	 * Logs info message.
	 * 
	 * @param sbf
	 */
	public static void logInfo(StringBuffer sbf) {
		if (sbf != null) {
			logger.info(serverId + sbf.toString());
		}
	}

	/**
	 * Logs debug information.
	 * 
	 * @param msg
	 */
	public static void logDebug(String msg) {
		if (msg != null) {
			logger.debug(serverId + msg);
		}
	}

	/**
	 * Logs debug information.
	 * 
	 * @param msg
	 */
	public static void logDebug(StringBuffer msg) {
		if (msg != null) {
			logger.debug(serverId + msg.toString());
		}
	}

	/**
	 * Return value of DEBUG attribute is enabled logger is set to DEBUG
	 * 
	 * @return boolean
	 */
	public static boolean isDebugLogEnabled() {
		return logger.isDebugEnabled();
	}

	/**
	 * Return value of INFO attribute is enabled logger is set to INFO
	 * 
	 * @return boolean
	 */
	public static boolean isInfoLogEnabled() {
		return logger.isInfoEnabled();
	}
	
	/**
	 * Enable cache locally.
	 * @param cacheName
	 * @throws CacheServiceException
	 */
	private synchronized void enableLocal(String cacheName) throws CacheServiceException {
		// Synchronized together with the other enable and disable methods. If the name matches the
		// local cache id (ignoring case), only the local cache is touched. Returning early when
		// the cache is already enabled makes the method safe to repeat, so a duplicate topic
		// command has no effect.
		final String thisMethod = "CacheService.enableLocal";
		// Local cache
		if (localCache.getCacheId().equalsIgnoreCase(cacheName)) {
			if(localCache.isEnabled()) { return; }
			logger.info(CacheService.serverId + thisMethod + ": Enabling cache " + cacheName + " locally...");
			localCache.enable();
			logger.info(CacheService.serverId + thisMethod + ": Cache " + cacheName + " Enabled locally.");
			return;
		}
		// Cache 
		ICache cache = getCache(cacheName);
		// Only Cache instances can be enabled here; any other ICache implementation raises
		// "Operation not supported".
		if (!(cache instanceof Cache)) { throw new CacheServiceException(CacheService.serverId + thisMethod + ": Operation not supported."); }

		try {
			if(cache.isEnabled()) { return; }
			logger.info(CacheService.serverId + thisMethod + ": Enabling cache " + cacheName + " locally...");
			cache.enable();
			cache.reset();
			logger.info(CacheService.serverId + thisMethod + ": Cache " + cacheName + " Enabled locally.");
		} catch (Exception e) { throw new CacheServiceException(e, thisMethod); }
	}

	/**
	 * Enable cache.
	 * @param cacheName
	 * @throws CacheServiceException
	 */
	private synchronized void enable(String cacheName) throws CacheServiceException {
		// The local change comes first, then the shared state entry is set to 1 under that entry's
		// write lock, and command 1 is published last, so every member's onMessage calls
		// enableLocal. If the state update fails, no notification is sent.
		final String thisMethod = "CacheService.enable";
		enableLocal(cacheName);
		try {
			// update state cache
			stateCache.getWriteLock(cacheName);
			stateCache.put(cacheName, new Integer(1));
		} catch (CacheException e) {
			throw new CacheServiceException(e, thisMethod);
		} finally {
			// An exception from releasing the lock replaces any exception that was already
			// propagating from the put.
			try { stateCache.releaseLock(cacheName);
			} catch (CacheException e) { throw new CacheServiceException(e, thisMethod); }
		}
		// send notification for cluster wide cache enables
		logger.info(serverId + thisMethod + ": Sending notifications to other cluster members...");
		CacheNotification notification = new CacheNotification(1, cacheName);
		topic.publish(notification);
		logger.info(serverId + thisMethod + ": Notifications sent.");
	}
	
	/**
	 * Disable cache locally.
	 * @param cacheName
	 * @throws CacheServiceException
	 */
	private synchronized void disableLocal(String cacheName, boolean clearData) throws CacheServiceException {
		// Matching the local cache id returns after disabling only the local cache, which is never
		// reset here. For other caches, clearData true resets the data after disabling; shutDown
		// passes false to keep it.
		final String thisMethod = "CacheService.disableLocal";
		// Local cache
		if (localCache.getCacheId().equalsIgnoreCase(cacheName)) {
			if(!localCache.isEnabled()){ return; }
			logger.info(CacheService.serverId + thisMethod + ": Disabling cache " + cacheName + " locally...");
			localCache.disable();
			logger.info(CacheService.serverId + thisMethod + ": Cache " + cacheName + " disabled locally.");
			return;
		} 
		// Cache 
		ICache obj = getCache(cacheName);
		if (!(obj instanceof Cache)) {
			throw new CacheServiceException(CacheService.serverId + thisMethod + ": Operation not supported.");
		}
		Cache cache = (Cache) obj;
		if (!cache.isEnabled()) {
			return;
		}

		try {
			logger.info(CacheService.serverId + thisMethod + ": Disabling cache " + cacheName + " locally...");
			cache.disable();
			logger.info(CacheService.serverId + thisMethod + ": All threads have released locks. Clearing data...");
			if(clearData) {
				cache.reset();
				logger.info(CacheService.serverId + thisMethod + ": Data cleared.");
			}
		} catch (Exception e) { throw new CacheServiceException(e, thisMethod); }
	}


	/**
	 * Disable cache cluster wide.  
	 * @param cacheName
	 * @throws CacheServiceException
	 */
	private synchronized void disable(String cacheName) throws CacheServiceException {
		// Mirrors enable. The cache is disabled and reset locally, 0 is stored in the state map,
		// and command 2 is published so other members call disableLocal with clearing turned on.
		final String thisMethod = "CacheService.disable";
		disableLocal(cacheName, true);
		try {
			// update state cache
			stateCache.getWriteLock(cacheName);
			stateCache.put(cacheName, new Integer(0));
		} catch (CacheException e) {
			throw new CacheServiceException(e, thisMethod);
		} finally {
			try { stateCache.releaseLock(cacheName);
			} catch (CacheException e) { throw new CacheServiceException(e, thisMethod); }
		}
		// send notification for cluster wide state changes
		logger.info(serverId + thisMethod + ": Sending notifications to other cluster members...");
		CacheNotification notification = new CacheNotification(2, cacheName);
		topic.publish(notification);
		logger.info(serverId + thisMethod + ": Notifications sent.");
	}
	
	/**
	 * Tells whether cache is enabled cluster wide.
	 * 
	 * @param cacheName
	 * @return boolean
	 * @throws CacheServiceException
	 */
	@Override
	public boolean isEnabled(String cacheName) throws CacheServiceException {
		// The local cache id is checked first, ignoring case. Any other name goes through
		// isRegistered, so an unknown name returns false, while a call before init throws
		// NOT_INITIALIZED.
		final String thisMethod = "CacheService.isEnabled";
		// Local Cache
		if (localCache.getCacheId().equalsIgnoreCase(cacheName)) {
			return localCache.isEnabled();
		}

		// Cache
		if (isRegistered(cacheName)) {
			ICache cache = getCache(cacheName);
			return cache.isEnabled();
		}
		return false;
	}

	@Override
	public LocalCache getLocalCache(){
		return localCache;
	}

	/**
	 * @return Returns the isLocalCacheOn.
	 */
	@Override
	public boolean isLocalCacheOn() {
		return isLocalCacheOn;
	}
	
	public boolean isEnableOnStartup() {
		return isEnableOnStartup;
	}
	
	/**
	 * Sets whether the cache service uses distributed locks for cache operations.
	 * TRUE --> Use distributed locks for consistency.
	 * FALSE --> Does not use locks. 
	 * @param arg
	 */
	public void setUseLocks(boolean arg) {
		// The flag is read only in init, when Cache objects are built, so changing it later does
		// not affect caches that already exist.
		this.useLocks = arg;
	}

	/**
	 * Returns true if cache is using distributed locks.
	 * @return
	 */
	public boolean isUseLocks(){
		return useLocks;
	}
	
	// **************** Administrative methods section ****************
	
	/**
	 * Clears cache.
	 * 
	 * @param cacheId
	 * @throws Exception
	 */
	public synchronized void clearCache(String cacheId) throws Exception {
		// The local cache is cleared only if its id matches (ignoring case) and it is turned on.
		// Otherwise the name goes to clear, which throws a not-found error for the local cache id
		// unless a registered cache has that name.
		final String thisMethod = "CacheService.clearCache";
		if(cacheId.equalsIgnoreCase(localCache.getCacheId()) && isLocalCacheOn()){
			localCache.clear();
		} else {
			this.clear(cacheId);
		}			
		logger.info(serverId + thisMethod + ": Cache " + cacheId + " cleared.");
	}

	/**
	 * Clears all caches.
	 * 
	 * @throws Exception
	 */
	public synchronized void clearAllCaches() throws Exception {
		final String thisMethod = "CacheService.clearAllCaches";
		// Clears the registered caches first, then the local cache if it is turned on; if the
		// first step throws, the local cache is left alone.
		this.clearAll();
		if(isLocalCacheOn()) {
			localCache.clear();
		}
		logger.info(serverId + thisMethod + ": All caches cleared.");
	}
	
	/**
	 * Clears all caches except the restricted ones.
	 * 
	 * @throws Exception
	 */
	public synchronized void clearAllExceptRestrictedCaches(List<String> restrictedCaches)
			throws Exception {
		// Names are compared exactly, by List.contains, against the registered cache names. A null
		// restrictedCaches list fails inside the loop and is wrapped. The local cache is cleared
		// whenever it is turned on and is not checked against the list.
		final String thisMethod = "CacheService.clearAllExceptRestrictedCaches";
		try {
			ICache cache = null;
			String cacheName = null;
			Iterator<String> cacheList = this.caches.keySet().iterator();
			while (cacheList.hasNext()) {
				cacheName = cacheList.next();
				cache = this.getCache(cacheName);
				if(!restrictedCaches.contains(cacheName)){
					cache.clear();
				}
			}
		} catch (Exception e) {
			throw new CacheServiceException(e,thisMethod);
		}
		if (isLocalCacheOn()){
			localCache.clear();			
		}
		logger.info(serverId + thisMethod + ": All caches except the restricted ones are cleared.");
	}

	/**
	 * Enable cache.
	 * 
	 * @param cacheId
	 * @throws Exception
	 */
	public synchronized void enableCache(String cacheId) throws Exception {
		// When the cache is already enabled on this member, nothing is written to the state map
		// and nothing is published.
		final String thisMethod = "CacheService.enableCache";
		if (isEnabled(cacheId)) {
			logger.info(serverId + thisMethod + ": Cache " + cacheId + " is already running.");
		} else {
			enable(cacheId);
			logger.info(serverId + thisMethod + ": Cache " + cacheId + " enabled.");
		}
	}

	/**
	 * Disable cache.
	 * 
	 * @param cacheId
	 * @throws Exception
	 */
	public synchronized void disableCache(String cacheId) throws Exception {
		// disable runs only when the cache is enabled on this member; otherwise no state is stored
		// and no command is sent.
		final String thisMethod = "CacheService.disableCache";
		if (isEnabled(cacheId)) {
			disable(cacheId);
			logger.info(serverId + thisMethod + ": Cache " + cacheId + " disabled.");
		} else {
			logger.info(serverId + thisMethod + ": Cache "	+ cacheId + " is not running.");
		}
	}

	/**
	 * Handles cache notification messages. 
	 */
	@Override
	public void onMessage(Message<CacheNotification> message) {
		// Command 2 disables and clears locally, command 1 enables locally, and any other command
		// is ignored. Errors are logged rather than thrown because this runs on the topic's
		// listener thread. The early returns in enableLocal and disableLocal make repeated
		// commands harmless.
		final String thisMethod = "CacheService.onMessage";	
		if (message != null) {
			CacheNotification notification = (CacheNotification) message.getMessageObject();
			debugNotification(notification);
			try {
				if (notification.getCommand() == 2) {
					disableLocal(notification.getCacheId(), true);
				} else if (notification.getCommand() == 1) {
					enableLocal(notification.getCacheId());
				}
			} catch (CacheServiceException e) {
				logger.error(serverId + thisMethod + ": ", e);
			} catch (Exception e) {
				logger.error(serverId + thisMethod + ": ", e);
			}
		}
	}
	
	private void debugNotification(CacheNotification msg) {
		if (msg != null && logger.isDebugEnabled()) {
			StringBuffer sbf = new StringBuffer().append("CacheService.debugNotification: ");
			sbf.append("Command: ").append(msg.getCommand()).append(", ");
			sbf.append(" business id = ").append(msg.getBid()).append(" User Ids: ").append(CacheService.getString(msg.getUids()));
			sbf.append(", Collection Keys: ").append(CacheService.getString(msg.getKeys()));
			logger.debug(sbf.toString());
		}
	}
		
   /**
    * Generates string from array of integers.
    * @param array
    * @return
    */
	public static String getString(int[] array) {
		// Each number is followed by a space inside brackets; for example {1, 2} becomes "[1 2 ]".
		// A null array gives an empty string.
		StringBuffer result= new StringBuffer("");
		if(array!=null) {
			result.append('[');
			for(int i=0;i<array.length;i++) {result.append(array[i]).append(' ');}
			result.append(']');
		}
		return result.toString();
	}

	/* 
	 * Method to send local cache message to other node(s) in the cluster using Notifier service
	 */
	@Override
	public void notify(CacheNotification cacheNotification)
			throws CacheServiceException {
		// The message is dropped silently when it is null, when the local cache is turned off, or
		// when the notifier service is missing. Otherwise it is wrapped as a local-cache
		// synchronization invalidate message and handed to the notifier; a notifier failure is
		// logged and rethrown.
		final String thisMethod = "CacheService.notify";
		GenericNotificationMessage<CacheNotification> localCacheNotificationMessage = null;

		if (cacheNotification == null) { 
			logger.debug("local cache notification message received is NULL. Message has been ignored.");
			return;
		}
		
		logger.debug("Local cache notification to be sent : " + cacheNotification.toString());
		if (!isLocalCacheOn) {
			logger.debug("Local cache is not enabled. Local cache notifications will not be send to other node(s). Local cache notification has been dropped : " + cacheNotification.toString() );
			return;
		}
		
		if (notifierServiceImpl == null) {
			logger.info("Failed to send local cache notification message as NotifierService is not yet initialized.");
			return;
		}
		
		try {
			localCacheNotificationMessage = new GenericNotificationMessage<CacheNotification>(cacheNotification, 
					NotificationMessageType.CACHE_SYNCHRONIZATION, 
					NotificationCommandType.INVALIDATE_CACHE, 
					NotificationModuleType.LOCAL_CACHE_SYNCHRONIZATION);
			notifierServiceImpl.notify(localCacheNotificationMessage);
		} catch (Exception ex) {
			logger.error(thisMethod + " Error occured while calling notifier service : ", ex);
			throw new CacheServiceException(ex, thisMethod);
		}
	}

	 /**
     * Get cluster-wide statistics for the cache
     * 
     * @param cacheName cache name
     * @return Statistic object
     */
	public Statistic getCacheStatistics(String cacheName) throws CacheServiceException
	{
		// Passes no skip list, so every remote member is asked and failures are only logged.
		return getCacheStatistics(cacheName, null);
	}
	
	/**
     * Get cluster-wide statistics for the cache, skipping and collecting members that fail to respond
     * 
     * @param cacheName cache name
     * @param memberIds ids of members to skip; members that time out are added
     * @return Statistic object
     */
	private synchronized Statistic getCacheStatistics (String cacheName, ArrayList<String> memberIds) throws CacheServiceException
	{		
		// Unlike getStats, the local cache id must match exactly here. ENTITLEMENT gets an empty
		// Statistic. For any other cache, this member's statistics are the base, and a
		// CacheStatsReporter task runs on each other member, whose result is accumulated after
		// waiting up to one second.
		final String thisMethod = "CacheService.getCacheStatistics: ";
		try {
			// Get local cache stats
			if (localCache.getCacheId().equals(cacheName)) {
				return localCache.getStats();
			}
			else if (CacheConstants.ENTITLEMENT.equals(cacheName)) {
				Statistic stats = new Statistic(CacheConstants.ENTITLEMENT);
				return stats;
			} else {				
				IExecutorService execServ = hzInstance.getExecutorService(EXECUTER_ID);
				Set<Member> clusterMembers = hzInstance.getCluster().getMembers();
				
				//  Get cluster-wide cache stats 
				Statistic report = getLocalCacheStatistics(cacheName);				
				Future<Statistic> result = null;
				Member member = null;
				Iterator<Member> i = clusterMembers.iterator();
				while (i.hasNext()) {
					member = i.next();
					// for local member, this call will be duplicate.
					// so getting locally.
					if (member.localMember() || memberIds!=null && memberIds.contains(member.getUuid())) {
						continue;
					}
					result =  execServ.submitToMember(new CacheStatsReporter(cacheName), member);
					try {
					  // A timeout or task failure does not abort the report. The member's uuid is
					  // added to the skip list, so in getAllCacheStatistics a slow member costs at
					  // most one second once instead of once per cache. For example, with 3 remote
					  // members and 1 slow one, the first cache waits 1 s for it and later caches
					  // skip it.
					  report.accumulate(result.get(1, TimeUnit.SECONDS));
					} catch (Exception e) {
						if (memberIds!=null) {
						memberIds.add(member.getUuid());
						}
						logger.error(thisMethod + "Operation timed out on member: " + member.getInetSocketAddress().toString());
					}
				}
				return report;
			}
		} catch (Exception ex) {
			throw new CacheServiceException (ex, thisMethod);
		}
	}

	/**
     * to get cache stats
     * @param cacheName
     * @return
     * @throws CacheServiceException 
     */
    @Override
	public Statistic getLocalCacheStatistics(String cacheName)
			throws CacheServiceException {
		// Reads only this member's statistics. The local cache is matched exactly; any other name
		// goes through getCache and must be registered.
		String thisMethod = "getLocalCacheStatistics";
		try {
			if (localCache.getCacheId().equals(cacheName)) {
				return localCache.getStats();
			} else {
				return getCache(cacheName).getStats();
			}
		} catch (Exception ex) {
			throw new CacheServiceException(ex, thisMethod);
		}
	}


    /**
     * Method to access stats of all available caches
     * and local cache stats.
     */
	public synchronized List<Statistic> getAllCacheStatistics() throws CacheServiceException {
		// One skip list is shared across all caches so that unresponsive members are dropped after
		// their first timeout. Results follow the iteration order of the caches map, with the
		// local cache's stats added last. One failing cache aborts the whole call.
		String thisMethod = "getAllCacheStatistics";
		List<Statistic> statistics = new ArrayList<Statistic>();
		ArrayList<String> list = new ArrayList<String>();
		for(Map.Entry<String, ICache> entry: caches.entrySet()) {
			String key = entry.getKey();
		    try {
				statistics.add(getCacheStatistics(key, list));
			} catch (Exception ex) {
				throw new CacheServiceException(ex, thisMethod);
			}
		}
		statistics.add(localCache.getStats());
		return statistics;
	}

	public HazelcastInstance getHzInstance() {
		return hzInstance;
	}

	// Must be called before init, which dereferences the instance right away.
	public void setHzInstance(HazelcastInstance hzInstance) {
		this.hzInstance = hzInstance;
	}

	/**
	 * Deletes the mapping for a key present in a cache.
	 * 
	 * @param cacheName
	 * @param key
	 * @throws CacheServiceException
	 */
	@Override
	public <K, V> void delete(String cacheName, K key) throws CacheServiceException {
		// Follows the same checks as remove, but no value is returned.
		final String thisMethod = "CacheService.delete";
		if (!this.isInitialized) {
			throw new CacheServiceException(NOT_INITIALIZED);
		}
		try {
			if (cacheName == null) { throw new NullPointerException(CACHE_NOT_FOUND); }

			ICache<K, V> cache = getCache(cacheName);
			cache.delete(key);
		} catch (Exception e) {throw new CacheServiceException(e, thisMethod);}
	}
	
	/**
	 * Returns list of keys which are modified in cache
	 * 
	 * @param cacheName
	 * @return result
	 * @throws CacheServiceException
	 */
	public <K, V> List<K> getModifiedKeys(String cacheName) throws CacheServiceException {
		// Rejects null and whitespace-only names, then returns the Cache's modifiedKeys result.
		final String thisMethod = "CacheService.getModifiedKeys";
		if (!isInitialized) { throw new CacheServiceException(NOT_INITIALIZED); }
		try {
			if (cacheName == null || cacheName.trim().length() <= 0) { throw new NullPointerException(); }
			ICache<K, V> cache = getCache(cacheName);
			return cache.modifiedKeys();
		} catch (Exception e) {
			throw new CacheServiceException(e, thisMethod);
		}
	}
	
	/**
	 * Returns item of type cache item from cache with key identifier key and cache name identifier cacheName
	 * 
	 * @param cacheName
	 * @param key
	 * @param cacheItem
	 * @return cacheItem
	 * @throws CacheServiceException
	 */
	public <K, V, E> E getCacheItem(String cacheName, K key, E cacheItem) throws CacheServiceException {
		// All three arguments must be non-null, and the name must be non-blank; cacheItem is
		// passed through to getItem and the result is cast to its type. The add, update and remove
		// item methods below use the same checks.
		final String thisMethod = "CacheService.getCacheItem";
		if (!isInitialized) { throw new CacheServiceException(NOT_INITIALIZED); }
		try {
			if (cacheName == null || cacheName.trim().length() <= 0) { throw new NullPointerException("cache name cannot be null or empty."); }
			if (key == null) { throw new NullPointerException("key cannot be null."); }
			if (cacheItem == null) { throw new NullPointerException("cache item cannot be null."); }
			ICache<K, V> cache = getCache(cacheName);
			return (E) cache.getItem(key, cacheItem);
		} catch (Exception e) {
			throw new CacheServiceException(e, thisMethod);
		}	
	}

	/**
	 * Adds an item of type cacheItem to a particular key in cache having name as cacheName.
	 * 
	 * @param cacheName
	 * @param key
	 * @param cacheItem
	 * @return added
	 * @throws CacheServiceException
	 */
	public <K, V, E> boolean addCacheItem(String cacheName, K key, E cacheItem) throws CacheServiceException {
		// Returns the Cache's boolean result for adding cacheItem under key.
		final String thisMethod = "CacheService.addCacheItem";
		if (!isInitialized) { throw new CacheServiceException(NOT_INITIALIZED); }
		try {
			if (cacheName == null || cacheName.trim().length() <= 0) { throw new NullPointerException("cache name cannot be null or empty."); }
			if (key == null) { throw new NullPointerException("key cannot be null."); }
			if (cacheItem == null) { throw new NullPointerException("cache item cannot be null."); }
			ICache<K, V> cache = getCache(cacheName);
			return cache.addItem(key, cacheItem);
		} catch (Exception e) {
			throw new CacheServiceException(e, thisMethod);
		}	
	}

	/**
	 * Updates an item of type cacheItem present in the cache with name as cacheName corresponding to the key provided.
	 * 
	 * @param cacheName
	 * @param key
	 * @param cacheItem
	 * @return updated
	 * @throws CacheServiceException
	 */
	public <K, V, E> boolean updateCacheItem(String cacheName, K key, E cacheItem) throws CacheServiceException {
		// Returns the Cache's boolean result for updating cacheItem under key.
		final String thisMethod = "CacheService.updateCacheItem";
		if (!isInitialized) { throw new CacheServiceException(NOT_INITIALIZED); }
		try {
			if (cacheName == null || cacheName.trim().length() <= 0) { throw new NullPointerException("cache name cannot be null or empty."); }
			if (key == null) { throw new NullPointerException("key cannot be null."); }
			if (cacheItem == null) { throw new NullPointerException("cache item cannot be null."); }
			ICache<K, V> cache = getCache(cacheName);
			return cache.updateItem(key, cacheItem);
		} catch (Exception e) {
			throw new CacheServiceException(e, thisMethod);
		}	
	}

	/**
	 * Removes an item of type cacheItem present in the cache having name as cacheName corresponding to the provided key.
	 * 
	 * @param cacheName
	 * @param key
	 * @param cacheItem
	 * @return removed
	 * @throws CacheServiceException
	 */
	public <K, V, E> boolean removeCacheItem(String cacheName, K key, E cacheItem) throws CacheServiceException {
		// Returns the Cache's boolean result for removing cacheItem under key.
		final String thisMethod = "CacheService.removeCacheItem";
		if (!isInitialized) { throw new CacheServiceException(NOT_INITIALIZED); }
		try {
			if (cacheName == null || cacheName.trim().length() <= 0) { throw new NullPointerException("cache name cannot be null or empty."); }
			if (key == null) { throw new NullPointerException("key cannot be null."); }
			if (cacheItem == null) { throw new NullPointerException("cache item cannot be null."); }
			ICache<K, V> cache = getCache(cacheName);
			return cache.removeItem(key, cacheItem);
		} catch (Exception e) {
			throw new CacheServiceException(e, thisMethod);
		}	
	}
	
	
	/*
	 * Supported sync operations:
	 * CLEAR_ALL_CACHES_SYNC_OPERATION - synchronizes all registered caches.
	 * CLEAR_CACHE_ENTRY_SYNC_OPERATION, CLEAR_CACHE_SYNC_OPERATION - synchronize the cache named by the
	 * first argument; a second argument, if present, is the cache key.
	 */
	@Override
	public void synchronize(CacheNotification cacheNotification) throws CacheServiceException {
		// No exception leaves this method: bad input, unknown caches and failures are all logged
		// and it returns. CLEAR_ALL_CACHES_SYNC_OPERATION passes the notification to every
		// registered cache. The entry and cache operations pass it to the cache named by argument
		// 0, then post an OSGi event.
		final String thisMethod = "CacheService.synchronize";
		String syncOperationName = "";
		String cacheName = "";
		ExecuteOperation executeOperation = null;
		List<Object> arguments = null;
		ICache cache = null;
		if (!isInitialized) {
			logger.error(NOT_INITIALIZED);
			return; 
		}
		try {
			if (cacheNotification == null) {
				logger.error(thisMethod + ": Empty cache notification received. No sync will be performed.");
				return;
			} else {
				executeOperation = cacheNotification.getExecuteOperation();
			if (executeOperation == null) {
				logger.error(thisMethod + ": Empty execute operation received. No sync will be performed.");
				return;
			} else {
				syncOperationName = executeOperation.getOperationName();
				if (syncOperationName == null || syncOperationName.trim().length() <= 0) {
					logger.error(thisMethod + ": Sync Operation name received for multi-cluster synchronization is null. No sync will be performed.");
					return;
				}
				
				// CLEAR_ALL_CACHES_SYNC_OPERATION
				if (syncOperationName.equals("CLEAR_ALL_CACHES_SYNC_OPERATION")) {
					
					// With no registered caches, it logs an error and returns without syncing
					// anything.
					if (caches != null && caches.size() > 0) {
						Iterator<String> cacheIterator = caches.keySet().iterator();
						while(cacheIterator.hasNext()) {
							String keyCacheName = cacheIterator.next();
							if (keyCacheName != null && keyCacheName.trim().length() > 0) {
								try {
									cache = getCache(keyCacheName);
                                } catch (Throwable t)
                                {
									logger.warn("Error occured while identifying cache : ", t);
                                } 
								if (cache == null) {
									logger.warn(thisMethod + ": Cannot identify cache " + keyCacheName + " in registered caches. This cache will be skipped from sync operation.");
									continue; 
								} else {
									logger.debug(thisMethod + ": CacheService is about to invoke synchronize on cache " + keyCacheName + " with message " + cacheNotification.toString());
									cache.synchronize(cacheNotification);
									logger.debug(thisMethod + ": CacheService synchronize call completed on cache " + keyCacheName);
								}
								}
							}
						} else {
							logger.error(thisMethod + ": There are no registered caches to be synchronized. No sync will be performed.");
							return; 
						}
						return; 
						
					// CLEAR_CACHE_ENTRY_SYNC_OPERATION
					} else if (syncOperationName.equals("CLEAR_CACHE_ENTRY_SYNC_OPERATION") || syncOperationName.equals("CLEAR_CACHE_SYNC_OPERATION")) {
					arguments = executeOperation.getArguments();
					if (arguments == null) {
						logger.error(thisMethod + ": Arguments received for multi-cluster synchronization is null. No sync will be performed.");
						return; 
					}
					// Argument 0 must be a String cache name. An empty argument list throws here,
					// and the outer Throwable catch logs the exception.
					cacheName = (String) arguments.get(0);
					if (cacheName == null || cacheName.trim().length() <= 0) {
						logger.error(thisMethod + ": Cache name received for mulit-cluster synchronization is null. No sync will be performed.");
						return; 
					}
                    try {
						cache = getCache(cacheName);
                    } catch (Throwable t) {
						logger.error(thisMethod + ": Error occured while identifying cache for " + syncOperationName , t);
						} 

                    if (cache == null) {
						logger.error(thisMethod + ": Cannot identify cache " + cacheName + " in registered caches. No sync messages will be send.");
						return; 
                        } 
					logger.debug(thisMethod + ": CacheService is about to invoke synchronize on cache " + cacheName + " with message " + cacheNotification.toString());
					cache.synchronize(cacheNotification);
					// The OSGi event is posted only after the cache's synchronize returns, and
					// only for the two single-cache operations.
					sendOsgiEventForCacheSync(executeOperation);
					logger.debug(thisMethod + ": CacheService synchronize call completed on cache " + cacheName);
					return;
				} else {
					logger.error(thisMethod + ": The given synchronization operation |" + syncOperationName +"| is not supported. No sync will be performed.");
					return; 
				}
			}
			}
		} catch (Throwable e) {
			logger.error(thisMethod + ": Error occured in " + thisMethod + ". This exception will not be propogated. ", e);
		}
	}
	/* Implementation to execute a distributed query */

	@Override
	public <K, V> Set<V> executeQuery(String cacheName, String query) throws DistributedQueryException {
		// Queries the Hazelcast map with this name directly, so it is not limited to registered
		// caches and ignores their enabled state. The query uses Hazelcast SqlPredicate syntax,
		// for example "age > 30". Failures are logged and rethrown as DistributedQueryException.
		Set<V> filteredItems = new HashSet<V>(); 
		try {
			IMap<K, V> cacheMap = getHzInstance().getMap(cacheName);
			filteredItems = (Set<V>) cacheMap.values(new SqlPredicate(query));
			return filteredItems; 
		} catch (Exception exception) {
			logError("Error with executing query:: " + query + " for cache:: " + cacheName, exception);
			throw new DistributedQueryException("Error in executing query ::" + query + " for cache:: " + cacheName, exception);
		}
	}
	@Override
	public <K, V> V putCacheItem(String cacheName, K key, V value) throws CacheServiceException {
		// Writes straight to the Hazelcast map with this name, bypassing the Cache wrapper, its
		// locking and the initialization check; deleteCacheItem does the same for removal.
		IMap<K, V> cacheMap = getHzInstance().getMap(cacheName);
		
		return cacheMap.put(key, value);
	}
	
	
	public <K,V> V deleteCacheItem(String cacheName,K key) throws CacheServiceException{
		IMap<K,V> cacheMap = getHzInstance().getMap(cacheName);
		return cacheMap.remove(key);
	}
	
	/**
	 * @return cache lock timeout in seconds
	 */
	public long getLockTimeoutInSeconds()
	{
		return lockTimeoutInSeconds;
	}
	
	
	
	/**
	 * Update configuration for Cache Service
	 * 
	 * @param properties
	 */
	public void updateConfiguration(Map<String, ?> properties) {
		// Keys that are present overwrite their setting. The two lock timeouts fall back to 0 when
		// absent, while other absent keys keep earlier values. Cache list entries are appended to
		// the existing lists, so names from earlier updates remain. Finishing releases the latch
		// that init waits on; an empty or null map changes nothing and leaves init waiting.
		if (properties != null && !properties.isEmpty()) {
			try{
				// The counter only numbers the warning line for each update.
				updateCount++;
				logger.warn("CONFIGURATION UPDATE#"+ updateCount +" :Cache Service");
			}catch(Exception e){
				updateCount = 0;
			}
			logger.info("ConfigurationUpdate Received: {}", properties);
			// Each value is cast to String before parsing, so a non-String value throws
			// ClassCastException, and the latch is then not counted down.
			if ((String) properties.get("cache.localcache.enable") != null) {
				setLocalCacheOn(Boolean.parseBoolean(properties.get("cache.localcache.enable")+""));
			}
			if ((String) properties.get("cache.enable.on.startup") != null) {
				setEnableOnStartup(Boolean.parseBoolean(properties.get("cache.enable.on.startup")+""));
			}
			if ((String) properties.get("cache.lock.timeout.seconds") != null) {
				// A non-numeric value throws NumberFormatException out of this method, before
				// isConfigUpdated is set, so init waits until its latch timeout.
				setLockTimeoutInSeconds(Long.parseLong(properties.get("cache.lock.timeout.seconds")+""));
			} else {
				setLockTimeoutInSeconds(DEFAULT_CACHE_LOCK_TIMEOUT_IN_SECONDS);
				logger.info("Setting Default cache.lockTimeoutInSeconds ", DEFAULT_CACHE_LOCK_TIMEOUT_IN_SECONDS);				
			}
			if ((String) properties.get("cache.system.lock.timeout.seconds") != null) {
				setSystemLockTimeoutInSeconds(Long.parseLong(properties.get("cache.system.lock.timeout.seconds")+""));
			} else {
				setSystemLockTimeoutInSeconds(DEFAULT_CACHE_SYSTEM_LOCK_TIMEOUT_IN_SECONDS);
				logger.info("Setting Default cache.system.lock.timeout.seconds", DEFAULT_CACHE_SYSTEM_LOCK_TIMEOUT_IN_SECONDS);				
			}
			if((String) properties.get("cache.list.write.through.support")!=null)
			{
				String cacheListStr=(String) properties.get("cache.list.write.through.support");	
				if(cacheListStr != null)
				{
				  // The value is comma-separated and each part is trimmed; for example "cache_a,
				  // cache_b" adds "cache_a" and "cache_b".
				  String[] cacheList = cacheListStr.split(",");
				  if (cacheList != null && cacheList.length > 0) {
					  if (writeThroughCacheList == null) {
						  writeThroughCacheList = new ArrayList<String>();
					  }
					  for (String cacheName : cacheList) {
						  writeThroughCacheList.add(cacheName.trim());
					  }
				  }
				}
			}
			if ((String) properties.get("cache.list.disable.multi.cluster.sync")!=null) {
				String cacheListStr=(String) properties.get("cache.list.disable.multi.cluster.sync");	
				if (cacheListStr != null) {
					String[] cacheList = cacheListStr.split(",");
					if (cacheList != null && cacheList.length > 0) {
						if (multiClusterSyncDisabledCacheList == null) {
							multiClusterSyncDisabledCacheList = new ArrayList<String>();
						}
						for (String cacheName : cacheList) {
							multiClusterSyncDisabledCacheList
									.add(cacheName.trim());
						}
					}
				}
			}	
			if ((String) properties.get("cache.notification.messages.purge.thread.interval") != null) {
				setSleepIntervalMS(Long.parseLong(
						properties.get("cache.notification.messages.purge.thread.interval") + ""));
			}
			if ((String) properties.get("cache.notification.messages.purge.age.in.hours") != null) {
				setAgeInHours(Integer.parseInt(properties.get("cache.notification.messages.purge.age.in.hours")+""));
			}
			
			// "false" switches distributed locks on, while "true" or any other value leaves
			// useLocks as it is.
			if((String) properties.get("cache.optimistic.locking") != null){
				if(!Boolean.parseBoolean(""+properties.get("cache.optimistic.locking"))){
					setUseLocks(true);
				}
			}
			
		     // The flag is set before the latch is counted down, so init sees it as true once it
		     // wakes.
		     this.isConfigUpdated = true;   
		     this.initializationLatch.countDown();   
		} else {
			logger.warn("##OCB_CONFIG## --- EMPTY ConfigurationUpdate Received for Cache Service --- ##OCB_CONFIG##");
		}
		logger.info("ClusterServiceImpl Configuration updated successfully - {}", properties);
	}    
    
	
	/**
	 * Print cache service configuration parameters
	 * 
	 * @return configuration
	 */
	private String printCacheProperties() {
		// Gives one line of name=value pairs built from the current field values.
		String configuration = new StringBuilder()
				.append("Cache Service[").append("cache.localcache.enable")
				.append("=").append(isLocalCacheOn).append(",")
				.append("cache.enable.on.startup").append("=")
				.append(isEnableOnStartup).append(",")
				.append("cache.lock.timeout.seconds").append("=")
				.append(lockTimeoutInSeconds).append(",")
				.append("cache.system.lock.timeout.seconds").append("=")
				.append(systemLockTimeoutInSeconds).append(",")
				.append("cache.list.write.through.support").append("=")
				.append(writeThroughCacheList).append(",")
				.append("cache.list.disable.multi.cluster.sync").append("=")
				.append(multiClusterSyncDisabledCacheList).append(",")
				.append("cache.notification.messages.purge.age.in.hours")
				.append("=").append(ageInHours).append(",")
				.append("cache.notification.messages.purge.thread.interval")
				.append("=").append(sleepIntervalMS).append("cache.optimistic.locking")
				.append("=").append(this.isUseLocks())
		.toString();

		return configuration;
	}

	/**
	 * This method is used to  setLocalCacheOn 
	 * @param isLocalCacheOn
	 * 		true if local cache is on.
	 */
	private void setLocalCacheOn(boolean isLocalCacheOn) {
		this.isLocalCacheOn = isLocalCacheOn;
	}

	/**
	 * This method is used to  setEnableOnStartup
	 * @param isEnableOnStartup
	 * 		true if cache is set on start up.
	 */
	private void setEnableOnStartup(boolean isEnableOnStartup) {
		this.isEnableOnStartup = isEnableOnStartup;
	}

	/**
	 * This method is used to  setLockTimeoutInSeconds
	 * @param lockTimeoutInSeconds
	 * 		lock time out in seconds.
	 */
	private void setLockTimeoutInSeconds(long lockTimeoutInSeconds) {
		this.lockTimeoutInSeconds = lockTimeoutInSeconds;
	}
	
	/**
	 * This method is used to  setLockTimeoutInSeconds for system locks
	 * @param systemLockTimeoutInSeconds
	 */
	private void setSystemLockTimeoutInSeconds(long systemLockTimeoutInSeconds) {
		this.systemLockTimeoutInSeconds = systemLockTimeoutInSeconds;
	}
	
	/**
	 * Returns the system lock timeout in Seconds
	 * @return system lock timeout in seconds
	 */
	public long getSystemLockTimeoutInSeconds() {
		return systemLockTimeoutInSeconds;
	}
	
	public List<String> getWriteThroughCacheList() {
		return writeThroughCacheList;
	}

	public void setWriteThroughCacheList(List<String> writeThroughCacheList) {
		this.writeThroughCacheList = writeThroughCacheList;
	}

	// Reads the system property on every call and stores it in the field; a missing or non-numeric
	// value gives 5. For example "10" gives a 10-second wait.
	private int getLatchTimeOut() {
		try{
		latchTimeOut = Integer.parseInt(System.getProperty("com.sap.banking.countdown.latch.timeout"));
		logger.info("countdown latch time {}",latchTimeOut);
		} catch(Exception e){
			latchTimeOut = DEFAULT_LATCH_TIME_OUT;
		}
		return latchTimeOut;	
	}

	
	/**
	 * OCB cluster node is SAFE or not
	 * 
	 * @return status
	 */
	public boolean isOCBClusterNodeSafe()  {
		// Refreshes both flags through getOCBClusterHealthDetails and returns true only when this
		// member is safe and the cluster check passed.
		getOCBClusterHealthDetails();
		if(memberStateSafe && isOCBClusterNodeSafe)
			return true;
		else
			return false;
		
	}
	// Requires the instance to be a HazelcastWrapper, since it reads extra properties from it. The
	// minimum size is looked up under a key ending in the trimmed group name. With distributed
	// cache off, the size counts as 1. The result is a text summary with "</br>" separators; for
	// example, minimum 2, 3 members and a safe cluster give ClusterSafe=TRUE.
	public String getOCBClusterHealthDetails(){
		
		Properties hzProps = ((HazelcastWrapper) hzInstance).getHazelcastConfigProperties();
		String clusterGroupName = this.hzInstance.getConfig().getGroupConfig().getName();
	    boolean isDistributedCacheEnabled = Boolean.valueOf(hzProps.getProperty("ocb.hazelcast.distributed.cache.enable")).booleanValue();
	    // When the property is missing or empty, the minimum keeps its earlier value, which starts
	    // at 0.
	    String groupMinSize = hzProps.getProperty("ocb.cluster.group.min.size." + clusterGroupName.trim());
		if ((groupMinSize != null) && (!groupMinSize.isEmpty())) {
			ocbClusterGroupMinSize = Integer.parseInt(groupMinSize);
			}
	
		StringBuilder res = new StringBuilder();
		Cluster hzCluster = this.hzInstance.getCluster();
		 int clusterSize;
		   
	      if (!isDistributedCacheEnabled) {
	        clusterSize = 1;
	      } else {
	        clusterSize = hzCluster.getMembers().size();
	      }
		ClusterState clusterState = hzCluster.getClusterState();
		Member localMember = hzCluster.getLocalMember();
		logger.info(" Member Attributes:"+localMember.getAttributes());
		PartitionService partitionService = this.hzInstance.getPartitionService();
		// These two results are stored in fields as a side effect, which isOCBClusterNodeSafe
		// relies on after calling this method.
		memberStateSafe =partitionService.isMemberSafe(localMember);
		isOCBClusterNodeSafe=(clusterSize >= ocbClusterGroupMinSize) && partitionService.isClusterSafe();
		
		res.append(" OCB Cluster Details:");
		res.append(" ClusterMember="+localMember.getAddress() + "</br>");
		res.append(" ClusterState="+clusterState + "</br>");
		res.append(" ClusterSafe=" + Boolean.toString(isOCBClusterNodeSafe).toUpperCase() + "</br>");
		res.append(" MinimumClusterSize="+ocbClusterGroupMinSize + "</br>");	
		res.append(" ClusterSize="+clusterSize + "</br>");
		return res.toString();
	}
	
	// The status is ACTIVE when the node checks as safe and INACTIVE otherwise; the adapter stores
	// it together with the statistics.
	public void storeCacheStatistics(String clusterName,List<Statistic> statistics, Map<String, Object> extra) throws Exception
	{
		String clusterStatus="INACTIVE";
	if(isOCBClusterNodeSafe()){
		clusterStatus = "ACTIVE";
		}
	this.cacheAdminAdapter.storeCacheStatistics(clusterName,clusterStatus,statistics, extra);
		
	}
	
	public void cleanCacheStatistics(String clusterName, Map<String, Object> extra) throws Exception
	{
    // Delegates to the admin adapter; this method and the next keep no state of their own.
    this.cacheAdminAdapter.cleanCacheStatistics(clusterName, extra);
	}
	
	public List<Statistic> getAllCacheStatistics(String clusterName, Map<String, Object> extra) throws Exception
	{
     return this.cacheAdminAdapter.getCacheStatistics(clusterName, extra);
	}

	public List<String> getMultiClusterSyncDisabledCacheList() {
		return multiClusterSyncDisabledCacheList;
	}

	public void setMultiClusterSyncDisabledCacheList(
			List<String> multiClusterSyncDisabledCacheList) {
		// Like the write-through list, this list is read only in init when caches are built.
		this.multiClusterSyncDisabledCacheList = multiClusterSyncDisabledCacheList;
	}
	
	
	/**
	 * @return age in hours of notification messages to purge
	 */
	public int getAgeInHours() {
		return this.ageInHours;
	}
	
	/**
	 * @param ageInHours age in hours of notification messages to purge
	 */
	public void setAgeInHours(int ageInHours) {
		this.ageInHours = ageInHours;
	}
	
	/**
	 * @return purge thread sleep interval in milliseconds
	 */
	public long getSleepIntervalMS() {
		return sleepIntervalMS;
	}
	
	/**
	 * 
	 * @param sleepIntervalMS purge thread sleep interval in milliseconds
	 */
	public void setSleepIntervalMS(long sleepIntervalMS) {
		this.sleepIntervalMS = sleepIntervalMS;
	}
	
	// On nodes where the reaper never started, the field is null; the resulting exception is
	// caught and logged at debug level.
	@PreDestroy
    public void onShutDown()
    {
        try
        {
            this.purgeNotificationMessageReaper.terminate();
        }
        catch (Exception e)
        {
            logger.debug("CacheService.onShutDown", e);
        }
    }
	
	
	// Loops by sleeping for sleepIntervalMS and then asking the notifier to delete messages older
	// than ageInHours. Both fields are read on each cycle, so configuration changes apply on the
	// next cycle.
	private class PurgeNotificationMessageReaper extends Thread
	{
		/**
		 * volatile so that terminate, called from another thread, is seen by the loop.
		 */
		private volatile boolean shutDown = false;
		
	    @Override
	    public void run() 
	    {
	        if (logger.isDebugEnabled())
	        {
	            logger.debug("PurgeNotificationMessageReaper thread is running");
	        }
	        
	        while (!this.shutDown)
	        {
	            try 
	            {
	                // The sleep comes first, so the first purge happens one interval after start
	                // (one hour by default).
	                sleep(sleepIntervalMS);
	                notifier.deleteNotificationMessages(ageInHours);
	            } 
	            catch (InterruptedException e) 
	            {
	                if (logger.isDebugEnabled())
	                {
	                    logger.debug("Exiting PurgeNotificationMessageReaper thread via interrupt");
	                }
	                // An interrupt means stop. The flag is set again before leaving, and any other
	                // exception is logged and the loop continues.
	                interrupt();
	                break;
	            }
	            catch (Exception e)
	            {
	                logger.error(getClass().getName(), e);
	            }
	        }
	    }
	    
	    public void terminate()
	    {
		this.shutDown = true;
		// Interrupting wakes the thread from its sleep at once instead of waiting out the
		// interval.
		interrupt();
	    }
    }
	// Properties file in which each key is a Hazelcast map name and each value is the class name
	// of a MapListener to register on it.
	private static final String CACHE_LISTENER_PROPERTY_FILE = "common/cache-listeners.properties";

	/**
	 * register external cache listeners
	 */
	private void initializeCacheListener() {
		// Each class must have a public no-arg constructor and implement MapListener. It is
		// registered with includeValue true on the Hazelcast map with that name, whether or not
		// that map is a registered cache. A failing entry is logged and the others still load; the
		// custom package name only changes the log text.
		Properties properties = ResourceUtil
				.getFileContentsAsProperties(CACHE_LISTENER_PROPERTY_FILE);
		if (properties != null && !properties.isEmpty()) {
			Set<Object> keys = properties.keySet();
			for (Object k : keys) {
				String cacheName = (String) k;
				String className = properties.getProperty(cacheName);
				try {
					Class<?> c = Class.forName(className);
					Constructor<?> cons = c.getConstructor();
					Object mapListenerObject = cons.newInstance();
					hzInstance.getMap(cacheName).addEntryListener((MapListener) mapListenerObject, true);
					if (className.contains(CUSTOM_LISTENER_PACKAGE)) {
						logger.info("Registered Custom Listener# " + mapListenerObject.getClass().getName()
								+ " for cache# " + cacheName);
					} else {
						logger.info("Registered Listener# " + mapListenerObject.getClass().getName()
								+ " for cache# " + cacheName);
					}

				} catch (Exception e) {
					logger.error("Error while loading external listeners", e);
				}
			}
		}
	}
	
	// Posts an event only when a key is present, which means the arguments must hold at least two
	// elements. For example ["cache_x", "k"] posts cacheName=cache_x and cacheKey=k, while
	// ["cache_x"] only logs. EventAdmin.postEvent delivers the event asynchronously.
	private void sendOsgiEventForCacheSync(ExecuteOperation operation) {
		String cacheName = (String) operation.getArguments().get(0);
		Object key = null;
		if(operation.getArguments().size() > 1){
		key = operation.getArguments().get(1);
		}
		if((key != null) && (cacheName != null)){
			Dictionary properties = new Hashtable();
			properties.put("cacheName", cacheName);
			properties.put("cacheKey", key);
			Event loadFormDataEvent = new Event("com/sap/banking/cache/DNFCacheInvalidateEvent", properties);
			eventAdmin.postEvent(loadFormDataEvent);
		}
		else
		{
			logger.info("Mandatory data is not present in the DNF event, ignoring the message");
		}
	}
}
