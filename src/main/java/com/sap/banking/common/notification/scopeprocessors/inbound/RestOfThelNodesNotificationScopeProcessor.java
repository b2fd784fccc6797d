package com.sap.banking.common.notification.scopeprocessors.inbound;

import com.sap.banking.common.cluster.interfaces.ClusterService;
import com.sap.banking.common.notification.core.NotificationManager;
import com.sap.banking.common.notification.interfaces.NotificationMessage;
import com.sap.banking.common.notification.interfaces.NotificationMessageListener;
import com.sap.banking.common.notification.interfaces.NotificationScopeProcessor;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * class for processing {@link NotificationMessage}s that are sent to all nodes in
 * the current <code>cluster</code> except the <code>localnode</code>
 */
public class RestOfThelNodesNotificationScopeProcessor implements
		NotificationScopeProcessor {

	/**
	 * logger
	 */
	private Logger log = LoggerFactory
			.getLogger(RestOfThelNodesNotificationScopeProcessor.class);

	/**
	 * clusterService - to get the identifier of the local node
	 */
	@Autowired
	private ClusterService clusterService;
	/**
	 * default constructor
	 */
	public RestOfThelNodesNotificationScopeProcessor() {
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
		// The listener check comes first. The source address is compared only when a listener
		// exists, so a missing listener gives false without touching clusterService.
		try {
			log.debug("Notification Message being processed : "
					+ notificationMessage.getUUId());
			// check if any listener registered to process this module type
			notificationMessageListener = NotificationManager
					.getRegisteredListener(notificationMessage.getNotificationModuleType());
			// With a listener present, the result becomes false only when the local node
			// identifier equals the message's source IP address, ignoring case. For example,
			// "Node1" and "node1" match. A null source address never matches, so such a message is
			// processed.
			isProcessingRequired = (notificationMessageListener != null);
			if (!isProcessingRequired) {
				log.info("Cannot find any registered listener to process notification message : "
						+ notificationMessage.getUUId());
			} else {
				// check if the source ip address is the local node
				isProcessingRequired = !(clusterService
						.getLocalNodeIdentifier().equalsIgnoreCase(notificationMessage
								.getSourceIPAddress()));
			}
		} catch (Exception e) {
			log.error("Exception occured while identifying processing scope of NM : "
					+ notificationMessage.toString());
			log.error(e.getMessage(), e);
			// Exceptions are rethrown after logging, including one raised while reading the local
			// node identifier.
			throw e;
		}
		return isProcessingRequired;
	}
}
