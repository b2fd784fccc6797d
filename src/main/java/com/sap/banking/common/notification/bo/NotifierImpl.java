/*
 * Turns a notification message bean into one or more cache notification messages and hands each to
 * the injected NotifierService, and passes purge and delete requests to that same service. notify
 * resolves the bean's module types and then does one of two things. It either targets the single
 * cache named by the processing group, or, for multi-module or unnamed messages, fans out to every
 * cache name listed for each module in a properties mapping file read through CommonFileConfig.
 * That mapping is loaded lazily on the first notify call and shared by all later callers, so
 * commonFileConfig must be set before then. The purge and delete methods only check the age
 * argument and return the service's row count.
 */
package com.sap.banking.common.notification.bo;

import com.sap.banking.common.bo.BaseImpl;
import com.sap.banking.common.notification.beans.GenericNotificationMessage;
import com.sap.banking.common.notification.beans.NotificationMessageBean;
import com.sap.banking.common.notification.bo.interfaces.Notifier;
import com.sap.banking.common.notification.constants.NotificationCommandType;
import com.sap.banking.common.notification.constants.NotificationMessageType;
import com.sap.banking.common.notification.constants.NotificationModuleType;
import com.sap.banking.common.notification.exceptions.NotifierServiceException;
import com.sap.banking.common.notification.interfaces.NotificationMessage;
import com.sap.banking.common.notification.services.interfaces.NotifierService;
import com.sap.banking.commonutilconfig.bo.interfaces.CommonFileConfig;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class NotifierImpl extends BaseImpl implements Notifier {

	@Autowired
	protected NotifierService notifierService;

	private CommonFileConfig commonFileConfig;

	private Logger log = LoggerFactory.getLogger(NotifierImpl.class);

	/**
	 * Relative path handed to commonFileConfig; it is also quoted in log messages so operators
	 * know which file holds the module mapping.
	 */
	private String moduleToCacheNameMappingFileRelativePath = "common/module-cachenames-mapping.properties";

	// Used to map module type to cache names going to be used by the module
	private volatile ConcurrentHashMap<NotificationModuleType, ArrayList<String>> moduleTypeToCacheNamesMap = null;

	public CommonFileConfig getCommonFileConfig() {
		return commonFileConfig;
	}

	public void setCommonFileConfig(CommonFileConfig commonFileConfig) {
		this.commonFileConfig = commonFileConfig;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sap.banking.common.notification.bo.interfaces.Notifier#notify(com
	 * .sap.banking.common.notification.beans.NotificationMessageBean)
	 */
	public void notify(NotificationMessageBean notificationMessageBean) throws NotifierServiceException {
		// Any failure below, including one from notifierService, is logged and rethrown as
		// NotifierServiceException. The loop stops at that point, and messages already passed to
		// the service before the failure are not withdrawn by this method.
		try {
			String cacheObjectName = null;
			ArrayList<String> cacheObjectNames = null;
			Boolean ignoreCacheObjectNameParameter = false;

			NotificationMessageType messageType = notificationMessageBean.getNotificationMessageType();
			NotificationCommandType commandType = notificationMessageBean.getNotificationCommandType();
			// the processing group name is used as the cache object name
			cacheObjectName = notificationMessageBean.getProcessingGroupName();
			EnumSet<NotificationModuleType> moduleTypes = NotificationModuleType
					.getModuleTypes(notificationMessageBean.getNotificationModuleTypeId());

			// Broadcast mode is chosen when the bean spans more than one module type or has a null
			// or blank group name. Example: a single module type with group "g1" sends one message
			// for cache "g1"; two module types send one message per mapped cache name of each
			// module, even when a group name is set.
			if ((moduleTypes != null && (moduleTypes.size() > 1)) || (cacheObjectName == null)
					|| (cacheObjectName.trim().length() <= 0)) {
				ignoreCacheObjectNameParameter = true;
			}
			
			// Unsynchronized fast check; the synchronized initializer checks again, and the
			// volatile field makes the fully built map visible to this thread before the loop
			// reads it.
			if (moduleTypeToCacheNamesMap == null) {
				initializeModuleTypeToCacheNameMapping();
			}
			for (NotificationModuleType currentModuleType : moduleTypes) {
				// Get each of the cache objects registered for the module
				NotificationMessage notificationMessage = null;
				if (ignoreCacheObjectNameParameter) {
					// A module with no entry, or whose entry yielded an empty list, produces no
					// messages, only the warning below.
					cacheObjectNames = moduleTypeToCacheNamesMap.get(currentModuleType);
					if ((cacheObjectNames != null) && (cacheObjectNames.size() > 0)) {
						for (String currentCacheObjectName : cacheObjectNames) {
							notificationMessage = getCacheNotificationMessage(
									notificationMessageBean, currentCacheObjectName, messageType,
									commandType, currentModuleType);
							notifierService.notify(notificationMessage);
						}
					} else {
						log.warn("No cache names mapping found for module : "
								+ currentModuleType
								+ ". Notification Message(s) will not be sent to this module. Please provide mapping in "
								+ moduleToCacheNameMappingFileRelativePath
								+ " in case of broadcast msg or set 'cacheObjectName' parameter in notification message.");
					}
				} else {
					// Targeted mode sends exactly one message per module type, all naming the same
					// cache.
					notificationMessage = getCacheNotificationMessage(notificationMessageBean,
							cacheObjectName, messageType, commandType, currentModuleType);
					notifierService.notify(notificationMessage);
				}
			}

		} catch(Exception e){
			log.error(e.getMessage(), e);
			// The original exception is only logged here; callers receive a new exception carrying
			// a fixed message and no cause.
			throw new NotifierServiceException("Error occurred while sumbmitting notification message to DNF.");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sap.banking.common.notification.bo.interfaces.Notifier#purgeNotificationMessages
	 * (int)
	 */
	public int purgeNotificationMessages(int ageInDays) throws NotifierServiceException {

		int numRowsAffected = 0;

		// Only negative ages are rejected with an exception; zero is passed on to the service.
		if (ageInDays < 0) {
			throw new NotifierServiceException(
					"Age in days specified for purging notification messages should be greater than zero");
		}

		try {
			numRowsAffected = notifierService.purgeNotificationMessages(ageInDays);
		} catch (NotifierServiceException nse) {
			log.error("Error occured while calling notifierService.purgeNotificationMessages(): ",
					nse);
			throw nse; // rethrow the exception
		}
		return numRowsAffected;
	}

	/**
	 * Once moduleTypeToCacheNamesMap is non-null, later callers return at the check below, so the
	 * file is read at most once per published map.
	 */
	private synchronized void initializeModuleTypeToCacheNameMapping() {

		// check if mapping is already initialized
		Properties moduleToCacheNamesMapping = null;

		if (moduleTypeToCacheNamesMap != null) {
			return;
		}

		ConcurrentHashMap<NotificationModuleType, ArrayList<String>> moduleTypeToCacheNames = new ConcurrentHashMap<NotificationModuleType, ArrayList<String>>();
		try {
			// If reading fails, an empty Properties is used, so an empty map is published. Every
			// later broadcast then only logs the warning, and the file is not read again.
			moduleToCacheNamesMapping = commonFileConfig.getFileContentsAsProperties(moduleToCacheNameMappingFileRelativePath);
		} catch (Exception e) {
			moduleToCacheNamesMapping = new Properties();
			log.error("Error occurred while reading contents from "
					+ moduleToCacheNameMappingFileRelativePath + e.getMessage(), e);
		}

		for (Object key : moduleToCacheNamesMapping.keySet()) {
			NotificationModuleType currentModuleType = null;
			String value = null;
			ArrayList<String> cacheNames = null;
			try {
				// Keys must match a NotificationModuleType constant name exactly; any other key is
				// logged and skipped.
				currentModuleType = NotificationModuleType.valueOf((String) key);
			} catch (Exception ex) {
				log.error("Invalid Key found in " + moduleToCacheNameMappingFileRelativePath);
				continue;
			}

			value = moduleToCacheNamesMapping.getProperty((String) key);
			if ((value == null) || (value.trim().length() <= 0)) {
				log.error("Invalid value found in " + moduleToCacheNameMappingFileRelativePath
						+ "against key : " + key);
				continue;
			}

			cacheNames = new ArrayList<String>();
			// Values are comma-separated; each part is trimmed and blank parts are dropped, so "
			// cacheA , ,cacheB" becomes [cacheA, cacheB], and ",," becomes an empty list.
			for (String currentValue : value.split(",")) {
				if (currentValue != null && currentValue.trim().length() > 0)
					cacheNames.add(currentValue.trim());
			}
			moduleTypeToCacheNames.put(currentModuleType, cacheNames);
		}
		// publish the mapping only once it is fully populated
		moduleTypeToCacheNamesMap = moduleTypeToCacheNames;
	}

	private NotificationMessage getCacheNotificationMessage(
			NotificationMessageBean notificationMessageBean, String cacheObjectName,
			NotificationMessageType messageType, NotificationCommandType commandType,
			NotificationModuleType moduleType) {

		NotificationMessage notificationMessage = null;

		// A non-empty key-properties map becomes the message content; otherwise the whole bean is
		// passed to the message constructor.
		if ((notificationMessageBean.getNotificationKeyProperties() != null
				&& notificationMessageBean.getNotificationKeyProperties().size() > 0)) {
			notificationMessage = new GenericNotificationMessage(
					(HashMap) notificationMessageBean.getNotificationKeyProperties(),
					cacheObjectName, messageType, commandType, moduleType);
		} else
			notificationMessage = new GenericNotificationMessage(notificationMessageBean,
					cacheObjectName, messageType, commandType, moduleType);
		return notificationMessage;
	}

	@Override
	public int deleteNotificationMessages(int ageInHours) throws NotifierServiceException {
		int numRowsAffected = 0;

		// Unlike purgeNotificationMessages, a negative age here is logged and answered with 0
		// without calling the service.
		if (ageInHours < 0) {
			log.info("Age in hours specified for purging notification messages should be greater than zero");
			return numRowsAffected; // rowsaffected will be 0 for invalid case
		}

		try {
			numRowsAffected = notifierService.deleteNotificationMessages(ageInHours);
		} catch (NotifierServiceException nse) {
			log.error("Error occured while calling notifierService.deleteNotificationMessages(): ", nse);
			throw nse; // rethrow the exception
		}
		return numRowsAffected;

	}

}
