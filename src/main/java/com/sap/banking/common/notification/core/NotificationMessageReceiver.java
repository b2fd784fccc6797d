package com.sap.banking.common.notification.core;

import com.sap.banking.common.notification.interfaces.NotificationMessage;
import com.sap.banking.common.notification.interfaces.NotificationMessageListener;
import com.sap.banking.common.notification.interfaces.NotificationScopeProcessor;
import com.sap.banking.common.notification.scopeprocessors.NotificationScopeProcessorFactory;

import java.io.Serializable;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This processing unit is a callable task for processing of a received notification message.
 * It has the responsibility of triggering the appropriate callback method on the listener
 * registered for the message's module type.
 *
 */
public class NotificationMessageReceiver implements Callable<Boolean> {

	private NotificationMessage<? extends Serializable> notificationMessage;

	private Logger log = LoggerFactory.getLogger(NotificationMessageReceiver.class);

	public NotificationMessageReceiver(NotificationMessage<? extends Serializable> notificationMessage) {
		this.notificationMessage = notificationMessage;
	}

	/**
	 * Based on the command type of the notification message, this dispatches
	 * the message to the correct application listener, if the scope processor
	 * requires processing in this node.
	 */
	@Override
	public Boolean call() throws Exception {

		NotificationMessageListener notificationMessageListener = null;
		NotificationScopeProcessor notificationScopeProcessor = null;

		try {

			log.debug("Notification Message received. NM UUId is " + notificationMessage.getUUId());

			/**
			 * Get the scope processor for the message's scope type
			 */
			notificationScopeProcessor = NotificationScopeProcessorFactory.getNotificationScopeProcessor(notificationMessage.getNotificationScopeTypeId());

			// An unknown scope type drops the message with false instead of an exception.
			if (notificationScopeProcessor == null) {
				log.error("Unable to determine the scope processor for notification message. NM UUId is " + notificationMessage.getUUId());
				return false;
			}

			// When this node is not a target, the message is skipped and call still returns true.
			if (notificationScopeProcessor.isProcessingRequired(notificationMessage)) {

				// Receive and process the incoming Notification Message
				notificationMessageListener = NotificationManager.getRegisteredListener(notificationMessage.getNotificationModuleType());

				// Another interrupted flag check after fetching the notificationMessageListener. Just to be sure about the shutdown invocation
				if (Thread.interrupted()) {
					// Thread.interrupted() has cleared the flag, so this exception now carries the
					// shutdown signal to the caller.
					throw new InterruptedException("NotificationMessageReceiver has been interrupted. Message reception failed.. NM UUId is " + notificationMessage.getUUId());
				}

				InvokeCommand(notificationMessageListener);

				log.debug(" NMListener invoked successfully. NM UUId is " + notificationMessage.getUUId());

			} else {
				log.debug("Not required to process the notification message [ " + notificationMessage.getUUId() + " ] in this node.");
			}

		} catch (InterruptedException ie) {
			// Both handlers log and rethrow, so a failure after the scope lookup surfaces as an
			// exception, never as false.
			log.error("Exception occured while receiving Notification Message. NM UUId is " + notificationMessage.getUUId());
			log.error(ie.getMessage(), ie);
			throw ie;
		} catch (Exception e) {
			log.error("Exception occured while receiving Notification Message. NM UUId is " + notificationMessage.getUUId());
			log.error(e.getMessage(), e);
			throw e;
		}

		return true ;

	}

	@Override
	public String toString() {
		return "Worker Thread - " + notificationMessage.toString();
	}

	/**
	 * Based on the command type, invokes the corresponding interface methods.
	 */
	private void InvokeCommand(NotificationMessageListener notificationMessageListener) throws Exception {
		// Each command type maps to exactly one listener callback. A new command type needs a case
		// here or it fails in default.
		switch (notificationMessage.getNotificationCommandType()) {
			case INVALIDATE_CACHE:
				notificationMessageListener.OnInvalidate(notificationMessage);
				break;
			case LOAD_CACHE:
				notificationMessageListener.OnLoad(notificationMessage);
				break;
			case PREFETCH_CACHE:
				notificationMessageListener.OnPrefetch(notificationMessage);
				break;
			case REFRESH_CACHE:
				notificationMessageListener.OnRefresh(notificationMessage);
				break;
			case EXECUTE:
				notificationMessageListener.OnExecute(notificationMessage);
				break;
			default:
				throw new Exception(
				        "New command type "
				                + notificationMessage.getNotificationCommandType()
				                + "is not yet supported.");
		}
	}
}
