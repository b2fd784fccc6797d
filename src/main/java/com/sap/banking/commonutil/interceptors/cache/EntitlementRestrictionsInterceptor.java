/*
 * Caches, per business directory, the set of account IDs that carry restrictions, and clears that
 * cache after the cached entitlement adapter changes restricted entitlements on a specific
 * account. An around advice on checkAccountEntitlement looks up the cached set for the directory
 * named in the call. After-returning advices on the adapter's set, add and remove restriction
 * methods scan the changed entitlements. If one names an account with an object ID, they clear the
 * cache, send an OSGi event to reload it and notify the rest of the cluster. cacheId is set only
 * by initialize, and every advice does no cache work when that cache is disabled.
 */
package com.sap.banking.commonutil.interceptors.cache;

import com.galtezo.csil.beans.entitlements.Entitlement;
import com.galtezo.csil.beans.entitlements.Entitlements;
import com.galtezo.csil.beans.entitlements.MultiEntitlement;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.sap.banking.common.cache.beans.CacheNotification;
import com.sap.banking.common.cache.exceptions.CacheServiceException;
import com.sap.banking.common.constants.CacheConstants;
import com.sap.banking.common.interceptors.BaseCacheInterceptor;
import com.sap.banking.common.notification.beans.GenericNotificationMessage;
import com.sap.banking.common.notification.constants.NotificationCommandType;
import com.sap.banking.common.notification.constants.NotificationMessageType;
import com.sap.banking.common.notification.constants.NotificationModuleType;
import com.sap.banking.common.notification.constants.NotificationScopeType;
import com.sap.banking.common.notification.exceptions.NotifierServiceException;
import com.sap.banking.common.notification.services.interfaces.NotifierService;

import java.util.Dictionary;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Entitlement Restriction interceptor.<br>
 * This interceptor service implements an advice for :
 * <ol>
 *   <li>Entitlement Adapter</li>
 * </ol>
 */
@Aspect
public class EntitlementRestrictionsInterceptor extends BaseCacheInterceptor {
	
	/**
	 * Receives the reload event sent after the cache is cleared.
	 */
	@Autowired
	protected EventAdmin eventAdmin;
	
	/**
	 * Sends the LOAD_CACHE synchronization message to other nodes after a local clear.
	 */
	@Autowired
	protected NotifierService notifierService;
	
	/**
	 * Initialization of 
	 * <ul>
	 * <li>cacheId</li>
	 * </ul>
	 */
	@Override
	public void initialize()
	{
	    String thisMethod = "EntitlementRestrictionsInterceptor.initialize";
	    
		// Every cacheService call in this class uses this ID, so all advice reads and clears the
		// same per-account restrictions cache.
		cacheId = CacheConstants.PER_ACCOUNT_RESTRICTIONS;
		initialized = true;
		logger.info(thisMethod + ": Initialization complete.");
	}
	
	/**
	 * Runs around every account check. The cache holds, per business directory, the set of account
	 * IDs that have restrictions.
	 */
	@Around("execution(public * com.galtezo.efs.adapters.entitlements.EntitlementCachedAdapterImpl.checkAccountEntitlement(..))")
	public Entitlement checkAccountEntitlement(ProceedingJoinPoint joinPoint) throws CacheServiceException, Throwable
	{
		String thisMethod = "EntitlementRestrictionsInterceptor.checkAccountEntitlement";

		// The enabled check comes before checkCacheServiceInit, so a disabled cache goes straight
		// to the adapter.
		if (!cacheService.isEnabled(cacheId)){
		    return (Entitlement) joinPoint.proceed();
		}
		
		checkCacheServiceInit();
		
		Object[] args = joinPoint.getArgs();
		// Argument positions are fixed: index 3 must be a MultiEntitlement and index 4 an Integer
		// directory ID. These casts sit outside the try block, so a mismatch throws to the caller
		// instead of falling back to the adapter.
		MultiEntitlement multiEnt = (MultiEntitlement)args[3];	        // MultiEntitlement to check
		int businessDirectoryId = ((Integer)args[4]).intValue();		// businessDirectoryId for which this checkAccountEntitlement was made

		// Directory ID 0 skips the cache lookup entirely.
		if (businessDirectoryId == 0) return (Entitlement)joinPoint.proceed();

		Set<String> resrictedAccounts = null;
		Entitlement returnEntitlement = null;		
		
		try {
			multiEnt.getOperations();
			String[] objectTypes = multiEnt.getObjectTypes();
			String[] objectIds = multiEnt.getObjectIds();
			// With no object types there is nothing to match against the account set.
			if ( objectTypes == null ) return (Entitlement)joinPoint.proceed();
				
			// The cache applies only when every object type is "Account"; for types {"Account",
			// "Group"} the second entry sends the call straight to the adapter.
			for (int i=0; i<objectTypes.length; i++) {
				if ( !"Account".equals(objectTypes[i]) ) return (Entitlement)joinPoint.proceed();
			}
			
			// The cache key is the decimal string of the directory ID, for example 42 becomes
			// "42"; the stored value is cast to a raw Set without checking.
			resrictedAccounts = (Set)cacheService.get(cacheId, Integer.toString(businessDirectoryId));
			
			// No restricted accounts in this directory means no per-account restriction can apply;
			// the adapter still answers for the restrictions of the operations themselves (null
			// from it means "nothing granted", so it is not returned without asking).
			if ( resrictedAccounts == null || (resrictedAccounts != null && resrictedAccounts.isEmpty()) ) return (Entitlement)joinPoint.proceed();

			// The adapter is consulted whether or not one of the checked accounts is in the
			// restricted set.
			for (int i=0; i<objectIds.length; i++) {
				// Matching is exact string equality between each object ID and the cached account
				// IDs.
				if ( resrictedAccounts.contains(objectIds[i]) ) {
					return (Entitlement)joinPoint.proceed();
				}	
			}
			// Every return path in this method yields the adapter's own result; the cached set
			// only decides which branch makes the call.
			returnEntitlement = (Entitlement)joinPoint.proceed();
			
		} catch (CacheServiceException e) {
		    // A failure in cache access or in reading the MultiEntitlement is logged, and the
		    // result still comes from the adapter.
		    logError(thisMethod,e);
		    returnEntitlement = (Entitlement)joinPoint.proceed();
        } 
		catch (EntitlementException ex) {
            logError(thisMethod,ex);
            returnEntitlement = (Entitlement)joinPoint.proceed();
        } 
		catch (Throwable th) {
            logError(thisMethod,th);
            returnEntitlement = (Entitlement)joinPoint.proceed();         
        } 

        return returnEntitlement;
	}
	
	/**
	 * Runs only after one of these eight adapter methods returns normally; if the change throws,
	 * the cache is left untouched. For all eight, the changed Entitlements is taken from the last
	 * argument.
	 */
	@AfterReturning(pointcut = "execution(public * com.galtezo.efs.adapters.entitlements.EntitlementCachedAdapterImpl.setRestrictedEntitlements(..)) ||" +
								"execution(public * com.galtezo.efs.adapters.entitlements.EntitlementCachedAdapterImpl.setRestrictedEntitlementsDiffs(..)) ||" +
								"execution(public * com.galtezo.efs.adapters.entitlements.EntitlementCachedAdapterImpl.setRestrictedEntitlementsUnsafe(..)) ||" +	
								"execution(public * com.galtezo.efs.adapters.entitlements.EntitlementCachedAdapterImpl.removeRestrictedEntitlementsUnsafe(..)) ||" +
								"execution(public * com.galtezo.efs.adapters.entitlements.EntitlementCachedAdapterImpl.removeRestrictedEntitlements(..)) ||" +
								"execution(public * com.galtezo.efs.adapters.entitlements.EntitlementCachedAdapterImpl.removeRestrictedEntitlementsSkipNotExisted(..)) ||" +
								"execution(public * com.galtezo.efs.adapters.entitlements.EntitlementCachedAdapterImpl.addRestrictedEntitlements(..)) ||" +
								"execution(public * com.galtezo.efs.adapters.entitlements.EntitlementCachedAdapterImpl.addRestrictedEntitlementsDiffs(..))")
	public void cleanEntitlementRestrictionsCache(JoinPoint joinPoint) throws CacheServiceException, Throwable {

		String thisMethod = "EntitlementRestrictionsInterceptor.cleanEntitlementRestrictionsCache";
	    
	    // When the cache is disabled there is nothing to invalidate.
	    if (!cacheService.isEnabled(cacheId)) return;
	    
	    try {
	    	checkCacheServiceInit();
	    	
	        Object[] args = joinPoint.getArgs();
	        
	        Entitlements entsToCheck = (Entitlements)args[args.length-1];	// Entitlements to check
		
	        handleCleanEntitlementRestrictionsCache(entsToCheck);

		} catch (CacheServiceException e) {
			// Errors are logged, not rethrown, so the adapter's completed change still returns to
			// its caller.
			logError(thisMethod,e);
		} catch (Throwable e) {
			// Avoid propagating exceptions.
			logError(thisMethod,e);
		}
	}
	
	/**
	 * Kept as a separate advice because this method's changed Entitlements is the second-to-last
	 * argument, not the last.
	 */
	@AfterReturning(pointcut = "execution(public * com.galtezo.efs.adapters.entitlements.EntitlementCachedAdapterImpl.addRestrictedEntitlementsUnsafeNoDupCheck(..))")
	public void cleanEntitlementRestrictionsCacheAdd(JoinPoint joinPoint) throws CacheServiceException, Throwable {

		String thisMethod = "EntitlementRestrictionsInterceptor.cleanEntitlementRestrictionsCache";
	    
	    if (!cacheService.isEnabled(cacheId)) return;
	    
	    try {
	    	checkCacheServiceInit();
	    	
	        Object[] args = joinPoint.getArgs();
	        
	        // For arguments (a, b, ents, flag) the length is 4, so index 2 picks ents.
	        Entitlements entsToCheck = (Entitlements)args[args.length-2];	// Entitlements to check
		
	        handleCleanEntitlementRestrictionsCache(entsToCheck);

		} catch (CacheServiceException e) {
			logError(thisMethod,e);
		} catch (Throwable e) {
			// Avoid propagating exceptions.
			logError(thisMethod,e);
		}
	}
	
	/**
	 * Decides whether a change touches a specific account and, if so, invalidates and reloads. An
	 * empty Entitlements causes no cleanup; a null one throws, and the calling advice logs it.
	 */
	private void handleCleanEntitlementRestrictionsCache(Entitlements entsToCheck) throws CacheServiceException {
		boolean isCleanupCache = false;
        
        // Look for any entitlement on a specific account
        for ( int i=0; i<entsToCheck.size(); i++ ) {
        	Entitlement entitlement = entsToCheck.getEntitlement(i);
        	// Entitlements on the Account type with no object ID do not trigger cleanup; only
        	// account-specific ones do.
        	if ( "Account".equals(entitlement.getObjectType()) && entitlement.getObjectId()!=null ) {
        		isCleanupCache = true;
        		break;
        	}
        }
	
        // Any other case doesn't cause cleaning the cache
        if (isCleanupCache) {
        	
        	// Clears the whole cache, so every directory's account set is dropped, not only the
        	// one affected by this change.
        	cacheService.clear(cacheId);
        	
        	// Sending event to reload the cache
        	Dictionary properties = new Hashtable();
        	// The event carries no properties. EventAdmin.sendEvent delivers synchronously, so
        	// reload handlers run before the cluster notification below is sent.
        	Event event = new Event("com/sap/banking/Entitlement/LoadAccountRestrictions", properties);
        	eventAdmin.sendEvent(event);
        	
        	// Notification on DNF
        	CacheNotification cacheNotification = new CacheNotification();
	    	cacheNotification.setCacheId(cacheId);
	    	
	    	GenericNotificationMessage notificationMessageBean = new GenericNotificationMessage(cacheNotification, NotificationMessageType.CACHE_SYNCHRONIZATION, NotificationCommandType.LOAD_CACHE, NotificationModuleType.ENTITLEMENTS);
			// The scope value is computed from a one-element EnumSet holding
			// SINGLE_NODE_REST_OF_THE_CLUSTERS.
			notificationMessageBean.setNotificationScopeTypeId(NotificationScopeType.getNotificationScopeTypeValue(EnumSet.of(NotificationScopeType.SINGLE_NODE_REST_OF_THE_CLUSTERS)));

			try	{
				notifierService.notify(notificationMessageBean);
			} catch (NotifierServiceException e) {
				// A failed notification is only logged; the local clear and reload event have
				// already happened.
				logger.error("Unable to send account restriction DNF message", e);
			}	
        }
	}
}
