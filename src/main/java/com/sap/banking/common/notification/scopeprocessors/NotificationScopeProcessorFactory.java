package com.sap.banking.common.notification.scopeprocessors;

import com.sap.banking.common.notification.constants.NotificationScopeType;
import com.sap.banking.common.notification.interfaces.NotificationScopeProcessor;
import com.sap.banking.common.util.OSGIUtil;

import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory Class for the notification scope processor <br/>
 * provides instance of the notification scope processor for processing the NMs
 * coming from other nodes
 */
public class NotificationScopeProcessorFactory {

	/**
	 * static logger
	 */
	private static Logger log = LoggerFactory.getLogger(NotificationScopeProcessorFactory.class);
	/**
	 * Bean ids looked up through OSGIUtil.getBean. Each must match the id the processor is
	 * registered under, or the lookup in the two-argument method fails and the exception is
	 * rethrown.
	 */
	private static String SINGLENODENOTIFICATIONSCOPEPROCESSOR_BEAN_ID = "singleNodeNotificationScopeProcessor";
	private static String ALLNODESNOTIFICATIONSCOPEPROCESSOR_BEAN_ID = "allNodesNotificationScopeProcessor";
	private static String RESTOFTHENODESNODENOTIFICATIONSCOPEPROCESSOR_BEAN_ID = "restOfThelNodesNotificationScopeProcessor";

	/**
	 * returns the notification scope processor which can process all the
	 * <code>NotificationMessage</code> with the requested scope types
	 * 
	 * @param notificationScopeTypeId
	 *            mask of <code>NotificationScopeType</code>s
	 * @return applicable notification scope processor.
	 * <code>Null</code> if none of the scope processor could process all the
	 *         scope types in <code>notificationScopeTypeId</code>
	 * @throws Exception
	 *             throws if there are any errors at the time of getting the
	 *             instance of the applicable <code>NotificationScopeProcessor</code>
	 */
	public static NotificationScopeProcessor getNotificationScopeProcessor(
			long notificationScopeTypeId) throws Exception {
		EnumSet<NotificationScopeType> notificationScopes = null;
		NotificationScopeProcessor notificationScopeProcessor = null;
		// check whether the scope type mask is a valid one
		notificationScopes = NotificationScopeType.getValidScopeTypes(notificationScopeTypeId, false);
		// A null or empty set of valid scope types skips the loop, so the method returns null.
		if (notificationScopes != null && notificationScopes.size() > 0) {
			// EnumSet iterates in the declaration order of NotificationScopeType. When the mask
			// holds several types, the processor for the earliest declared type that yields one is
			// returned, and the rest are ignored.
			for (NotificationScopeType notificationScopeType : notificationScopes) {
				notificationScopeProcessor = NotificationScopeProcessorFactory
						.getNotificationScopeProcessor(notificationScopeType);
				if (notificationScopeProcessor != null) {
					break;
				}
			}
		}
		return notificationScopeProcessor;
	}

	/**
	 * returns the {@link NotificationScopeProcessor} which can process all the
	 * {@link NotificationMessage} with the requested {@link NotificationScopeType}
	 * 
	 * @param notificationScopeType
	 * @return applicable {@link NotificationScopeProcessor} <code>Null</code>
	 *         if none of the {@link NotificationScopeProcessor} could proces the
	 *         requested scope type
	 * @throws Exception
	 */
	public static NotificationScopeProcessor getNotificationScopeProcessor(
			NotificationScopeType notificationScopeType) throws Exception {
		NotificationScopeProcessor notificationScopeProcessor = null;
		// A null scope type throws a NullPointerException here, before the try block, so it is
		// neither logged nor wrapped.
		log.debug("Notification scope being processed : " + notificationScopeType.toString());
		try {
			switch (notificationScopeType) {
			case SINGLE_NODE_THIS_CLUSTER:
				notificationScopeProcessor = (NotificationScopeProcessor) OSGIUtil
						.getBean(SINGLENODENOTIFICATIONSCOPEPROCESSOR_BEAN_ID);
				break;
			case REST_OF_THE_NODES_THIS_CLUSTER:
				notificationScopeProcessor = (NotificationScopeProcessor) OSGIUtil
						.getBean(RESTOFTHENODESNODENOTIFICATIONSCOPEPROCESSOR_BEAN_ID);
				break;
			case ALL_NODES_THIS_CLUSTER:
				notificationScopeProcessor = (NotificationScopeProcessor) OSGIUtil
						.getBean(ALLNODESNOTIFICATIONSCOPEPROCESSOR_BEAN_ID);
				break;
			// Any scope type not named above falls back to the all-nodes processor.
			default:
				notificationScopeProcessor = (NotificationScopeProcessor) OSGIUtil
						.getBean(ALLNODESNOTIFICATIONSCOPEPROCESSOR_BEAN_ID);
				break;
			}
		} catch (Exception e) {
			log.error("Exception occured while identifying processor for scope "
					+ notificationScopeType.toString());
			log.error(e.getMessage(), e);
			// The exception is logged and rethrown unchanged, so callers see the original
			// exception type.
			throw e;
		}
		return notificationScopeProcessor;
	}
}
