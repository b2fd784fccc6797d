/*
 * Static lifecycle controller for the notification subsystem. initialize records the MCE flag and
 * the inter-cluster reaper and creates the shared maps, so it must run before the start methods
 * that write to those maps. Starting processors builds an inbound and an outbound processor for
 * each active message type, records them in a two-level map, and submits each one to the executor
 * that NotificationExecutors returns for that type and direction. Starting reapers registers a new
 * Hazelcast topic listener per active type and keeps its registration id; in MCE mode it also
 * submits the inter-cluster reaper to a one-thread executor. The stop methods reverse this: they
 * first signal shutdown on the stored objects, then stop the executors or remove the listeners.
 */
package com.sap.banking.common.notification.core;

import com.hazelcast.core.ITopic;
import com.sap.banking.common.notification.constants.NotificationMessageType;
import com.sap.banking.common.notification.constants.NotificationModuleType;
import com.sap.banking.common.notification.core.NotificationExecutors.NotificationThreadPoolExecutor;
import com.sap.banking.common.notification.core.NotificationExecutors.WorkerThreadOperationType;
import com.sap.banking.common.notification.helpers.HazelcastHelper;
import com.sap.banking.common.notification.interfaces.NotificationMessage;
import com.sap.banking.common.notification.interfaces.NotificationMessageListener;
import com.sap.banking.common.notification.interfaces.NotificationMessageProcessor;
import com.sap.banking.common.notification.reap.InterClusterNotificationMessageReaper;
import com.sap.banking.common.notification.reap.IntraClusterNotificationMessageReaper;
import com.sap.banking.common.util.OSGIUtil;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NotificationManager component manages the Notification Message Processors (outbound and
 * inbound) for every active notification message type.
 * <p>
 * NotificationManager also manages the intra-cluster notification message reapers (one topic
 * listener per active message type) and, in MCE (Multi-cluster Environment) mode, the
 * inter-cluster notification message reaper.
 * <p>
 * NotificationManager also starts and stops the notification monitor.
 */
public class NotificationManager {

	/**
	 * Set only by init and read through isMCEMode(), both by the reaper start here and by the
	 * sender to decide whether inter-cluster dispatch happens.
	 */
	private static boolean isMCEMode         = false;
	/**
	 * Created lazily by startNotificationMonitor as a single-thread executor, so the monitor task
	 * never shares its thread.
	 */
	private static ExecutorService monitorExecutor = null;
	/**
	 * Non-null once the monitor has been submitted, which keeps a repeated
	 * startNotificationMonitor call from submitting a second monitor.
	 */
	private static NotificationMonitor notificationMonitor = null;

	/**
	 *  Each notification message type maps to its processors, one per worker thread operation type (inbound and outbound).
	 */
	private static ConcurrentHashMap<NotificationMessageType, ConcurrentHashMap<WorkerThreadOperationType, NotificationMessageProcessor>> notificationMessageProcessors;

	/**
	 * The key would be notification message type.
	 */
	private static ConcurrentHashMap<NotificationMessageType, String> notificationMessageTypeRegistrations;

	/**
	 * Built on the first reaper start in MCE mode, and rebuilt when the previous one has been shut
	 * down, so a start after a stop gets a fresh executor.
	 */
	private static NotificationThreadPoolExecutor interClusterNMReaperExecutor = null;
	/**
	 * Supplied through initialize; in MCE mode it is the task submitted to
	 * interClusterNMReaperExecutor, and its shutdown() is signalled before that executor is
	 * stopped.
	 */
	private static InterClusterNotificationMessageReaper interClusterNotificationMessageReaper = null;
	private static String INTER_CLUSTER_NM_REAPER_BEAN_ID = "interClusterNotificationMessageReaper";
	private static final Logger log = LoggerFactory.getLogger(NotificationManager.class);

	/**
	 * Must run before any start method, because it creates the maps those methods use without a
	 * null check. Calling it again keeps existing map contents and only replaces the mode flag and
	 * the reaper.
	 */
	public static void initialize(boolean isMCEMode, InterClusterNotificationMessageReaper interClusterNMReaper) {
		init(isMCEMode, interClusterNMReaper);
	}

	/**
	 * Picks the listener from the OSGi bean "notificationMessageListenersList" whose module type
	 * equals the argument. If several match, one with service type "CUSTOM" wins and ends the
	 * search; otherwise the last match in list order is kept. Example: listeners A, B and C for
	 * the same module, with only B being CUSTOM, return B; with B absent, C is returned. A missing
	 * list or no match ends in an Exception naming the module type.
	 */
	public static NotificationMessageListener getRegisteredListener(NotificationModuleType notificationModuleType) throws Exception {

		if (notificationModuleType == null) {
			log.error("notificationModuleType cannot be null");
			throw new IllegalArgumentException("notificationModuleType cannot be null");
		}

		NotificationModuleType moduleType = null;
		NotificationMessageListener notificationMessageListener = null;
		@SuppressWarnings("unchecked")
        List<NotificationMessageListener> notificationMessageListenersList = null;
		String listenerServiceType = null;

		// Any failure of the bean lookup, errors included, is logged with its cause and reported
		// to the caller as a plain Exception.
		try {
			notificationMessageListenersList = (List<NotificationMessageListener>)OSGIUtil.getBean("notificationMessageListenersList");
		} catch (Throwable t) {
			log.error("Unable to get the NotificationMessageListeners.", t);
			throw new Exception("Unable to get the NotificationMessageListeners.");
        }

		// A null list is handled like an empty one and leads to the not-registered exception
		// below.
		if (notificationMessageListenersList != null) {
			for (NotificationMessageListener listener : notificationMessageListenersList) {
				moduleType = listener.getNotificationModuleType();
				listenerServiceType = listener.getServiceType();
				if ((moduleType != null) && (moduleType.equals(notificationModuleType))) {
					notificationMessageListener = listener;
					// A CUSTOM listener takes precedence over any other listener of the same module type
					if ((listenerServiceType != null) && (listenerServiceType.equals("CUSTOM"))) {
						break;
					}
				}
			}
		}

		if (notificationMessageListener == null) {
			throw new Exception("NotificationMessageListener is not registered for module Type."
			        + notificationModuleType);
		}

		return notificationMessageListener;
	}

	/**
	 * Starts the inbound processors for every active type before the outbound ones; an exception
	 * in the inbound pass leaves the outbound processors unstarted.
	 */
	public static void startAllNotificationMessageProcessors() throws Exception {
		startNotificationMessageProcessors(WorkerThreadOperationType.RECEIVE);
		startNotificationMessageProcessors(WorkerThreadOperationType.SEND);
	}

	/**
	 * Errors while creating or submitting the monitor are only logged, never thrown to the caller.
	 */
	public static void startNotificationMonitor() {
		try {
			if (monitorExecutor == null) {
				monitorExecutor = Executors.newSingleThreadExecutor();
			}

			if (notificationMonitor == null) {
				notificationMonitor = new NotificationMonitor();
				monitorExecutor.submit(notificationMonitor);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	public static void startAllNotificationMessageReapers() {

		LinkedBlockingQueue<Runnable> workerQueue = null;
		ITopic<NotificationMessage<? extends Serializable>> topic = null;
		IntraClusterNotificationMessageReaper notificationMessageReaper = null;
		String registrationId = null;

		try {
			// The queue built here is used only when a new executor is created; with one core
			// thread and one maximum thread it holds up to two waiting tasks behind the running
			// one.
			if (isMCEMode()) {
				workerQueue = new LinkedBlockingQueue<Runnable>(2);

				if (interClusterNMReaperExecutor == null || interClusterNMReaperExecutor.isShutdown()) {
				    interClusterNMReaperExecutor =  new NotificationThreadPoolExecutor(
				                                        1,
				                                        1,
				                                        3L, TimeUnit.SECONDS, workerQueue);

				    interClusterNMReaperExecutor.setThreadPoolExecutorName("DatabaseNotificationMessageReaper");
				}

				// In a Multi-cluster Environment the database reaper runs on a single-threaded executor
				interClusterNMReaperExecutor.submit(interClusterNotificationMessageReaper);
			}

			// Each active type gets its own new reaper registered on the Hazelcast topic named
			// after the type; the returned id replaces any id already stored for that type.
			for (NotificationMessageType messageType : NotificationMessageType.activeValues()) {

				topic = HazelcastHelper.getTopic(messageType.name());

				notificationMessageReaper = new IntraClusterNotificationMessageReaper();

				// Store the registration id in order to remove the listener later
				registrationId = topic.addMessageListener(  notificationMessageReaper );
				notificationMessageTypeRegistrations.put(messageType, registrationId);
			}

		} catch (Exception e) {
			log.error(e.getMessage() , e);
			throw e;
		}
	}

	public static void stopAllNotificationMessageReapers (boolean forceShutdown) {
		ITopic<NotificationMessage<? extends Serializable>> topic = null;

		// The reaper is told to shut down before its executor stops, and the wait for termination
		// is capped at two seconds. An exception or interrupt in that phase is logged and skips
		// the listener removal loop, since both share one try block.
		try {
			if (interClusterNMReaperExecutor != null) {
				if (interClusterNotificationMessageReaper != null) {
					interClusterNotificationMessageReaper.shutdown();
				}

				if (forceShutdown) {
					interClusterNMReaperExecutor.shutdownNow();
				} else {
					interClusterNMReaperExecutor.shutdown();
				}

				interClusterNMReaperExecutor.awaitTermination(2L, TimeUnit.SECONDS);
			}

			// Cycle through the reaper types and shut them off
			for (NotificationMessageType messageType : NotificationMessageType.activeValues()) {
				topic = HazelcastHelper.getTopic(messageType.name());
				if (topic != null) {
					// A type without a stored id, such as one that was not active when the reapers
					// started, is logged and skipped; stored ids stay in the map after removal.
					if (notificationMessageTypeRegistrations.containsKey(messageType)) {
						topic.removeMessageListener( notificationMessageTypeRegistrations.get(messageType) );
					} else {
						log.error("Cannot find registration id for topic " + messageType.name());
					}
				}
			}
		} catch (InterruptedException ie) {
			log.error("com.sap.banking.common.notification.core.NotificationManager.stopAllNotificationMessageReapers(boolean) --> Interrupted while awaiting termination of database notification message reaper.");
			log.error(ie.getMessage());
		} catch (Exception e) {
			log.error("Exception occured while stopping notification message reapers.");
			log.error(e.getMessage(), e);
		}
	}

	public static boolean isMCEMode() {
		return isMCEMode;
	}

	/**
	 * Looks up the executor for each active type and direction, stores the new processor and
	 * submits it; the processor must implement Runnable for the cast on submit to succeed.
	 */
	@SuppressWarnings("unchecked")
	private static void startNotificationMessageProcessors(WorkerThreadOperationType workerThreadOperationType) throws Exception {

		ExecutorService messageTypeExecutor = null;
		NotificationMessageProcessor notificationMessageProcessor = null;

		for (NotificationMessageType notificationMessageType : NotificationMessageType.activeValues()) {
			messageTypeExecutor = NotificationExecutors.getExecutor(notificationMessageType, workerThreadOperationType);

			if (workerThreadOperationType == WorkerThreadOperationType.SEND) {
				notificationMessageProcessor = new OutboundNotificationMessageProcessor(notificationMessageType);
			} else if (workerThreadOperationType == WorkerThreadOperationType.RECEIVE) {
				notificationMessageProcessor = new InboundNotificationMessageProcessor(notificationMessageType);
			}

			addNotificationMessageProcessor(notificationMessageType, workerThreadOperationType, notificationMessageProcessor);

			messageTypeExecutor.submit((Runnable) notificationMessageProcessor);
		}
	}

	/**
	 * Shutdown runs in three steps: each stored processor is signalled, the thread pauses one
	 * second so the processors can wind down, and then the processing group and per-type executors
	 * are stopped, outbound before inbound. forceShutdown applies only to the processing group
	 * executors; the per-type executors are always stopped with true.
	 */
	public static void stopAllNotificationMessageProcessors (boolean forceShutdown) throws Exception {

		stopNotificationMessageProcessors();

		// Give the processors some breathing time to close out the executors properly
		try {
			// An interrupt during this pause is logged, and the executors are still stopped
			// afterwards.
			Thread.sleep(1000);
		} catch ( InterruptedException ie ) {
			log.error("Thread got interrupted while giving some breathing time before stopping notification message type executors.");
			log.error(ie.getMessage(), ie);
		}

		NotificationExecutors.stopProcessingGroupExecutors(forceShutdown, WorkerThreadOperationType.SEND);
		NotificationExecutors.stopNotificationMessageTypeExecutors(true, WorkerThreadOperationType.SEND);
		NotificationExecutors.stopProcessingGroupExecutors(forceShutdown, WorkerThreadOperationType.RECEIVE);
		NotificationExecutors.stopNotificationMessageTypeExecutors(true, WorkerThreadOperationType.RECEIVE);
	}

	/**
	 * Signals the monitor to stop before shutting down its executor and waits at most one second;
	 * failures and interrupts are logged, not thrown.
	 */
	public static void stopNotificationMonitor(boolean forceShutdown) {
		try {
			if (monitorExecutor != null) {
				notificationMonitor.shutdown();

				if (forceShutdown) {
					monitorExecutor.shutdownNow();
				} else {
					monitorExecutor.shutdown();
				}

				monitorExecutor.awaitTermination(1L, TimeUnit.SECONDS);
			}
		} catch (InterruptedException ie) {
			log.error("Interrupted while awaiting termination of NotificationMonitor.");
			log.error(ie.getMessage(), ie);
		} catch (Exception e) {
			log.error("Exception occured while stopping NotificationMonitor.");
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * The maps are created only when absent, so a repeated call keeps the registered processors
	 * and topic registration ids.
	 */
	private static void init(boolean isMCEMode, InterClusterNotificationMessageReaper interClusterNMReaper) {
		// Start initializing any singletons that may be shared across the classes
		if (notificationMessageProcessors == null) {
			notificationMessageProcessors = new ConcurrentHashMap<NotificationMessageType, ConcurrentHashMap<WorkerThreadOperationType, NotificationMessageProcessor>>(8);
		}

		if (notificationMessageTypeRegistrations == null) {
			notificationMessageTypeRegistrations = new ConcurrentHashMap<NotificationMessageType, String>();
		}

		NotificationManager.isMCEMode = isMCEMode;

		interClusterNotificationMessageReaper = interClusterNMReaper;
	}

	/**
	 * Fetches or creates the per-type map and stores this processor under its direction, replacing
	 * any processor already stored for the same type and direction; the outer put is needed when
	 * the inner map is new.
	 */
	private static void addNotificationMessageProcessor(NotificationMessageType notificationMessageType,
	        														WorkerThreadOperationType workerThreadOperationType,
	        														NotificationMessageProcessor currentNotificationMessageProcessor) {

		ConcurrentHashMap<WorkerThreadOperationType, NotificationMessageProcessor> opTypeProcessorMap = null;

		if (notificationMessageProcessors.containsKey(notificationMessageType)) {
			opTypeProcessorMap = notificationMessageProcessors.get(notificationMessageType);
		} else {
			opTypeProcessorMap = new ConcurrentHashMap<WorkerThreadOperationType, NotificationMessageProcessor>();
		}

		opTypeProcessorMap.put(workerThreadOperationType, currentNotificationMessageProcessor);

		notificationMessageProcessors.put(notificationMessageType, opTypeProcessorMap);
	}

	/**
	 * Calls shutdown() on every stored processor of each active type, for each operation type;
	 * types or directions without a processor are skipped.
	 */
	private static void stopNotificationMessageProcessors() {
		ConcurrentHashMap<WorkerThreadOperationType, NotificationMessageProcessor> opTypeProcessorMap = null;
		NotificationMessageProcessor notificationMessageProcessor = null;

    	for (NotificationMessageType notificationMessageType : NotificationMessageType.activeValues()) {
    		opTypeProcessorMap = notificationMessageProcessors.get(notificationMessageType);
			if (opTypeProcessorMap != null) {
				for (WorkerThreadOperationType operationType : WorkerThreadOperationType.values()) {
					notificationMessageProcessor = opTypeProcessorMap.get(operationType);
					if (notificationMessageProcessor != null) {
						notificationMessageProcessor.shutdown();
					}
				}
			}
        }
	}
}
