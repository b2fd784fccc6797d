/*
 * Gates notification submission behind static lifecycle flags (initializing, initialized,
 * terminating, terminated) that all instances of the class share. initialize runs init on one
 * thread at a time. init starts the Hazelcast helper, the message store, the executors, and the
 * manager's processors and reapers, in that order. notify is accepted only after init has
 * succeeded and while no shutdown has run or is running. notify stamps fresh messages with an ID
 * and their source cluster and node, works out a scope value when none is set, and enqueues the
 * message in the store. Purge and delete go straight to the message adapter; purge reads a
 * retention period from system settings when it is given zero.
 */
package com.sap.banking.common.notification.services;

import com.galtezo.beans.systemadmin.DRKey;
import com.galtezo.beans.systemadmin.DRSetting;
import com.galtezo.systemadmin.adapter.interfaces.SystemAdminAdapter;
import com.hazelcast.core.HazelcastInstance;
import com.sap.banking.common.cluster.interfaces.ClusterService;
import com.sap.banking.common.notification.adapter.interfaces.NotificationMessageAdapter;
import com.sap.banking.common.notification.constants.NotificationScopeType;
import com.sap.banking.common.notification.core.NotificationExecutors;
import com.sap.banking.common.notification.core.NotificationManager;
import com.sap.banking.common.notification.core.NotificationMessageStore;
import com.sap.banking.common.notification.exceptions.NotifierServiceException;
import com.sap.banking.common.notification.helpers.HazelcastHelper;
import com.sap.banking.common.notification.helpers.NotificationMessageIdGenerator;
import com.sap.banking.common.notification.interfaces.NotificationMessage;
import com.sap.banking.common.notification.reap.InterClusterNotificationMessageReaper;
import com.sap.banking.common.notification.services.interfaces.NotifierService;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class NotifierServiceImpl implements NotifierService {

	/**
	 * Debug flag.
	 */
	private static boolean isDebuggingEnabled = false;

	/**
	 * Static, so these flags hold one lifecycle for the whole class. initialize sets
	 * isInitializing by compare-and-set, and init's finally block clears it, so a failed init can
	 * be retried.
	 */
	private static AtomicBoolean isInitializing = new AtomicBoolean(false);

	private static AtomicBoolean isInitialized = new AtomicBoolean(false);

	/**
	 * Set only inside shutdown(boolean) and cleared in its finally block; notify rejects calls
	 * while it is true.
	 */
	private static AtomicBoolean isTerminating = new AtomicBoolean(false);

	/**
	 * Stays true after a successful shutdown, which makes notify reject every later call. It is
	 * reset to false if the stop sequence throws.
	 */
	private static AtomicBoolean isTerminated = new AtomicBoolean(false);

	private Logger log = LoggerFactory.getLogger(NotifierServiceImpl.class);

	/**
	 * init passes whatever is set here to HazelcastHelper.initialize, so the setter has to run
	 * before initialize for the helper to receive this instance.
	 */
	private HazelcastInstance hzWrapper;

	@Autowired
	private InterClusterNotificationMessageReaper interClusterNotificationMessageReaper;

	@Autowired
	private ClusterService clusterService;

	@Autowired
	private NotificationMessageAdapter notificationMessageAdapter;

	@Autowired
	@Qualifier("systemAdminAdapterRef")
	private SystemAdminAdapter systemAdminAdapter;

	/**
	 *
	 * [Function] Submits a notification message to the notification message store.
	 *
	 * @param notificationMessage
	 */
	@Override
	public <V extends Serializable> void notify(NotificationMessage<V> notificationMessage) throws NotifierServiceException {

		boolean localEnqueueResult = false;
		long notificationMessageId = Long.MIN_VALUE;

		// isInitialized is never cleared by shutdown, so after termination this check still
		// passes. The terminating and terminated checks below are what turn away calls made after
		// shutdown.
		if (!isInitialized.get()) {
			log.error("NotifierService has been called before initialization is complete.");
			throw new NotifierServiceException("NotifierService is being initialized. Please try after some time.");
		}

		if (isTerminating.get()) {
			log.error("NotifierService has been called while service/bundle shutdown is in progress.");
			throw new NotifierServiceException("NotifierService is being terminated.");
		}

		if (isTerminated.get()) {
			log.error("NotifierService has been called after service/bundle is shutdown.");
			throw new NotifierServiceException("NotifierService has been terminated.");
		}

		try {
			/**
			 * Generate a new ID for fresh notification messages (those with a negative ID).
			 *
			 * If the notification message has already been assigned with an ID, we don't need to generate new ID for that.
			 */
			if (notificationMessage.getNotificationMessageId() < 0) {
				// IDs are generated only for negative IDs, so a message that is submitted again
				// keeps its ID, source cluster and source node. The persistence flag is copied
				// from the message type only at this point.
				notificationMessageId = NotificationMessageIdGenerator.newNotificationId();
				notificationMessage.setNotificationMessageId(notificationMessageId);
				notificationMessage.setPersistenceRequired(notificationMessage.getNotificationMessageType().isPersistenceRequired());

				notificationMessage.setSourceCluster(clusterService.getCurrentClusterName());
				notificationMessage.setSourceIPAddress(clusterService.getLocalNodeIdentifier());
			}

			/**
			 * Identify the scope of this notification message.
			 */
			if (notificationMessage.getNotificationScopeTypeId() <= 0) {
				// A scope is derived only when the current value is zero or negative, so a
				// positive scope the caller set is kept as is.
				long notificationScopeTypeId = identifyNotificationScopeTypeId(notificationMessage);
				notificationMessage.setNotificationScopeTypeId(notificationScopeTypeId);
			}

			/**
			 * Submit notification message to Store for the further processing.
			 */
			localEnqueueResult = NotificationMessageStore.submitNotificationMessage(notificationMessage);

		} catch (Exception e) {
			// Any exception from ID generation, scope lookup or submission is logged here with its
			// stack trace, because the exception thrown next carries only a message.
			log.error(e.getMessage(), e);
			throw new NotifierServiceException("Error occurred while sumbmitting notification message to DNF.");
		}

		// The store reports false when it cannot accept the message; the log and the exception
		// treat that case as a full queue.
		if (!localEnqueueResult) {
			log.error("Notification Message Store is full. This is a strong indicator to increase the queue size.");
			throw new NotifierServiceException("Notification Message Store is full. Please adjust the parameters appropriately.");
		}
	}

	/**
	 * Sending to selected clusters is not supported; this method always throws.
	 */
	public <V extends Serializable> void notifyClusters(String[] clusterNames, NotificationMessage<V> notificationMessage) throws NotifierServiceException {
		throw new NotifierServiceException("This operation is currently not supported.");
	}

	public void shutdown() {
		shutdown(false);
	}

	/**
	 * Runs the same sequence as shutdown(), but passes true, which each NotificationManager stop
	 * call receives as its force flag.
	 */
	public void forceShutdownNow() {
		shutdown(true);
	}

	public void initialize() throws NotifierServiceException {
		// The compare-and-set lets only one thread run init. A concurrent caller returns at once
		// without waiting, so it can return before initialization has finished.
		if (!isInitialized.get() && isInitializing.compareAndSet(false, true)) {
			init();
		}
	}

	public HazelcastInstance getHzWrapper() {
		return hzWrapper;
	}

	public void setHzWrapper(HazelcastInstance hzWrapper) {
		this.hzWrapper = hzWrapper;
	}

	public static boolean isDebuggingEnabled() {
		return isDebuggingEnabled;
	}

	private void init() throws NotifierServiceException {

		try {
			log.info("NotifierService is being initialized...");

			// Infrastructure starts before the manager, and processors start before reapers.
			// isInitialized is set only after every step succeeds, so notify keeps rejecting calls
			// until then.
			HazelcastHelper.initialize(getHzWrapper());

			NotificationMessageStore.initialize();

			NotificationExecutors.initialize();

			NotificationManager.initialize(clusterService.isMCEMode(), interClusterNotificationMessageReaper);

			NotificationManager.startAllNotificationMessageProcessors();

			// The monitor starts only when the static debug flag is true; shutdown checks the same
			// flag to decide whether to stop it.
			if (isDebuggingEnabled()) {
				NotificationManager.startNotificationMonitor();
			}

			NotificationManager.startAllNotificationMessageReapers();

			isInitialized.set(true);

			log.info("NotifierService Initialized successfully.");
		} catch (Exception e) {
			// On any failure, isInitialized stays false so notify keeps rejecting calls. The
			// finally block clears isInitializing so that a later initialize can try again.
			isInitialized.set(false);
			log.error(e.getMessage(), e);
			throw new NotifierServiceException("Error occured while initializing NotifierService.");
		} finally {
			isInitializing.set(false);
		}
	}

	/**
	 * This method handles the shutdown sequence of the service.
	 *
	 * @param forceShutdown
	 */
	private void shutdown(boolean forceShutdown) {

		try {

			// A repeated shutdown after termination sets the calling thread's interrupt flag and
			// returns without touching the manager.
			if (isTerminated.get()) {
				log.warn("NotifierService is already terminated.");
				Thread.currentThread().interrupt();
				return;
			}

			// Only the caller that wins the compare-and-set runs the stop sequence; any other
			// caller logs a warning and returns. Processors stop first, then the optional monitor,
			// then the reapers.
			if (isTerminating.compareAndSet(false, true)) {
				NotificationManager.stopAllNotificationMessageProcessors(forceShutdown);

				if (isDebuggingEnabled) {
					NotificationManager.stopNotificationMonitor(forceShutdown);
				}

				NotificationManager.stopAllNotificationMessageReapers(forceShutdown);

				isTerminated.set(true);
			} else {
				log.warn("Service is being terminated.");
			}
		} catch (Exception e) {
			// A failed stop sequence leaves isTerminated false, so a later shutdown call can run
			// the sequence again.
			isTerminated.set(false);
			log.debug(e.getMessage(), e);
			log.error(" com.sap.banking.common.notification.services.NotifierServiceImpl.shutdown(boolean) -->" + e.getMessage());
		} finally {
			isTerminating.set(false);
		}
	}

	/**
	 * [Function] Identify the scope of this notification message.
	 *
	 * @param notificationMessage
	 * @return the notification scope type value
	 */
	private <V extends Serializable> long identifyNotificationScopeTypeId(NotificationMessage<V> notificationMessage) {

		EnumSet<NotificationScopeType> applicableNotificationScopes = null;
		long notificationScopeTypeId = Long.MIN_VALUE;

		/**
		 * Fetch the scopes from the underlying NotificationMessageType.
		 */
		applicableNotificationScopes = notificationMessage.getNotificationMessageType().getNotificationScopeTypes();

		/**
		 * if the Notification Message type is not configured with any scope information (by default), set it to the whole cluster (all nodes).
		 */
		if (applicableNotificationScopes == null || applicableNotificationScopes.size() <= 0) {
			// With no scopes configured, the message targets every node in this cluster and in the
			// other clusters.
			applicableNotificationScopes = EnumSet.of(NotificationScopeType.ALL_NODES_THIS_CLUSTER, NotificationScopeType.ALL_NODES_REST_OF_THE_CLUSTERS);
		}

		/**
		 * If the current runtime is not configured for the multiple cluster environment, make the rest of the cluster type invalid.
		 */
		if (!clusterService.isMCEMode()) {
			applicableNotificationScopes = NotificationScopeType.getValidScopeTypes(applicableNotificationScopes, false);
		}

		/**
		 * Generate the notification scope type value for the message.
		 */
		notificationScopeTypeId = NotificationScopeType.getNotificationScopeTypeValue(applicableNotificationScopes);

		return notificationScopeTypeId;
	}

	/* (non-Javadoc)
	 * @see com.sap.banking.common.notification.services.interfaces.NotifierService#purgeNotificationMessages(int)
	 */
	@Override
	public int purgeNotificationMessages(int ageInDays) throws NotifierServiceException {
		int numRowsAffected = 0;
		try {
			// Zero means "use the configured retention". The system-level settings are looked up
			// with a new DRKey whose data type is "Notifications" and whose data class is a single
			// space. If a setting with 30 retention days is found, rows older than 30 days are
			// purged. If none is found, zero is passed on unchanged.
			if (ageInDays == 0) {
				HashMap systemLevelDRSettings = null;
				systemLevelDRSettings = systemAdminAdapter.getDataRetentionSettings(0, 0, null);

				DRKey tempKey = null;
				DRSetting tempSetting = null;
				String dataClass = " ";
				String dataType = "Notifications";
				tempKey = new DRKey();
				tempKey.setDataType(dataType);
				tempKey.setDataClass(dataClass);
				tempSetting = (DRSetting) systemLevelDRSettings.get(tempKey);
				if (tempSetting != null) {
					ageInDays = tempSetting.getRetentionDays();
				}
			}
			numRowsAffected = notificationMessageAdapter.purgeNotificationMessages(ageInDays);

			return numRowsAffected;
		} catch (Exception ex) {
			// Any failure, including the settings lookup, is wrapped with its cause attached.
			throw new NotifierServiceException(ex);
		}
	}

	/* (non-Javadoc)
	 * @see com.sap.banking.common.notification.services.interfaces.NotifierService#deleteNotificationMessages(int)
	 */
	@Override
	public int deleteNotificationMessages(int ageInHours) throws NotifierServiceException {
		int numRowsAffected = 0;
		try {
			// Unlike purge, the age is passed through unchanged, with no special meaning for zero.
			numRowsAffected = notificationMessageAdapter.deleteNotificationMessages(ageInHours);
			return numRowsAffected;
		} catch (Exception ex) {
			throw new NotifierServiceException(ex);
		}
	}
}
