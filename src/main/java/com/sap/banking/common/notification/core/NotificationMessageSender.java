/*
 * Runs the outbound steps for one notification message as a Callable: dispatch to the local
 * cluster, then in MCE mode to other clusters, then persistence through the external store
 * adapter. Each dispatcher comes from NotificationMessageDispatcherFactory, keyed by the message's
 * scope type and the dispatch mode, and a null dispatcher means that step does not apply to the
 * scope. Any failure is logged and rethrown, so true is returned only when every step that applies
 * has finished.
 */
package com.sap.banking.common.notification.core;

import com.sap.banking.common.notification.dispatch.NotificationMessageDispatcherFactory;
import com.sap.banking.common.notification.dispatch.NotificationMessageDispatcherFactory.DispatchMode;
import com.sap.banking.common.notification.interfaces.NotificationMessage;
import com.sap.banking.common.notification.interfaces.NotificationMessageDispatcher;
import com.sap.banking.common.notification.interfaces.NotificationMessageExtStoreAdapter;
import com.sap.banking.common.util.OSGIUtil;

import java.io.Serializable;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This processing unit is a callable task for dispatching of a notification message. It
 * triggers the appropriate intra-cluster and (in MCE mode) inter-cluster dispatchers for
 * dispatching the message, and persists it through the external store adapter if required.
 *
 */
public class NotificationMessageSender implements Callable<Boolean> {

	/**
	 * OSGi bean id looked up in call() for the store adapter, each time a message needs
	 * persisting.
	 */
	private static String NM_EXTERNAL_STORE_ADAPTER_BEAN_ID = "notificationMessageExtStoreAdapter";

	private NotificationMessage<? extends Serializable> notificationMessage;

	private Logger log = LoggerFactory.getLogger(NotificationMessageSender.class);

	public NotificationMessageSender(NotificationMessage<? extends Serializable> notificationMessage) {
		this.notificationMessage = notificationMessage;
	}

	/**
	 * The steps run in a fixed order, so a failure in intra-cluster dispatch leaves inter-cluster
	 * dispatch and persistence undone for this message.
	 */
	@SuppressWarnings("unchecked")
    @Override
	public Boolean call() throws Exception {

		NotificationMessageDispatcher intraClusterNotificationMessageDispatcher = null;
		NotificationMessageDispatcher interClusterNotificationMessageDispatcher = null;
		NotificationMessageExtStoreAdapter notificationMessageExtStoreAdapter = null;

		try {

			/**
			 *
			 * Send the notification message to the current app instance cluster
			 */
			intraClusterNotificationMessageDispatcher = NotificationMessageDispatcherFactory.getNotificationMessageDispatcher(
					                                                                                                             notificationMessage.getNotificationScopeTypeId(),
					                                                                                                             DispatchMode.INTRA_CLUSTER
					                                                                                                        );

			// Another interrupted flag check after fetching the intraClusterNotificationMessageDispatcher.
			if (Thread.interrupted()) {
				// Thread.interrupted() clears the flag while reading it, so an interrupt raised
				// during the dispatcher lookup becomes this exception instead of staying set for
				// later code.
				throw new InterruptedException("NotificationMessageSender has been interrupted. Message dispatch failed.");
			}

			if (intraClusterNotificationMessageDispatcher == null) {
				log.info("The notification message doesn't have current cluster scope and hence will not be dispatched using any intra-cluster dispatcher " + notificationMessage.toString());
			} else {
				log.debug("Notification Message is ready to be sent to the current cluster: " + notificationMessage.toString());
				intraClusterNotificationMessageDispatcher.sendMessage(notificationMessage);
			}

			// Inter-cluster dispatch happens only when NotificationManager was initialized in MCE
			// mode; otherwise this whole block is skipped.
			if (NotificationManager.isMCEMode()) {

				/**
				 *
				 * Send the notification message other app instance cluster(s)/domain
				 */
				interClusterNotificationMessageDispatcher = NotificationMessageDispatcherFactory.getNotificationMessageDispatcher(
						                                                                                                              notificationMessage.getNotificationScopeTypeId(),
						                                                                                                              DispatchMode.INTER_CLUSTER
						                                                                                                        );

				// Another interrupted flag check after fetching the interClusterNotificationMessageDispatcher.
				if (Thread.interrupted()) {
					throw new InterruptedException("NotificationMessageSender has been interrupted. MCE Message dispatch failed.");
				}

				if (interClusterNotificationMessageDispatcher == null) {
					log.info("The notification message doesn't have multi-cluster scope and hence will not be dispatched using inter-cluster dispatcher " + notificationMessage.toString());
				} else {
					log.info("Notification Message is ready to be sent to other clusters: " + notificationMessage.toString());
					interClusterNotificationMessageDispatcher.sendMessage(notificationMessage);
				}
			}

			// Persistence needs both the message's own flag and its message type's flag; a message
			// that asks for persistence but whose type does not require it is never stored.
			if (notificationMessage.isPersistenceRequired() && notificationMessage.getNotificationMessageType().isPersistenceRequired()) {

				/**
				 *  Fetch the store adapter and persist it
				 */
				notificationMessageExtStoreAdapter =  (NotificationMessageExtStoreAdapter) OSGIUtil.getBean(NM_EXTERNAL_STORE_ADAPTER_BEAN_ID);

				// A missing adapter bean only logs and skips persistence; the call still returns
				// true.
				if (notificationMessageExtStoreAdapter == null) {
					log.info("The notification message doesn't have external store adpater configured and hence will not be persisted using using Notification Message External StoreAdapter " + notificationMessage.getUUId());
				} else {
					notificationMessageExtStoreAdapter.persistMessage(notificationMessage);
				}
			}

		} catch (InterruptedException ie) {
			// Interrupts are logged and rethrown unchanged, which keeps them distinct from other
			// failures for the code running this task.
			log.error("Exception occured while sending Notification Message");
			log.error(ie.getMessage(), ie);
			throw ie;
		} catch (Exception e) {
			log.error("Exception occured while sending Notification Message");
			log.error(e.getMessage(), e);
			throw e;
		}

		return true ;

	}

	@Override
	public String toString() {
		return "Worker Thread - " + notificationMessage.toString();
	}

}
