package com.sap.banking.entitlements.interceptors.cache;

import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.EntitlementProfile;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.galtezo.services.entitlements.interfaces.EntitlementsProfileService;
import com.sap.banking.common.cache.constants.CacheOperations;
import com.sap.banking.common.cache.exceptions.CacheServiceException;
import com.sap.banking.common.constants.CacheConstants;
import com.sap.banking.common.interceptors.BaseCacheInterceptor;

import java.util.Iterator;
import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * This class is an interceptor for the EntitlementsProfileService layers. It contains methods to 
 * handle the caching of complete profiles and their respective lists of child profiles.
 * 
 */
@Aspect
public class EntitlementProfileInterceptor extends BaseCacheInterceptor {

	// Id of the cache used to store entitlement user profile objects.
	private String entitlementMemebercacheId = CacheConstants.ENTITLEMENT_USER_PROFILE;

	@Autowired
	@Qualifier("entitlementsProfileServiceRef")
	protected EntitlementsProfileService entitlementsProfileService;

	/**
	 * Initializes this interceptor with the complete profile cache.
	 */
	@Override
	public void initialize() {
		String thisMethod = "DirectoryDataInterceptor.initialize";
		// Cache ID for the complete profile
		cacheId = CacheConstants.ENTITLEMENT_PROFILE;
		entitlementMemebercacheId = CacheConstants.ENTITLEMENT_USER_PROFILE;
		initialized = true;
		logger.info(thisMethod + ": Initialization complete.");
	}

	/**
	 * For GET Entitlement profile calls check the cache if a profile exists for the profile ID. If a profile does exist, return
	 * it. If a profile does not exist, get one and add it to the cache.
	 * 
	 * @param joinPoint Represents the target method being intercepted as well as its parameters
	 * @return Returns an entitlement profile object.
	 * @throws CacheServiceException If the operation has trouble acquiring or releasing the write lock on the cache.
	 */
	@Around("execution(public * com.galtezo.services.entitlements.interfaces.EntitlementsProfileService.getEntitlementProfile(..)) && bean(entitlementsProfileServiceRef)")
	public EntitlementProfile getEntitlementProfile(ProceedingJoinPoint joinPoint) throws CacheServiceException, Throwable {
		String thisMethod = "EntitlementProfileInterceptor.getEntitlementProfile";

		// If the caching is turned off, just call the original method
		if (!cacheService.isEnabled(cacheId)) {
			// With caching disabled the target is called directly and no lock is taken or cache
			// entry touched.
			return (EntitlementProfile) joinPoint.proceed();
		}
		// check the initialization
		checkCacheServiceInit();

		// Get the parameters used to call the service method
		Object[] args = joinPoint.getArgs();

		String profileId = (String) args[0];
		// The key used to access the object in the local cache is the profileId
		String cacheKey = profileId;

		EntitlementProfile entitlementProfile = null;
		/*
		 * Use a try..catch...finally block. This is useful to ensure locks on the cache are always released (even if there is an
		 * underlying JAVA Errors).
		 */
		try {
			entitlementProfile = (EntitlementProfile) cacheService.get(cacheId, cacheKey);
			
			// The lock is taken only on a miss, so cache hits never wait on another thread's
			// lookup.
			if (entitlementProfile == null) {
				// Block other threads from adding to the cache.
				cacheService.getWriteLock(cacheId, cacheKey);

				// Double-check the cache to see if another thread has added the profile since we called 'get' before 
				// blocking.
				entitlementProfile = (EntitlementProfile) cacheService.get(cacheId, cacheKey);
				
				// If another thread already added the profile in the critical section just return it.
				if (entitlementProfile != null) {
					/*
					 * Log a 'cache hit' event message. The method 'logEvent' has a configurable logging level that defaults
					 * to 'TRACE'.
					 */
					logEvent(CacheOperations.HIT, thisMethod, cacheKey);
					// Returning here still runs the finally block, which releases the write lock
					// taken above.
					return entitlementProfile;
				}
				
				// If we got here, we have not found the profile in the cache and no other thread 
				// inserted it before giving us access.  We are responsible adding this profile to the cache.
				logEvent(CacheOperations.MISS, thisMethod, cacheKey);

				// Invoke the intercepted method to get the profile.
				entitlementProfile = (EntitlementProfile) joinPoint.proceed();
				// The returned profile is now added to the cache if it is not null.
				if (entitlementProfile != null) {
					// A null result is never cached, so a missing profile is fetched from the
					// target again on every call.
					cacheService.put(cacheId, cacheKey, entitlementProfile);
				}
			} else {
				/*
				 * Log a 'cache hit' event message. The method 'logEvent' has a configurable logging level that defaults
				 * to 'TRACE'.
				 */
				logEvent(CacheOperations.HIT, thisMethod, cacheKey);
			}
		} catch (CacheServiceException cse) {
			logError(thisMethod, cse);
			// A cache failure falls back to calling the target directly, so the caller still gets
			// a profile even when the cache is unusable.
			entitlementProfile = (EntitlementProfile) joinPoint.proceed();
		} catch (ProfileException pe) {
			// this is a kind of BPR Error Catching. Need to propagate this exception to the
			// caller,so that it can be in turn routed to BPR. Hence, Profile exception is
			// thrown back from here to the caller, leaving the normal cache mechanism.
			// This exception is thrown back to the aspect on the top.
			throw pe;
		} finally {
			// Release the lock on the cache
			try {
				// The finally block also runs after the early return below and after a fast-path
				// hit that never locked. The release is therefore skipped when the key is not
				// locked.
				if (cacheKey != null && cacheService.isKeyLocked(cacheId, cacheKey))
					cacheService.releaseLock(cacheId, cacheKey);
			} catch (CacheServiceException cse) {
				logger.error(thisMethod, cse);
			}
		}
		return entitlementProfile;
	}

	/**
	 * For ADD Entitlement Profile calls proceed with the actual service method and then clear the profile caches.
	 * 
	 * @param joinPoint
	 *            Represents the target method being intercepted as well as its parameters
	 * @throws CacheServiceException
	 *             If the operation has trouble acquiring or releasing the write lock.
	 */
	@Around("execution(public * com.galtezo.services.entitlements.interfaces.EntitlementsProfileService.addEntitlementProfile(..)) && bean(entitlementsProfileServiceRef)")
	public void addEntitlementProfile(ProceedingJoinPoint joinPoint) throws CacheServiceException, Throwable {
		String thisMethod = "EntitlementProfileInterceptor.addEntitlementProfile";
		// If the caching is turned off, just call the original method
		if (!cacheService.isEnabled(cacheId)) {
			 joinPoint.proceed();
			 return;
		}
		// Call the original service method to add the profile
		joinPoint.proceed();

		// Caches are cleared only after the target returns. If it throws, the exception propagates
		// and the caches are left as they were.
		try {
			// check the initialization
			checkCacheServiceInit();
			// Assume that something in the server side caches have been cleared
			clearCache();
		} catch (CacheServiceException cse) {
			// A cache failure is logged and swallowed, so an add that succeeded is not reported as
			// failed.
			logError(thisMethod, cse.getMessage());
		}

		return;
	}

	/**
	 * For EDIT Entitlement Profile calls delete the profile cache from within the cache and its child profiles if any
	 * cached.
	 * 
	 * @param joinPoint Represents the target method being intercepted as well as its parameters
	 * @return Updated entitlement profile object.
	 * @throws CacheServiceException If the operation has a problem acquiring or releasing the write lock.
	 */
	@Around("execution(public * com.galtezo.services.entitlements.interfaces.EntitlementsProfileService.modifyEntitlementProfile(..)) && bean(entitlementsProfileServiceRef)")
	public EntitlementProfile modifyEntitlementProfile(ProceedingJoinPoint joinPoint) throws CacheServiceException, Throwable {
		String thisMethod = "EntitlementProfileInterceptor.addEntitlementProfile";
		EntitlementProfile returnEntProfile = null;

		// If the caching is turned off, just call the original method
		if (!cacheService.isEnabled(cacheId)) {
			returnEntProfile = (EntitlementProfile) joinPoint.proceed();
			return returnEntProfile;
		}

		EntitlementGroupMember operator = null;
		EntitlementProfile profile = null;
		String cacheKey = null;
		/*
		 * The cached profile is simply removed before the modification, so that the latest one is fetched on the next
		 * EntitlementsProfileService.getEntitlementProfile call.
		 */
		try {
			// check the initialization
			checkCacheServiceInit();
			// Get the parameters used to call the service method
			Object[] args = joinPoint.getArgs();

			// Each parameter is cast to its expected type.
			if (args != null && args.length == 2) {
				// Arguments are read only when exactly two are passed. Otherwise cacheKey stays
				// null, nothing is removed or locked, and the target is still called.
				operator = (EntitlementGroupMember) args[0];
				profile = (EntitlementProfile) args[1];
			}
			if (profile != null) {
				cacheKey = profile.getProfileId();
			}
			if (cacheKey != null) {
				// Block to ensure that only one thread is executing at a time.
				cacheService.getWriteLock(cacheId, cacheKey);
				// retrieve the cached profile.
				EntitlementProfile entitlementProfile = (EntitlementProfile) cacheService.get(cacheId, cacheKey);

				// If the modified entitlement profile is a cross reference
				// then we should remove also its child profiles from the cache.
				if (entitlementProfile != null && "X".equalsIgnoreCase(entitlementProfile.getChannelId())) {
					// Child profiles are looked up only when the parent is in the cache and its
					// channel ID is "X", compared ignoring case. The list comes from the service,
					// not the cache.
					List<EntitlementProfile> childProfiles = entitlementsProfileService
							.getCrossEntitlementProfileChild(entitlementProfile);
					if (childProfiles != null && !childProfiles.isEmpty()) {
						for (Iterator<EntitlementProfile> i = childProfiles.iterator(); i.hasNext();) {
							EntitlementProfile childProfile = i.next();
							String childCacheKey = null;
							if (childProfile != null) {
								childCacheKey = childProfile.getProfileId();
							}
							cacheService.delete(cacheId, childCacheKey);
							logEvent(CacheOperations.REMOVE, thisMethod, cacheKey);
						}
					}
				}
				// just delete the key from the profile cache and let it fetch the latest one.
				cacheService.delete(cacheId, cacheKey);
				// The parent entry is removed after its children, while the write lock on the
				// parent key is still held.
				logEvent(CacheOperations.REMOVE, thisMethod, cacheKey);
			}
		} catch (CacheServiceException cse) {
			// Cache errors are logged and swallowed, so the modification below still runs.
			logError(thisMethod, cse.getMessage());
		} finally {
			/*
			 * Release the lock on the cache before the original modify method is called.
			 */
			try {
				if (cacheKey != null && cacheService.isKeyLocked(cacheId, cacheKey))
					cacheService.releaseLock(cacheId, cacheKey);
			} catch (CacheServiceException cse) {
				logger.error(thisMethod, cse);
			}
		}

		// The target runs whether or not the cache step succeeded. Any exception it throws reaches
		// the caller unchanged.
		returnEntProfile = (EntitlementProfile) joinPoint.proceed();

		// Remove the key again once the modification is stored, so a profile cached by a concurrent get
		// in the meantime is not kept.
		if (cacheKey != null) {
			try {
				cacheService.getWriteLock(cacheId, cacheKey);
				cacheService.delete(cacheId, cacheKey);
				logEvent(CacheOperations.REMOVE, thisMethod, cacheKey);
			} catch (CacheServiceException cse) {
				logError(thisMethod, cse.getMessage());
			} finally {
				try {
					if (cacheService.isKeyLocked(cacheId, cacheKey))
						cacheService.releaseLock(cacheId, cacheKey);
				} catch (CacheServiceException cse) {
					logger.error(thisMethod, cse);
				}
			}
		}

		return returnEntProfile;
	}

	/**
	 * For DELETE entitlement profile calls proceed with the actual service method and then clear the profile caches.
	 * 
	 * @param joinPoint Represents the target method being intercepted as well as its parameters
	 * @return The method is called and true is returned if delete is completed successfully
	 * @throws CacheServiceException If the operation has a problem acquiring or releasing the write lock on the cache.
	 */
	@Around("execution(public * com.galtezo.services.entitlements.interfaces.EntitlementsProfileService.deleteEntitlementProfile(..)) && bean(entitlementsProfileServiceRef)")
	public boolean deleteEntitlementProfile(ProceedingJoinPoint joinPoint) throws CacheServiceException, Throwable {
		String thisMethod = "EntitlementProfileInterceptor.addEntitlementProfile";
		boolean deleted = false;

		// If the caching is turned off, just call the original method
		if (!cacheService.isEnabled(cacheId)) {
			return (Boolean) joinPoint.proceed();
		}

		try {
			// The target runs inside the try, so a non-cache exception from it propagates and the
			// caches are not cleared. Its Boolean result is unboxed here.
			deleted = (Boolean) joinPoint.proceed();
			// check the initialization
			checkCacheServiceInit();
			// Assume that something in the server side may have been cleared
			clearCache();
		} catch (CacheServiceException cse) {
			// On a cache failure after the target ran, the delete result is still returned.
			logError(thisMethod, cse.getMessage());
		}
		return deleted;
	}

	/**
	 * Clear the associated caches (see comments for cacheId and entitlementMemberIdcacheId) using the cacheService. Assume that
	 * cacheService has been properly initialized.
	 */
	private void clearCache() {
		String thisMethod = "EntitlementMemberProfileInterceptor.clearCache";
		try {
			// The whole profile cache is emptied, not only the affected key. Every profile is
			// reloaded on its next get.
			cacheService.clear(cacheId);
			// The member profile cache is cleared only when it is enabled. Callers have already
			// checked that the profile cache is enabled.
			if (cacheService.isEnabled(entitlementMemebercacheId)) {
				cacheService.clear(entitlementMemebercacheId);
			}
			// Due to some processing at the session level, some objects get re-cached only to be cleared
			// amd so forth so brute force by clearing the memory as well
			cacheService.getLocalCache().clear();
		} catch (CacheServiceException cse) {
			// A failure in any clear skips the clears after it, and the error is only logged.
			logError(thisMethod, cse);
		}
	}
}
