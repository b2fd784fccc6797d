/*
 * Ensures that an inbound single-node notification message is claimed by only one caller. After
 * confirming a listener is registered for the module type, it reads a shared cache flag keyed by
 * the message UUID and claims the message by writing TRUE there. The read is repeated under a
 * write lock on that key, which the finally block releases. Cache errors yield false; other errors
 * are logged and rethrown.
 */
package com.sap.banking.common.notification.scopeprocessors.inbound;

import com.sap.banking.common.cache.exceptions.CacheServiceException;
import com.sap.banking.common.cache.interfaces.ICacheService;
import com.sap.banking.common.constants.CacheConstants;
import com.sap.banking.common.notification.core.NotificationManager;
import com.sap.banking.common.notification.interfaces.NotificationMessage;
import com.sap.banking.common.notification.interfaces.NotificationMessageListener;
import com.sap.banking.common.notification.interfaces.NotificationScopeProcessor;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * class for processing {@link NotificationMessage}s that are sent to only to
 * the current node in the <code>cluster</code>
 */
public class SingleNodeNotificationScopeProcessor implements
		NotificationScopeProcessor {

	/**
	 * logger
	 */
	private Logger log = LoggerFactory
			.getLogger(SingleNodeNotificationScopeProcessor.class);

	@Autowired
	private ICacheService cacheService;

	/**
	 * default constructor
	 */
	public SingleNodeNotificationScopeProcessor() {
		super();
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
		boolean isCacheLocallyLocked = false;
		Boolean nmProcessingStatus = false;
		String nmUUId = null;
		String thisMethod = "isProcessingRequired";
		try {
			log.debug("Notification Message being processed : "
					+ notificationMessage.getUUId());
			// check if any listener registered to process this module type
			notificationMessageListener = NotificationManager
					.getRegisteredListener(notificationMessage
							.getNotificationModuleType());
			isProcessingRequired = (notificationMessageListener != null);
			if (!isProcessingRequired) {
				log.info("Cannot find any registered listener to process notification message : "
						+ notificationMessage.getUUId());
			} else {
				// get the UUId
				nmUUId = notificationMessage.getUUId();
				// Without a UUID there is no cache key to claim under, so the message is declined.
				if (nmUUId == null || nmUUId.length() <= 0) {
					log.warn("UUID for the notificationMessage is not set. Cannot identify processing scope."
							+ notificationMessage.toString());
					isProcessingRequired = false;
				} else {
					nmProcessingStatus = (Boolean) cacheService
							.get(CacheConstants.DNF_NOTIFICATION_MESSAGE_STATUS, nmUUId);
					// This fast path takes no lock: a flag that is already TRUE means another
					// caller has claimed this UUID.
					if (nmProcessingStatus != null && nmProcessingStatus) {
						isProcessingRequired = false;
					} else {
						cacheService.getWriteLock(CacheConstants.DNF_NOTIFICATION_MESSAGE_STATUS, nmUUId);
						// Set right after the lock is taken, so the finally block releases only a
						// lock this call holds; if getWriteLock throws, the flag stays false.
						isCacheLocallyLocked = true;
						nmProcessingStatus = (Boolean) cacheService
								.get(CacheConstants.DNF_NOTIFICATION_MESSAGE_STATUS, nmUUId);
						// The flag is read again under the lock. Two callers may both read null at
						// the first check; the one that locks first writes TRUE, and the other
						// then reads TRUE here and returns false.
						if (nmProcessingStatus != null && nmProcessingStatus) {
							isProcessingRequired = false;
						} else {
							isProcessingRequired = true;
							cacheService
							.put(CacheConstants.DNF_NOTIFICATION_MESSAGE_STATUS, nmUUId,Boolean.TRUE);
						}
					}
				}
			}
		} catch (CacheServiceException cse) {
			log.error(cse.getMessage(), cse);
			log.error("Error while calling cache service", cse);
			// A cache failure is not rethrown; the message is declined, so the caller gets false
			// instead of an exception.
			isProcessingRequired = false;
		} catch (Exception e) {
			log.error("Exception occured while identifying processing scope of NM : "	+ notificationMessage.toString());
			log.error(e.getMessage(), e);
			throw e;
		} finally {
			try {
				// A failure while releasing the lock is logged only and does not change the
				// returned result.
				if (isCacheLocallyLocked && cacheService.isKeyLocked(CacheConstants.DNF_NOTIFICATION_MESSAGE_STATUS, nmUUId))
					cacheService.releaseLock(CacheConstants.DNF_NOTIFICATION_MESSAGE_STATUS, nmUUId);
			} catch (CacheServiceException e) {
				log.error(thisMethod, e);
			}
		}
		return isProcessingRequired;
	}

}
