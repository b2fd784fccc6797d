package com.sap.banking.common.cache.util;

import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMembers;
import com.galtezo.csil.beans.entitlements.EntitlementGroups;
import com.galtezo.csil.beans.entitlements.EntitlementNotificationBridge;
import com.sap.banking.common.cache.beans.LocalCache;
import com.sap.banking.common.cache.beans.TransferTemplateCacheKey;
import com.sap.banking.common.cache.constants.CacheOperations;
import com.sap.banking.common.cache.exceptions.CacheServiceException;
import com.sap.banking.common.cache.interfaces.ICacheService;
import com.sap.banking.common.constants.CacheConstants;

import java.util.HashSet;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notification handler that is called when an entitlement entry is changed.
 *
 */
public class EntitlementNotificationHandler implements EntitlementNotificationBridge {

	private ICacheService cacheService = null;

	/**
	 * Every notification method calls cacheService without a null check, so a null service is
	 * rejected here rather than failing on the first notification.
	 */
	public EntitlementNotificationHandler(ICacheService cs) throws Exception {
		cacheService = cs;
		if (cacheService == null)
			throw new IllegalArgumentException("EntitlementNotificationHandler: Argument 1 null. Requires an instance of ICacheService.");
	}
	
	/**
	 * Static so that the static logError and logEvent overloads can use it.
	 */
	protected static Logger logger = LoggerFactory.getLogger(EntitlementNotificationHandler.class);

	// Cache-operation-related constants for logging
	protected static final String CACHE_HIT = ": Cache hit event for key(s) {";
	protected static final String CACHE_MISS = ": Cache miss event for key(s) {";
	protected static final String CACHE_PUT = ": Cache put event for key(s) {";
	protected static final String CACHE_REMOVE = ": Cache remove event for key(s) {";
	protected static final String CACHE_ADD_ITEM = ": Cache add item event for key(s) {";
	protected static final String CACHE_UPDATE_ITEM = ": Cache update item event for key(s) {";
	protected static final String CACHE_REMOVE_ITEM = ": Cache remove item event for key(s) {";
	protected static final String FST = "}.";
	protected static final String TOTAL = " Total: ";

	private static final String CACHE_NOTIFICATIONS_TOPIC = "CNTopic";
	
	/**
	 * Implements {@link com.galtezo.csil.beans.entitlements.EntitlementNotificationBridge}.
	 * @see com.galtezo.csil.beans.entitlements.EntitlementNotificationBridge#notifyChangesLocal(int, EntitlementGroupMembers, Map)
	 */
	public void notifyChangesLocal(int bizID, EntitlementGroupMembers egms, Map context) {
		String thisMethod = "EntitlementNotificationHandler.notifyChangesLocal";
		
		// A null member list is only logged; nothing is invalidated, not even transfer templates.
		if(egms==null) {
			logError(thisMethod + ": Received null members.", null);
			return;
		}

		//remove transfer templates if the context carries the XRDP key
		if (context != null && context.containsKey("XRDP")) {
			// Template removal runs before and apart from the local-cache check, so it happens
			// even when the local cache is off. Only the presence of the "XRDP" key matters, not
			// its value. A runtime exception other than CacheServiceException thrown here is not
			// caught, so it skips the local-cache step below.
			invalidateTransferTemplates(bizID, cacheService);
		}
		
		// An empty member list skips deleteUsers entirely.
		if(cacheService.isLocalCacheOn() && egms.size() > 0) {
			try {
				LocalCache cache = cacheService.getLocalCache();
				int ids[] = new int[egms.size()];
				EntitlementGroupMember egm = null;
				for(int i=0; i<egms.size(); i++) {
					egm = (EntitlementGroupMember)egms.get(i);
					// A non-numeric id throws NumberFormatException, which the catch below logs.
					// Because deleteUsers runs only after every id is parsed, no user in that
					// batch is removed.
					ids[i] = Integer.parseInt(egm.getId());
				}
				cache.deleteUsers( ids, bizID );
			}
			catch(Exception e) {
				logError(thisMethod + ": Error in invalidating cache. ", e);
			}
		}
	}
	
	/**
     * Implements {@link com.galtezo.csil.beans.entitlements.EntitlementNotificationBridge}.
     * @see com.galtezo.csil.beans.entitlements.EntitlementNotificationBridge#notifyChangesLocal(int, EntitlementGroupMember, Map)
     */
	public void notifyChangesLocal(int bizID, EntitlementGroupMember egm, Map context) {
		String thisMethod = "EntitlementNotificationHandler.notifyChangesLocal";
		
		if(egm==null) {
			logError(thisMethod + ": Received null member.", null);
			return;
		}

		//remove transfer templates if the context carries the XRDP key
		if (context != null && context.containsKey("XRDP")) {
			invalidateTransferTemplates(bizID, cacheService);
		}
		
		if(cacheService.isLocalCacheOn()) {
			try {
				LocalCache cache = cacheService.getLocalCache();
				int ids[] = new int[1];
				// A non-numeric id throws here, and the user is not removed from the local cache.
				ids[0] = Integer.parseInt(egm.getId());
				cache.deleteUsers(ids, bizID);
			}
			catch( Exception e ) {
				logError(thisMethod + ": Error in invalidating cache. ", e);
			}
		}
		
	}

	
	/**
     * Implements {@link com.galtezo.csil.beans.entitlements.EntitlementNotificationBridge}.
     * @see com.galtezo.csil.beans.entitlements.EntitlementNotificationBridge#notifyChangesLocal(int, Map)
     */
	public void notifyChangesLocal(int bizID, Map context){
		String thisMethod = "EntitlementNotificationHandler.notifyChangesLocal";
		
		//remove transfer templates if the context carries the XRDP key
		if (context != null && context.containsKey("XRDP")) {
			invalidateTransferTemplates(bizID, cacheService);
		}

		if(cacheService.isLocalCacheOn()) {
			try {
				LocalCache cache = cacheService.getLocalCache();
				// With no member or group given, the whole business is dropped from the local
				// cache.
				cache.deleteBusiness(bizID);
			}
			catch( Exception e ) {
				logError(thisMethod + ": Error in invalidating cache. ", e);
			}
		}
	}

	/**
     * Implements {@link com.galtezo.csil.beans.entitlements.EntitlementNotificationBridge}.
     * @see com.galtezo.csil.beans.entitlements.EntitlementNotificationBridge#notifyChangesLocal(int, EntitlementGroups, Map)
     */
	public void notifyChangesLocal(int bizID, EntitlementGroups groups, Map context) {
		String thisMethod = "EntitlementNotificationHandler.notifyChangesLocal";

		//remove transfer templates if the context carries the XRDP key
		if (context != null && context.containsKey("XRDP")) {
			invalidateTransferTemplates(bizID, cacheService);
		}
		if(cacheService.isLocalCacheOn()) {
			try {
				LocalCache cache = cacheService.getLocalCache();
				// The set collapses duplicate group ids. A null groups argument throws
				// NullPointerException inside the try and is only logged.
				HashSet<Integer> groupIds = new HashSet<Integer>();
				for(int i=0; i<groups.size(); i++) {
					groupIds.add(groups.getGroup(i).getGroupId());
				}
				cache.deleteUsers( bizID, groupIds );
			}
			catch( Exception e ) {
				logError(thisMethod + ": Error in invalidating cache. ", e);
			}
		}
	}
	
	/**
	 * Removes the cached transfer templates (types 1 and 2) of the given business.
	 * @param bizID the business whose templates are removed
	 * @param cacheService the cache service holding the templates
	 */
	private void invalidateTransferTemplates(int bizID, ICacheService cacheService){
		
		String methodName = "EntitlementNotificationHandler.invalidateTransferTemplates";
		try{
			// Deletes only when the templates cache is both registered and enabled. Otherwise the
			// call does nothing.
			if (cacheService.isRegistered( CacheConstants.TRANSFER_TEMPLATES ) && cacheService.isEnabled(CacheConstants.TRANSFER_TEMPLATES)  ) {
				TransferTemplateCacheKey key = new TransferTemplateCacheKey(bizID, 1);
				cacheService.delete( CacheConstants.TRANSFER_TEMPLATES, key);
				logEvent( CacheOperations.REMOVE, methodName, key );
				
				// The same key object is reused, so the first event is logged before the type is
				// switched from 1 to 2. If the first delete throws, the type-2 entry is left in
				// place.
				key.setTransferType(2);
				cacheService.delete( CacheConstants.TRANSFER_TEMPLATES, key);
				logEvent( CacheOperations.REMOVE, methodName, key );
			}
		}
		catch(CacheServiceException e){
			logError( methodName + ": Error in invalidating transfer templates. ", e );		
		}
	}

	/**
	 * Outputs an error message to the client error log.
	 * @param msg the message to log.
	 */
	public void logError(String msg) {
		if (msg != null) {
			logger.error(msg);
		}
	}

	/**
	 * Outputs an exception to the client error log.
	 * @param msg the message to log. If null, no additional information will be output.
	 * @param t the exception to log. If null, no stack trace will be output.
	 */
	public static void logError(String msg, Throwable t) {
		// Picks the logger call that matches which of msg and t are present. When both are null,
		// the last branch is taken.
		if (msg == null && t != null)
			logger.error("", t);
		else if (msg != null && t == null)
			logger.error(msg);
		else
			logger.error(msg, t);
    }

	/**
	 * Logs a cache interaction event.
	 * @param operation the type of cache operation that was done
	 * @param thisMethod the method that performed the operation
	 * @param key the cache key, for single-object events (READ, ADD, etc.)
	 */
	public void logEvent(CacheOperations operation, String thisMethod, String key)
	{
		// serverId is always empty here, so a message reads, for example,
		// "EntitlementNotificationHandler.invalidateTransferTemplates: Cache remove event for
		// key(s) {k}."
		String serverId = ""; 
		// Messages are built only when debug is enabled. An operation outside the seven listed
		// logs nothing.
		if (logger.isDebugEnabled())
		{
			if (operation == CacheOperations.HIT)
			{
				logger.debug(serverId + thisMethod + ": Cache hit event for key(s) {" + key + FST);
			}
			else if (operation == CacheOperations.MISS)
			{
				logger.debug(serverId + thisMethod + ": Cache miss event for key(s) {" + key + FST);
			}
			else if (operation == CacheOperations.PUT)
			{
				logger.debug(serverId + thisMethod + ": Cache put event for key(s) {" + key + FST);
			}
			else if (operation == CacheOperations.REMOVE)
			{
				logger.debug(serverId + thisMethod + ": Cache remove event for key(s) {" + key + FST);
			}
			else if (operation == CacheOperations.ADD_ITEM)
			{
				logger.debug(serverId + thisMethod + ": Cache add item event for key(s) {" + key + FST);
			}
			else if (operation == CacheOperations.UPDATE_ITEM)
			{
				logger.debug(serverId + thisMethod + ": Cache update item event for key(s) {" + key + FST);
			}
			else if (operation == CacheOperations.REMOVE_ITEM)
			{
				logger.debug(serverId + thisMethod + ": Cache remove item event for key(s) {" + key + FST);
			}
		}
	}

	/**
	 * Logs a cache interaction event.
	 * @param operation the type of cache operation that was done
	 * @param thisMethod the method that performed the operation
	 * @param key the cache key, for single-object events (READ, ADD, etc.)
	 */
	public static void logEvent(CacheOperations operation, String thisMethod, Object key)
	{
		String serverId = ""; 
		if (logger.isDebugEnabled())
		{
			String keyString = null;
			// A null key is logged as the text "null" through string concatenation.
			if ( key != null )
			{
				keyString = key.toString();
			}
			
			if (operation == CacheOperations.HIT)
			{
				logger.debug(serverId + thisMethod + ": Cache hit event for key(s) {" + keyString + FST);
			}
			else if (operation == CacheOperations.MISS)
			{
				logger.debug(serverId + thisMethod + ": Cache miss event for key(s) {" + keyString + FST);
			}
			else if (operation == CacheOperations.PUT)
			{
				logger.debug(serverId + thisMethod + ": Cache put event for key(s) {" + keyString + FST);
			}
			else if (operation == CacheOperations.REMOVE)
			{
				logger.debug(serverId + thisMethod + ": Cache remove event for key(s) {" + keyString + FST);
			}
			else if (operation == CacheOperations.ADD_ITEM)
			{
				logger.debug(serverId + thisMethod + ": Cache add item event for key(s) {" + keyString + FST);
			}
			else if (operation == CacheOperations.UPDATE_ITEM)
			{
				logger.debug(serverId + thisMethod + ": Cache update item event for key(s) {" + keyString + FST);
			}
			else if (operation == CacheOperations.REMOVE_ITEM)
			{
				logger.debug(serverId + thisMethod + ": Cache remove item event for key(s) {" + keyString + FST);
			}
		}
	}
}
