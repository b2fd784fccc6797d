/*
 * Caches each member's personal entitlement profile under the member ID and answers per-channel
 * lookups from that entry's child profiles. The first advice wraps the profile adapter bean: on a
 * miss it takes the key's write lock, reads again, and calls the adapter once to fill the cache.
 * The second wraps the cached adapter's channel lookup. It loads the personal profile through the
 * injected adapter and searches its children by channel ID. On a miss it calls the real method and
 * appends the result to the cached parent. Both release the member's lock in finally and go
 * straight to the adapter when the cache is disabled.
 */
package com.sap.banking.commonutil.interceptors.cache;

import com.galtezo.csil.beans.entitlements.EntitlementProfile;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementProfileAdapter;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.sap.banking.common.cache.constants.CacheOperations;
import com.sap.banking.common.cache.exceptions.CacheServiceException;
import com.sap.banking.common.constants.CacheConstants;
import com.sap.banking.common.interceptors.BaseCacheInterceptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Member Personal Profile interceptor.<br>
 * This interceptor service implements an advice for :
 * <ol>
 *   <li>Entitlement Adapter</li>
 * </ol>
 */
@Aspect
public class MemberPersonalProfileInterceptor extends BaseCacheInterceptor {
	
	/**
	 * Bean name matches the bean(...) restriction in the first advice's pointcut.
	 */
	@Autowired
	@Qualifier("entitlementProfileAdapterRef") 
	private EntitlementProfileAdapter entitlementsProfileAdapter;
	
	/**
	 * Initialization of 
	 * <ul>
	 * <li>cacheId</li>
	 * </ul>
	 */
	@Override
	public void initialize()
	{
	    String thisMethod = "MemberPersonalProfileInterceptor.initialize";
	    
		// Both advices share this cache, keyed by member ID.
		cacheId = CacheConstants.ENTITLEMENT_USER_PERSONAL_PROFILE;
		initialized = true;
		logger.info(thisMethod + ": Initialization complete.");
	}
	
	@Around("execution(public * com.galtezo.efs.adapters.entitlements.interfaces.EntitlementProfileAdapter.getPersonalProfileOfMember(..)) && bean(entitlementProfileAdapterRef)")
	public EntitlementProfile getPersonalProfileOfMember(ProceedingJoinPoint joinPoint) throws CacheServiceException, Throwable {

		String thisMethod = "MemberPersonalProfileInterceptor.getMemberPersonalProfile";
		
		if (!cacheService.isEnabled(cacheId)) return (EntitlementProfile)joinPoint.proceed();
		
		checkCacheServiceInit();

		Object[] args = joinPoint.getArgs();
		// The first argument is used unchanged as the cache key.
		String memberId = (String)args[0];	// memberId to get entitlements
		
		EntitlementProfile returnEntitlementProfile = null;
		
    	String cacheKey = memberId;   	
    	try {
			
			returnEntitlementProfile = (EntitlementProfile) cacheService.get(cacheId, memberId);
			// Double-checked fill: a first read without the lock, then the lock, then a second
			// read.
			if ( returnEntitlementProfile == null ) {
		        
				// Don't proceed if another thread is already fetching this.
				cacheService.getWriteLock(cacheId, memberId);
				
				returnEntitlementProfile = (EntitlementProfile) cacheService.get(cacheId, memberId);
				// If cache is filled, get out.
				if ( returnEntitlementProfile != null ) {
					// Another thread filled the entry while this one waited; the finally block
					// still releases the lock.
					logEvent(CacheOperations.HIT, thisMethod, memberId);
					return returnEntitlementProfile; 
				}
				
				logEvent(CacheOperations.MISS, thisMethod, cacheKey);
				// The adapter's result is stored as is, without the null check the channel advice
				// applies.
				returnEntitlementProfile = (EntitlementProfile)joinPoint.proceed();
				cacheService.put(cacheId,memberId,returnEntitlementProfile);	
			} 
			
		} catch (CacheServiceException e) {
		    logError(thisMethod,e);
		    returnEntitlementProfile = (EntitlementProfile)joinPoint.proceed();
        } catch (ProfileException ex) {
            // Profile errors reach the caller unchanged; finally still releases any lock held.
            throw ex;
        } 
        finally {
            try { 
                // The lock is taken only on the miss path, so release happens only when the key is
                // actually locked.
                if ( memberId != null && cacheService.isKeyLocked(cacheId, memberId) ) {
                    cacheService.releaseLock(cacheId, memberId); 
                }
            } catch (CacheServiceException cse) {
                logError("The following cache service exception can be safely ignored.",cse);    
            }
        }

        return returnEntitlementProfile;
    }
	
	@Around("execution(public * com.galtezo.efs.adapters.entitlements.EntitlementCachedAdapterImpl.getPersonalChannelProfileOfMember(..))")
	public EntitlementProfile getPersonalChannelProfileOfMember(ProceedingJoinPoint joinPoint) throws CacheServiceException, Throwable {

		String thisMethod = "MemberPersonalProfileInterceptor.getMemberPersonalProfile";
		
		if (!cacheService.isEnabled(cacheId)) return (EntitlementProfile)joinPoint.proceed();
		
		checkCacheServiceInit();

		Object[] args = joinPoint.getArgs();
		String memberId = (String)args[0];	// memberId to get entitlements
		String channelId = (String)args[1]; // channelId to get channelEntitlements
		
		Map<String,Object> extra = null;
		// A null third argument becomes an empty map before being passed to the adapter.
		if ( args[2] != null ) extra = (Map<String,Object>)args[2]; else extra = new HashMap<String, Object>();
		
		EntitlementProfile returnChannelEntitlementProfile = null;
		
    	String cacheKey = memberId;
    	
        try {		
			
        	// A hit here takes no lock and goes straight to the child search.
        	EntitlementProfile returnEntitlementProfile = (EntitlementProfile) cacheService.get(cacheId, memberId);
			if ( returnEntitlementProfile == null ) {
		        
				// Don't proceed if another thread is already fetching this.
				cacheService.getWriteLock(cacheId, memberId);
				
				returnEntitlementProfile = (EntitlementProfile) cacheService.get(cacheId, memberId);
				// Cache may have been filled meanwhile.
				if ( returnEntitlementProfile != null ) {
					logEvent(CacheOperations.HIT, thisMethod, memberId);
				} else {
					logEvent(CacheOperations.MISS, thisMethod, cacheKey);
					// The parent profile is fetched from the injected adapter, because proceed
					// here would run the channel method, not the personal one. A null parent is
					// not cached.
					returnEntitlementProfile = entitlementsProfileAdapter.getPersonalProfileOfMember(memberId, extra);
					if ( returnEntitlementProfile != null ) cacheService.put(cacheId,memberId,returnEntitlementProfile);
				}	
			} 

			if ( returnEntitlementProfile != null && returnEntitlementProfile.getChildProfiles() != null && ! returnEntitlementProfile.getChildProfiles().isEmpty() ) {
				for (EntitlementProfile childProfile : returnEntitlementProfile.getChildProfiles()) {
					// Channel IDs compare case-insensitively, so "Web" matches a child with "WEB".
					if ( childProfile != null && channelId.equalsIgnoreCase(childProfile.getChannelId()) ) {
						returnChannelEntitlementProfile = childProfile;
						// getting out the line !
						break;
					}
				}  
			}
			
			if ( returnChannelEntitlementProfile == null ) {
				returnChannelEntitlementProfile = (EntitlementProfile)joinPoint.proceed();
				
				// A missing channel profile becomes an empty profile holding only the channel ID;
				// once stored among the children, later lookups for that channel find it without
				// calling the adapter.
				if ( returnChannelEntitlementProfile == null ) {
					returnChannelEntitlementProfile = new EntitlementProfile();
					returnChannelEntitlementProfile.setChannelId(channelId);
				}
				
				// will save cache again with changes
				
				cacheService.getWriteLock(cacheId, memberId);
				
				// Reads again under the lock so the child is appended to the latest cached parent.
				// If no parent is cached, nothing is stored and the result is still returned.
				returnEntitlementProfile = (EntitlementProfile) cacheService.get(cacheId, memberId);
				
				if ( returnEntitlementProfile != null ) {
				List<EntitlementProfile> childProfiles = returnEntitlementProfile.getChildProfiles();
				if ( childProfiles == null ) {
					childProfiles = new ArrayList<EntitlementProfile>();
					returnEntitlementProfile.setChildProfiles(childProfiles);
				}

				childProfiles.add(returnChannelEntitlementProfile);
				
				// The mutated parent is written back so the new child persists in the cache.
				cacheService.put(cacheId,memberId,returnEntitlementProfile);
				}
			}
	
		} catch (CacheServiceException e) {
		    logError(thisMethod,e);
		    // On cache failure the channel result comes directly from the adapter.
		    returnChannelEntitlementProfile = (EntitlementProfile)joinPoint.proceed();
        } catch (ProfileException ex) {
            throw ex;
        } 
        finally {
            try { 
                if ( memberId != null && cacheService.isKeyLocked(cacheId, memberId) ) {
                    cacheService.releaseLock(cacheId, memberId); 
                }
            } catch (CacheServiceException cse) {
                logError("The following cache service exception can be safely ignored.",cse);    
            }
        }
        
        // Any profile with a non-positive ID value, including a stored placeholder, is returned as
        // null, while the cached child remains.
        if ( returnChannelEntitlementProfile != null && returnChannelEntitlementProfile.getProfileIdValue() <= 0 ) returnChannelEntitlementProfile = null;

        return returnChannelEntitlementProfile;
    }
	
}
