/*
 * Clears or reloads entitlement caches in response to notification messages, one callback per
 * message kind. A load message reloads per-account restrictions through the admin service, but
 * only when it is a cache-synchronization message carrying a CacheNotification for that cache. A
 * refresh clears the whole local entitlement cache, and an invalidate clears cumulative and raw
 * cache entries for one group member or for a whole group. Prefetch, execute and every other load
 * message throw OperationNotSupportedException. Both Spring-injected collaborators are shared by
 * all callbacks.
 */
package com.sap.banking.common.notification.entitlement;

import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementCachedAdapter;
import com.galtezo.services.entitlements.interfaces.EntitlementsAdminService;
import com.sap.banking.common.cache.beans.CacheNotification;
import com.sap.banking.common.constants.CacheConstants;
import com.sap.banking.common.notification.constants.NotificationMessageType;
import com.sap.banking.common.notification.constants.NotificationModuleType;
import com.sap.banking.common.notification.interfaces.NotificationMessage;
import com.sap.banking.common.notification.interfaces.NotificationMessageListener;

import java.io.Serializable;

import javax.naming.OperationNotSupportedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Responsible for all notifications related to entitlement module.
 */
public class EntitlementNotificationListener implements NotificationMessageListener {
	
	/**
	 * The logger is named by a plain string, not by the class.
	 */
	private Logger log = LoggerFactory.getLogger("EntitlementNotificationListener");
	
	/**
	 * Entitlement cached adapter.
	 */
	@Autowired
	private EntitlementCachedAdapter entitlementCachedAdapter;
	
	/**
	 * Entitlement admin service.
	 */
	@Autowired
	@Qualifier("entitlementsAdminServiceImpl")
	private EntitlementsAdminService entitlementsAdminService;
	
	/*
	 * (non-Javadoc)
	 * @see
	 * com.sap.banking.common.notification.interfaces.NotificationMessageListener#OnLoad(com.sap.banking.common.notification
	 * .interfaces.NotificationMessage)
	 */
	public <V extends Serializable> void OnLoad(NotificationMessage<V> notificationMessage) throws Exception {
		// All three conditions must hold. The instanceof test runs before the cast, so a payload
		// of another type reaches the exception below instead of a ClassCastException. The cache
		// id is compared ignoring case.
		if ((NotificationMessageType.CACHE_SYNCHRONIZATION == notificationMessage.getNotificationMessageType())
				&& (notificationMessage.getNotificationMessage() instanceof CacheNotification)
				&& ((CacheConstants.PER_ACCOUNT_RESTRICTIONS)
						.equalsIgnoreCase(((CacheNotification) notificationMessage.getNotificationMessage())
								.getCacheId()))) {
			log.info("Processing per account restriction DNF reload message");
			entitlementsAdminService.reloadEntitlementAccountRestrictionsToCache();
			// Returning here skips the throw, which rejects every load message that does not match
			// the check above.
			return;
		}
		throw new OperationNotSupportedException(
				"OnLoad operation is only supported for PER_ACCOUNT_RESTRICTIONS cache.");
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see
	 * com.sap.banking.common.notification.interfaces.NotificationMessageListener#OnRefresh(com.sap.banking.common.
	 * notification. interfaces.NotificationMessage)
	 */
	public <V extends Serializable> void OnRefresh(NotificationMessage<V> notificationMessage) throws Exception {
		log.info("Entitlement Notification Message received: NM UUId: " + notificationMessage.getUUId());
		// The payload is ignored: any refresh message clears the entire local cache, and only its
		// UUId is logged.
		entitlementCachedAdapter.cleanUpLocalEntitlementCache();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sap.banking.common.notification.interfaces.NotificationMessageListener#OnPrefetch(com.sap.banking.common.
	 * notification. interfaces.NotificationMessage)
	 */
	public <V extends Serializable> void OnPrefetch(NotificationMessage<V> notificationMessage) throws Exception {
		throw new OperationNotSupportedException("OnPrefetch operation is currently not supported by "
				+ "entitlements module.");
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sap.banking.common.notification.interfaces.NotificationMessageListener#OnExecute(com.sap.banking.common.
	 * notification. interfaces.NotificationMessage)
	 */
	public <V extends Serializable> void OnExecute(NotificationMessage<V> notificationMessage) throws Exception {
		throw new OperationNotSupportedException("OnExecute operation is currently not supported by "
				+ "entitlements module.");
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * com.sap.banking.common.notification.interfaces.NotificationMessageListener#OnInvalidate(com.sap.banking.common.notification
	 * .interfaces.NotificationMessage)
	 */
	public <V extends Serializable> void OnInvalidate(NotificationMessage<V> notificationMessage) throws Exception {
		EntitlementGroupMember entitlementGroupMember = null;
		
		// The cast is unchecked, so a non-null payload of another type throws ClassCastException
		// here. A null payload passes the cast and is rejected by the check below.
		entitlementGroupMember = (EntitlementGroupMember) notificationMessage.getNotificationMessage();
		
		if (entitlementGroupMember == null) {
			log.error("Empty EntitlementGroupMember received.");
			throw new Exception("EntitlementGroupMember cannot be null.");
		}
		
		// A member type that is neither null nor only whitespace selects cleanup for that single
		// member. A member type such as "  " trims to length 0, so it falls to the else branch,
		// which cleans up the whole group by its id.
		if (entitlementGroupMember.getMemberType() != null && entitlementGroupMember.getMemberType().trim().length() > 0) {
			log.info("Entitlement Notification Message received: NM UUId: " + notificationMessage.getUUId()
					+ " EntitlementGroupId: " + entitlementGroupMember.getEntitlementGroupId()
					+ " EntitlementMemberType: " + entitlementGroupMember.getMemberType() + " EntitlementMemberId: "
					+ entitlementGroupMember.getId());
			entitlementCachedAdapter.cleanupCumulativeAndRawCache(entitlementGroupMember);
		} else {
			log.info("Entitlement Notification Message received: NM UUId: " + notificationMessage.getUUId()
					+ " EntitlementGroupId: " + entitlementGroupMember.getEntitlementGroupId());
			entitlementCachedAdapter.cleanupCumulativeAndRawCache(entitlementGroupMember.getEntitlementGroupId());
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * com.sap.banking.common.notification.interfaces.NotificationMessageListener#getNotificationModuleType()
	 */
	public NotificationModuleType getNotificationModuleType() {
		// Ties this listener to the entitlements module.
		return NotificationModuleType.ENTITLEMENTS;
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * com.sap.banking.common.notification.interfaces.NotificationMessageListener#getServiceType()
	 */
	public String getServiceType() {
		// A fixed service type is returned for every call.
		return "CORE";
	}
}
