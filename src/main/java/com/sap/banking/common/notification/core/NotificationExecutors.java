package com.sap.banking.common.notification.core;

import com.hazelcast.core.DistributedObject;
import com.sap.banking.common.constants.CacheConstants;
import com.sap.banking.common.notification.constants.NotificationMessageType;
import com.sap.banking.common.notification.helpers.HazelcastHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages Executors for 
 *		Sending and Receiving Notification Messages.
 * 
 * Provides methods to : 
 * 		- initialize NotificationExecutors 
 * 		- return an Executor given a cache name/notification message type 
 * 		- initiate shutdown of all executors
 * 
 * ThreadPoolExecutor :  
 * 		The ThreadPoolExecutor's logic for dispatching a new Runnable is as follows:
 * 		If the task count is less than the corePoolSize, then a new thread will be created to run it.
 *		If the task count is equal to (or greater than) corePoolSize, then the Runnable is added to a queue.
 *		If the queue limit has been reached, we throw away the Runnable.
 * 
 * Usage : 
 * NotificationExecutors.initialize();
 * ExecutorService executorService = 
 *		NotificationExecutors.getExecutor(notificationMessageType, WorkerThreadOperationType.SEND)
 * Any Exception while getting the executor needs to be handled appropriately.
 * 
 */
public class NotificationExecutors {

	// --- PROPERTIES - CONSTANTS  --- //
	
	private static final Integer WORKER_QUEUE_CAPACITY = 5000;

	private static final Integer CORE_POOL_SIZE = 1;
	
	private static final Integer MAXIMUM_POOL_SIZE = 1;
	
	private static final Integer KEEP_ALIVE_TIME_IN_MINUTES = 1;
	
	// --- PROPERTIES --- //
	
	// KEY - Processing Group (cache name, etc.)
	// Executors for receiving incoming messages per processing group.
	private static ConcurrentHashMap<String, ExecutorService> 
		inboundProcessingGroupExecutors 				= null;

	// Executors for sending outgoing messages per processing group.
	private static ConcurrentHashMap<String, ExecutorService> 
		outboundProcessingGroupExecutors 				= null;
	
	// KEY - Notification Message Type
	// Executors for receiving incoming messages.
	private static ConcurrentHashMap<NotificationMessageType, ExecutorService> 
		inboundNotificationMessageTypeExecutors			= null;

	// KEY - Notification Message Type
	// Executors for sending outgoing messages.
	private static ConcurrentHashMap<NotificationMessageType, ExecutorService> 
		outboundNotificationMessageTypeExecutors 		= null;
	
	// Groups of processing groups that share one executor, so that
	// updates to the same or similar data are processed in order.
	private static ArrayList<ArrayList<String>> identicalExecutorsList = null;
	
	private static Logger log = LoggerFactory.getLogger(NotificationExecutors.class);
	
	public enum WorkerThreadOperationType {
		SEND, RECEIVE
	}
	
	// ---------------------------------------
	// --- METHODS - INITIALIZE EXECUTORS --- //
	// ---------------------------------------
	
	/**
	 * Initialize the maps containing the RECEIVE & SEND WorkerThreadPools
	 * identicalExecutorsList and maps verified for null.
	 * 
	 * Creates and sets the Executors
	 * 
	 * CAUTION - Produces side effects, please use with caution & care.
	 * To be Invoked only from Notification Engine, to be initialized only once.
	 */
	public static synchronized void initialize() {
		// Set up lists of identical execution objects.
		if(identicalExecutorsList == null) {
			// This list must be built before the processing-group executors, because their setup
			// looks each cache name up in it.
			identicalExecutorsList = new ArrayList<ArrayList<String>>();
			initializeIdenticalExecutorsList();
		}
		
		
		// The Key of this HashTable is the Processing Group (cache name, etc.)
		if (inboundProcessingGroupExecutors == null) {
			// The field is assigned before the map is filled. If filling throws, the field stays
			// non-null with a partial map, and later calls skip it.
			inboundProcessingGroupExecutors = new ConcurrentHashMap<String, ExecutorService>();
			initializeProcessingGroupExecutors(inboundProcessingGroupExecutors, 
					WorkerThreadOperationType.RECEIVE);
		}
		
		if (outboundProcessingGroupExecutors == null) {
			outboundProcessingGroupExecutors = new ConcurrentHashMap<String, ExecutorService>();
			initializeProcessingGroupExecutors(outboundProcessingGroupExecutors, 
					WorkerThreadOperationType.SEND);
		}
		
		// The Key of this HashTable is the Notification message type
		if (inboundNotificationMessageTypeExecutors == null) {
			inboundNotificationMessageTypeExecutors = new ConcurrentHashMap<NotificationMessageType, ExecutorService>();
			initializeNotificationMessageTypeExecutors(inboundNotificationMessageTypeExecutors,
					WorkerThreadOperationType.RECEIVE);
		}
		
		if (outboundNotificationMessageTypeExecutors == null) {
			outboundNotificationMessageTypeExecutors = new ConcurrentHashMap<NotificationMessageType, ExecutorService>();
			initializeNotificationMessageTypeExecutors(outboundNotificationMessageTypeExecutors,
					WorkerThreadOperationType.SEND);
		}
	}
	
	private static void initializeIdenticalExecutorsList() {
		
		ArrayList<String> accountsList = null;

		// ACCOUNTS LIST
		accountsList = new ArrayList<String>();
		// Caches in one list share a single executor, so updates to any of them run one at a time,
		// in submission order.
		accountsList.add(CacheConstants.BANKING_ACCOUNTS);
		accountsList.add(CacheConstants.ACCOUNTS);
		identicalExecutorsList.add(accountsList);
	}
	
	/**
	 * Returns the first group containing the key, matched exactly and case-sensitively, or null if
	 * the key is in no group.
	 */
	private static ArrayList<String> getIdenticalExecutorsList(final String key) {
		ArrayList<String> identifiedList = null;
		
		for(ArrayList<String> list : identicalExecutorsList) {
			
			for(String element : list) {
				if(element.equals(key)) {
					identifiedList = list;
					break;
				}
			}
			
			if(identifiedList != null) {
				break;
			}
	
		}
				
		return identifiedList;
	}
	
	/**
	 * Initializes the Thread Pool Executors for cache based on processing group.
	 * Group of caches which need to process in order of update have the same Executor.
	 * 
	 * @param processingGroupExecutors
	 * @param operationType (either RECEIVE or SEND)
	 */
	private static void initializeProcessingGroupExecutors(
			final ConcurrentHashMap<String, ExecutorService> processingGroupExecutors, 
			final WorkerThreadOperationType operationType) {

		Collection<DistributedObject> distributedObjects 		= null;
		
		ArrayList<String> useSameExecutors 						= null;
		
		ExecutorService identifiedExecutor						= null;
		
		String threadPoolExecutorName							= null;
				
		try {
			// Get all the DistributedObjects present in the cluster
			distributedObjects = HazelcastHelper.getDistributedObjects();
			
			for (DistributedObject distributedObject : distributedObjects) {
				

				// CONDITION - Check if it is one of the caches, which are a part of this Notification Cluster :
				if (distributedObject.getName().startsWith("cache_")) {
					
					identifiedExecutor = null;
					
					// Check if any of the identical executors caches have already registered their executors
					useSameExecutors = getIdenticalExecutorsList(distributedObject.getName());
				
					// The first member of a shared group to be found creates the executor, and
					// later members reuse it. Which member comes first depends on the order of the
					// distributed objects.
					if(useSameExecutors != null) {
						for(String element : useSameExecutors) {
							identifiedExecutor = processingGroupExecutors.get(element);
							
							if(identifiedExecutor != null) {
								break;
							}
						}
					}
					
					if(identifiedExecutor != null) {
						// Add to the list the same executor as in the identicalExecutorsList.
						processingGroupExecutors.put(distributedObject.getName(), identifiedExecutor);
					}
					else {
						threadPoolExecutorName = operationType == WorkerThreadOperationType.SEND ? "nmsender_" : "nmreceiver_";
						
						// Using the lower-cased cache name as the thread pool executor name.
						threadPoolExecutorName = threadPoolExecutorName + distributedObject.getName().toLowerCase();
						
						
						// The map key keeps the cache name's original case; only the thread name
						// is lower-cased.
						processingGroupExecutors.put(distributedObject.getName(), newSingleThreadExecutor(threadPoolExecutorName));
					}
				}
				else {
					continue;
				}
			}

			// Always register an executor for cache_entitlementObject.
			threadPoolExecutorName = operationType == WorkerThreadOperationType.SEND ? "nmsender_" : "nmreceiver_";

			// Using the cache name as the thread pool executor name. (nmreceiver_cache_entitlementobject)
			threadPoolExecutorName = threadPoolExecutorName + "cache_entitlementObject".toLowerCase();
			
			// Registered after the loop, so if the cluster already has a cache with this exact
			// name, its executor from the loop is replaced by a new one.
			processingGroupExecutors.put("cache_entitlementObject", newSingleThreadExecutor(threadPoolExecutorName));
		}
		catch(Exception e) {
			log.error(e.getMessage(), e);
			// Rethrown after logging, so initialize() fails and the caller sees the cause.
			throw e;
		}
	}
	
	/**
	 * Sets Executor for each available Notification Message Type (active values)
	 * 
	 * @param notificationMessageTypeExecutors
	 * @param operationType
	 */
	private static void initializeNotificationMessageTypeExecutors(
			final ConcurrentHashMap<NotificationMessageType, ExecutorService> notificationMessageTypeExecutors, 
			final WorkerThreadOperationType operationType) {

		String threadPoolExecutorName = null;
		
		try {
			// Only active message types get executors, so getExecutor rejects any other type.
			for(NotificationMessageType notificationMessageType : NotificationMessageType.activeValues()) {
				
				threadPoolExecutorName = operationType == WorkerThreadOperationType.SEND ? "obnmprocessor_" : "ibnmprocessor_";
				
				// Append the lower-cased notification message type as the thread pool executor name for Message Type based processing.
				threadPoolExecutorName = threadPoolExecutorName + notificationMessageType.name().toLowerCase();
				
				notificationMessageTypeExecutors.put(notificationMessageType, newSingleThreadExecutor(threadPoolExecutorName));
			}
		}
		catch(Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}
	}
	
	
	// --------------------------------------------
	// --- METHODS - GET EXECUTOR BASED ON KEY --- //
	// --------------------------------------------
	
	
	/**
	 * Returns the corresponding SingleThreadExecutor based on the processing group.
	 * 
	 * If there is none available for this processing group, a new executor is 
	 * created for it and returned.
	 * 
	 * @param processingGroup
	 * @param operationType
	 * @return ExecutorService
	 * @throws Exception
	 */
	public static ExecutorService getExecutor(final String processingGroup, 
			final WorkerThreadOperationType operationType) throws Exception {
		
		ConcurrentHashMap<String, ExecutorService> 
			referredMap								= null;
		
		ExecutorService requestedExecutorService 	= null;
		
		String threadPoolExecutorName				= null;
		
		if (processingGroup == null) {
			throw new IllegalArgumentException("Argument processingGroup cannot be null.");
		}
		
		// Whitespace-only names are rejected as well, since trim() leaves them empty.
		if (processingGroup.trim().length() <= 0) {
			throw new IllegalArgumentException("Argument processingGroup cannot be empty.");
		}
		
		if(operationType == WorkerThreadOperationType.SEND) {
			referredMap = outboundProcessingGroupExecutors;
		}
		else if(operationType == WorkerThreadOperationType.RECEIVE) {
			referredMap = inboundProcessingGroupExecutors;
		}
		
		// A null operationType also leaves referredMap null and ends up here, with the same "not
		// yet initialized" message.
		if(referredMap == null) {
			throw new Exception("NotificationExecutors is not yet initialized");
		}
		
		// The check and the put run together under a lock on the map. A group seen here for the
		// first time gets its own executor, named with the prefix plus the processing group as
		// given, without lower-casing.
		synchronized(referredMap) {
			if(!referredMap.containsKey(processingGroup)) {
				// The created SingleThreadExecutor will be registered under the processing group.
				threadPoolExecutorName = operationType == WorkerThreadOperationType.SEND ? "nmsender_" : "nmreceiver_";
				
				// Using the processing group as the thread pool executor name.
				threadPoolExecutorName = threadPoolExecutorName + processingGroup;
				
				referredMap.put(processingGroup, newSingleThreadExecutor(threadPoolExecutorName));
			}
		}
		
		requestedExecutorService = referredMap.get(processingGroup);
		
		if(requestedExecutorService == null) {
			throw new Exception("ThreadPoolExecutor is null for the processing group : " + 
							processingGroup + " for operation " + operationType.name());
		}
		
		// Executors are created with core-thread timeout on, so an idle thread ends after one
		// minute; the first lookup turns that off so the thread stays alive from then on. The cast
		// holds because every executor in these maps comes from newThreadPoolExecutor, and the put
		// stores the same instance again.
		if(((ThreadPoolExecutor)requestedExecutorService).allowsCoreThreadTimeOut()) {
			((ThreadPoolExecutor)requestedExecutorService).allowCoreThreadTimeOut(false);
			referredMap.put(processingGroup, requestedExecutorService);
		}
		
		return requestedExecutorService;
		
	}

	
	/**
	 * Returns the corresponding SingleThreadExecutor based on 
	 * the notification message type.
	 * 
	 * @param notificationMessageType
	 * @param operationType
	 * @return ExecutorService
	 * @throws Exception
	 */
	public static ExecutorService getExecutor(final NotificationMessageType 
			notificationMessageType, final WorkerThreadOperationType operationType) throws Exception {
		
		ConcurrentHashMap<NotificationMessageType, ExecutorService> referredMap = null;
		
		ExecutorService requestedExecutorService = null;
		
		if(operationType == WorkerThreadOperationType.SEND) {
			referredMap = outboundNotificationMessageTypeExecutors;
		}
		else if(operationType == WorkerThreadOperationType.RECEIVE) {
			referredMap = inboundNotificationMessageTypeExecutors;
		}
		
		if(referredMap == null) {
			throw new Exception("NotificationExecutors is not yet initialized");
		}
		
		// A null notificationMessageType makes containsKey throw NullPointerException, because
		// ConcurrentHashMap rejects null keys. Types left out of activeValues() at initialization
		// fail here instead of getting a new executor.
		if(!referredMap.containsKey(notificationMessageType)) {
			throw new Exception(operationType.name() + " is not supported for notification message type " + 
																notificationMessageType.name());
		}
		
		requestedExecutorService = referredMap.get(notificationMessageType);
		
		if(requestedExecutorService == null) {
			throw new Exception("ThreadPoolExecutor is null for notification message type : " + 
							notificationMessageType.name() + " for operation " + operationType.name());
		}
		
		// Same switch as in the processing-group lookup: the core thread stops timing out once the
		// executor has been handed out.
		if(((ThreadPoolExecutor)requestedExecutorService).allowsCoreThreadTimeOut()) {
			((ThreadPoolExecutor)requestedExecutorService).allowCoreThreadTimeOut(false);
			referredMap.put(notificationMessageType, requestedExecutorService);
		}
		
		return requestedExecutorService;
	}
	
	
	// --------------------------------------------
	// --- METHODS - INSTANTIATE NEW EXECUTORS --- //
	// --------------------------------------------
	
	
	/**
	 * Returns a ThreadPoolExecutor with a corePoolSize and maxPoolSize of 1.
	 * 
	 * @return ExecutorService
	 */
	private static ExecutorService newSingleThreadExecutor(String threadPoolExecutorName) {

		// One thread and a bounded queue. Tasks run strictly in submission order, and a task is
		// rejected once 1 is running and 5000 are waiting.
		return newThreadPoolExecutor(threadPoolExecutorName, 1, 1);
	}
	
	/**
	 * Returns a ThreadPoolExecutor with 
	 * 		custom CustomRejectionExecutionHandler and 
	 * 		custom CustomThreadFactory
	 * 
	 * @param threadPoolExecutorName
	 * @param corePoolSize
	 * @param maximumPoolSize
	 * @return ExecutorService
	 */
	private static ExecutorService newThreadPoolExecutor(String threadPoolExecutorName, int corePoolSize, int maximumPoolSize) {
		
		LinkedBlockingQueue<Runnable>					workerQueue 				= null;
		NotificationThreadPoolExecutor					threadPoolExecutor			= null;
		
		CustomRejectionExecutionHandler					rejectionExecutionHandler	= null;
		ThreadFactory									threadFactory				= null;
		
		// A size of zero or less falls back to 1.
		if(corePoolSize <= 0) {
			corePoolSize = CORE_POOL_SIZE;
		}
		
		if(maximumPoolSize <= 0) {
			maximumPoolSize = MAXIMUM_POOL_SIZE;
		}
		
		rejectionExecutionHandler = new CustomRejectionExecutionHandler();
		workerQueue = new LinkedBlockingQueue<Runnable>(WORKER_QUEUE_CAPACITY);
		threadFactory = new CustomThreadFactory(threadPoolExecutorName);
		
		threadPoolExecutor = 
				new NotificationThreadPoolExecutor(	corePoolSize, maximumPoolSize, 
													KEEP_ALIVE_TIME_IN_MINUTES, TimeUnit.MINUTES,
													workerQueue, threadFactory);
		
		// With this on, the one-minute keep-alive also applies to the core thread, so a pool that
		// has never been requested uses no thread while idle.
		threadPoolExecutor.allowCoreThreadTimeOut(true);
		// The handler only logs, so a task submitted to a full queue is dropped without an
		// exception reaching the caller.
		threadPoolExecutor.setRejectedExecutionHandler(rejectionExecutionHandler);
		
		threadPoolExecutor.setThreadPoolExecutorName(threadPoolExecutorName);
		
		return threadPoolExecutor;
	}
	
	
	/**
	 * Stop Executors based on notification message types
	 * 
	 * @param forceShutdown
	 * @param workerThreadOperationType
	 * @throws Exception
	 */
	public static void stopNotificationMessageTypeExecutors(boolean forceShutdown, final WorkerThreadOperationType
			workerThreadOperationType) throws Exception {

		ExecutorService messageTypeExecutor = null;
		
		for(final NotificationMessageType notificationMessageType : NotificationMessageType.activeValues()) {
			
			// getExecutor throws when the executors are not initialized or a type has no entry.
			// The exception ends the loop, so the remaining executors are not stopped. This lookup
			// also turns off core-thread timeout as a side effect.
			messageTypeExecutor = getExecutor(notificationMessageType, workerThreadOperationType);
			
			shutDownExecutor(forceShutdown, messageTypeExecutor);
		}
	}


	
	/**
	 * Stop Executors based on Processing Group (Cache Name, etc.)
	 * 
	 * @param forceShutdown
	 * @param workerThreadOperationType
	 * @throws Exception
	 */
	public static void stopProcessingGroupExecutors(boolean forceShutdown, final WorkerThreadOperationType workerThreadOperationType) throws Exception {
		
		ConcurrentHashMap<String, ExecutorService> 
			referredMap 			= null;
		
		ExecutorService 
			processingGroupExecutor = null;
		
		try {
			if(workerThreadOperationType == WorkerThreadOperationType.SEND) {
				referredMap = outboundProcessingGroupExecutors;
			}
			else if(workerThreadOperationType == WorkerThreadOperationType.RECEIVE) {
				referredMap = inboundProcessingGroupExecutors;
			}
			
			if(referredMap == null) {
				log.warn("stopProcessingGroupExecutors() - "+ 
						"referredMap is null for operation type " + workerThreadOperationType.toString());
				return;
			}
	
			// An executor shared by several groups appears under each of its keys and is passed in
			// again. Once it has terminated, shutDownExecutor returns at once; before that,
			// shutdown is simply requested again.
			for(final String processingGroup : referredMap.keySet()) {
				processingGroupExecutor = referredMap.get(processingGroup);
				if(processingGroupExecutor != null) {
					shutDownExecutor(forceShutdown, processingGroupExecutor);
				}
			}
			
		}
		catch (Exception e) {
			// Exceptions are logged and not rethrown, so callers cannot tell that a shutdown
			// failed.
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Shut down / Force shut down an executor : 
	 * 		normal shutdown on false forceShutdown and 
	 * 		force shutdown when true
	 * 
	 * CAUTION - FORCEFUL SHUTDOWN IS SUBJECT TO THE DISCRETION OF THE EXECUTING THREADS TO ACT ON INTERRUPTS.
	 * 
	 * @param forceShutdown if true, this will do a forceful shutdown.
	 */
	private static void shutDownExecutor(boolean forceShutdown, ExecutorService executor) {

		final int							WAIT_MIN_TIME = 4;

		int 								waitSeconds = 0,
											numAwaitingTasks = 0;
		
		boolean								successfulTerminationWithinWaitTime = false;
		
		// Return early so a shared executor that is already stopped is not waited on again.
		if(executor.isTerminated()) {
			// No need to shut down an already shut down executor.
			return;
		}
		
		try {
			// Call shutdownNow() or shutdown() (both are mutually exclusive)
			if(forceShutdown) {
				List<Runnable> pendingTasks = executor.shutdownNow();
				
				// shutdownNow() returns the queued tasks that never started; they are only
				// counted, not run.
				if(pendingTasks != null) {
					numAwaitingTasks = pendingTasks.size();	
				}
				
				log.info("Executor: <" +  getExecutorName(executor) + "> shutdown called. Number of awaiting tasks: " + 
						numAwaitingTasks);
			}
			else {
				executor.shutdown();
				log.info("Executor: <" +  getExecutorName(executor) + "> shutdown called.");
			}
			
			// Wait for executing thread to terminate within WAIT_MIN_TIME seconds.
			// An interrupted wait is not counted.
			waitSeconds = 0;
			// Waits at most 4 one-second steps, about 4 seconds. An interrupted wait does not
			// count toward the limit, so repeated interrupts extend the loop.
			while(waitSeconds < WAIT_MIN_TIME) {
				try {
					if(executor.awaitTermination(1, TimeUnit.SECONDS)) {
						// SUCCESSFUL. Shut Down executor
						successfulTerminationWithinWaitTime = true;
						break;
					}
					waitSeconds++;
				} catch (InterruptedException e) {
					// No need to throw these exceptions.
					e.printStackTrace();
				}
			}
			
			if(successfulTerminationWithinWaitTime) {
				log.info("Executor: <" +  getExecutorName(executor) + "> terminated successfully.");
			}
			else {
				log.error("Executor: <" +  getExecutorName(executor) + 
						"> couldn't terminate within the configured time.");
			}
			
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		// This checks the executor's actual state, so it can report success even if the timed wait
		// above gave up.
		if(executor.isTerminated()) {
			log.error("Executor: <" +  getExecutorName(executor) + (forceShutdown ? "> force" : "> normal") + " shut down successful.");
		}
		else {
			log.error("Executor: <" +  getExecutorName(executor) + (forceShutdown ? "> force" : "> normal") +  
					" shut down unsuccessful !!!. Needs further examination.");
		}
	}
	
	/**
	 * Returns thread pool executor name if it exists under a custom ThreadPool Executor.
	 * Else returns its normal String representation.
	 * 
	 * @param executor
	 * @return String
	 */
	private static String getExecutorName(ExecutorService executor) {
		return (executor instanceof NotificationThreadPoolExecutor) ? 
				((NotificationThreadPoolExecutor) executor).getThreadPoolExecutorName() :
					executor.toString();
	}

	/**
	 * Returns the Executors created based on Processing Group (Cache Name, etc.)
	 * 
	 * @param authenticator 
	 * @param operationType SEND or RECEIVE
	 * @return Collection<ExecutorService>
	 */
	public static Collection<ExecutorService> getProcessingGroupExecutors (
			final NotificationMonitor.MonitorAuthenticator authenticator, final WorkerThreadOperationType operationType) {
		ConcurrentHashMap<String, ExecutorService> referredMap = null;
		
		// This only checks that an authenticator object was passed; it is not examined further.
		if(authenticator == null) {
			throw new IllegalArgumentException("You are not allowed to access this method");
		}
		
		if(operationType == WorkerThreadOperationType.SEND) {
			referredMap = outboundProcessingGroupExecutors;
		}
		else if(operationType == WorkerThreadOperationType.RECEIVE) {
			referredMap = inboundProcessingGroupExecutors;
		}
		
		// Returns a live view of the map values, so an executor shared by several groups appears
		// more than once. Returns null before initialization or when operationType is null.
		return (referredMap != null) ? referredMap.values() : null;
	}
	
	/**
	 * Returns the Executors created based on Notification Message Type
	 * 
	 * @param authenticator 
	 * @param operationType SEND or RECEIVE
	 * @return Collection<ExecutorService>
	 */
	public static 	Collection<ExecutorService> getMessageTypeExecutors (
			final NotificationMonitor.MonitorAuthenticator authenticator, final WorkerThreadOperationType operationType) {
		ConcurrentHashMap<NotificationMessageType, ExecutorService> referredMap = null;
		
		if(authenticator == null) {
			throw new IllegalArgumentException("You are not allowed to access this method");
		}
		
		if(operationType == WorkerThreadOperationType.SEND) {
			referredMap = outboundNotificationMessageTypeExecutors;
		}
		else if(operationType == WorkerThreadOperationType.RECEIVE) {
			referredMap = inboundNotificationMessageTypeExecutors;
		}
		
		// Live view of the map values; null before initialization or when operationType is null.
		return (referredMap != null) ? referredMap.values() : null;
	}
	
	/**
	 * Custom NOTIFICATIONProcessing ThreadPool Executor
	 */
	static class NotificationThreadPoolExecutor extends ThreadPoolExecutor {
		/**
		 * Stays null unless setThreadPoolExecutorName is called; newThreadPoolExecutor always sets
		 * it.
		 */
		private String threadPoolExecutorName;
		
		public NotificationThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
				long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue,
				ThreadFactory threadFactory, RejectedExecutionHandler handler) {
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
					threadFactory, handler);
		}

		public NotificationThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
				long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue,
				ThreadFactory threadFactory) {
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
					threadFactory);
		}

		public NotificationThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
				long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue,
				RejectedExecutionHandler handler) {
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
					handler);
		}

		public NotificationThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
				long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		}
		
		public void setThreadPoolExecutorName(String threadPoolExecutorName) {
			this.threadPoolExecutorName = threadPoolExecutorName;
		}
		
		public String getThreadPoolExecutorName() {
			return this.threadPoolExecutorName;
		}
		
	}
	
	/**
	 * CustomThreadFactory class to set custom name for threads
	 */
	static class CustomThreadFactory implements java.util.concurrent.ThreadFactory {
		/**
		 * Shared by all factories, so every executor gets a distinct pool number, while
		 * threadNumber counts threads within one pool. Example:
		 * "nmreceiver_cache_entitlementobject_pool-2-thread-1".
		 */
		private static final AtomicInteger poolNumber 		= new AtomicInteger(1);
		
		private final ThreadGroup 			group;
		private final AtomicInteger 		threadNumber 	= new AtomicInteger(1);
		private final String 				namePrefix;

		CustomThreadFactory(String poolNamePrefix) {
			SecurityManager s = System.getSecurityManager();
			group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
			namePrefix = poolNamePrefix + "_pool-"
					+ poolNumber.getAndIncrement()
					+ "-thread-";
		}

		@Override
		public Thread newThread(Runnable r) {
			// A stack size of 0 means the default stack size is used.
			Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
			// Threads are forced to non-daemon, so a live worker keeps the JVM running until its
			// executor shuts down or its core thread times out.
			if (t.isDaemon())
				t.setDaemon(false);
			if (t.getPriority() != Thread.NORM_PRIORITY)
				t.setPriority(Thread.NORM_PRIORITY);
			
			return t;
		}
	}
	
	/**
	 * Logs tasks rejected because the worker queue of an executor is full.
	 */
	private static class CustomRejectionExecutionHandler implements RejectedExecutionHandler {

		@Override
		public void rejectedExecution(Runnable runnable,
				ThreadPoolExecutor threadPoolExecutor) {
			
			// Executors built here are always NotificationThreadPoolExecutor; the else branch
			// covers any other pool that uses this handler.
			if(threadPoolExecutor instanceof NotificationThreadPoolExecutor) {
				log.error("Worker queue is full for the threadpool which handles " + 
						(((NotificationThreadPoolExecutor) threadPoolExecutor).getThreadPoolExecutorName()));
			}
			else {
				log.error("Worker queue is full for one of the thread pool executors.");
			}
			
		}
	}
}
