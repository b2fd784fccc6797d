/*
 * Decides whether an inbound notification message whose scope covers every node in the cluster
 * should be handled on this node: it should only when a listener is registered for the message's
 * module type. The class holds no state besides its logger, and any failure during the lookup is
 * logged together with the message and passed on to the caller.
 */
package com.sap.banking.common.notification.scopeprocessors.inbound;

import com.sap.banking.common.notification.core.NotificationManager;
import com.sap.banking.common.notification.interfaces.NotificationMessage;
import com.sap.banking.common.notification.interfaces.NotificationMessageListener;
import com.sap.banking.common.notification.interfaces.NotificationScopeProcessor;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * class for processing {@link NotificationMessage}s that are sent to all nodes
 * in the current <code>cluster</code>
 */
public class AllNodesNotificationScopeProcessor implements
		NotificationScopeProcessor {

	/**
	 * logger
	 */
	private Logger log = LoggerFactory
			.getLogger(AllNodesNotificationScopeProcessor.class);

	/**
	 * default constructor
	 */
	public AllNodesNotificationScopeProcessor() {
	}

	/**
	 * @see com.sap.banking.common.notification.interfaces.NotificationScopeProcessor#isProcessingRequired(NotificationMessage
	 *      notificationMessage)
	 */
	@Override
	public <V extends Serializable> boolean isProcessingRequired(NotificationMessage<V> notificationMessage)
			throws Exception {
		NotificationMessageListener notificationMessageListener = null;
		boolean isProcessingRequired = false;
		try {
			log.debug("Notification Message being processed : "
					+ notificationMessage.getUUId());
			// check if any listener registered to process this module type
			notificationMessageListener = NotificationManager
					.getRegisteredListener(notificationMessage.getNotificationModuleType());
			// A null lookup means no listener is registered for this module type, so the result is
			// false and the message is only logged as unhandled, not rejected with an error.
			isProcessingRequired = (notificationMessageListener != null);
			if (!isProcessingRequired) {
				log.info("Cannot find any registered listener to process notification message : "
						+ notificationMessage.getUUId());
			}
		} catch (Exception e) {
			log.error("Exception occured while identifying processing scope of NM : "
					+ notificationMessage.toString());
			log.error(e.getMessage(), e);
			// The caught exception is rethrown unchanged, so the caller sees the same failure that
			// was logged here.
			throw e;
		}
		return isProcessingRequired;
	}
}
