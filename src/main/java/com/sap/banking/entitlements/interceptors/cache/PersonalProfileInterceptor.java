package com.sap.banking.entitlements.interceptors.cache;

import com.galtezo.beans.SecureUser;
import com.galtezo.csil.beans.entitlements.EntitlementGroup;
import com.galtezo.csil.beans.entitlements.EntitlementProfile;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.galtezo.services.entitlements.interfaces.EntitlementsProfileService;
import com.sap.banking.common.cache.exceptions.CacheServiceException;
import com.sap.banking.common.constants.CacheConstants;
import com.sap.banking.common.interceptors.BaseCacheInterceptor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * This class is an interceptor for the EntitlementsProfileServiceImpl class. It contains methods to handle the caching of
 * member personal profiles.
 * 
 */
@Aspect
public class PersonalProfileInterceptor extends BaseCacheInterceptor {
	@Autowired
	@Qualifier("entitlementsProfileServiceRef")
	protected EntitlementsProfileService entitlementsProfileService;
	
	@Override
	public void initialize() {
		String thisMethod = "MemberPersonalProfileInterceptor.initialize";
		// Cache ID for the member personal profile
		cacheId = CacheConstants.ENTITLEMENT_USER_PERSONAL_PROFILE;
		initialized = true;
		logger.info(thisMethod + ": Initialization complete.");
	}
	
	/**
	 * For personal channel group creation calls lock the member's cache entry, perform the creation and
	 * clear the child profiles of the cached member personal profile, if any.
	 * 
	 * @param joinPoint
	 *            Represents the target method being intercepted as well as its parameters
	 * @return The entitlement group returned from the method call.
	 * @throws CacheServiceException
	 *             If the operation has trouble acquiring or releasing the write lock.
	 */
	@Around("execution(public * com.galtezo.services.entitlements.EntitlementsProfileServiceImpl.createPersonalChannelGroup(..))")
	public EntitlementGroup createPersonalChannelGroup(ProceedingJoinPoint joinPoint)
			throws CacheServiceException, Throwable {
		String thisMethod = "MemberPersonalProfileInterceptor.getMemberPersonalProfile";

		// If the caching is turned off, just call the original method
		if (!cacheService.isEnabled(cacheId)) {
			// With caching disabled the target is called directly, without locking the member
			// entry.
			return (EntitlementGroup) joinPoint.proceed();
		}
		// check the initialization
		checkCacheServiceInit();

		// Get the parameters used to call the service method
		Object[] args = joinPoint.getArgs();
		// Each parameter is cast to its expected type.
		SecureUser sUser = (SecureUser) args[0];
		// Arguments are read by position. The member ID is the second argument and serves as the
		// cache key for the personal profile.
		String memberId = (String) args[1];
		String personalProfileGroupId = (String) args[2];
		String channelId = (String) args[3];
		EntitlementProfile personalProfile = null;


		/*
		 * The member ID is the key of the member personal profile in the cache. It is locked while
		 * the group is created so that no other thread changes the cached profile meanwhile.
		 */
		String cacheKey = memberId;
		/*
		 * Use a try..catch...finally block. This is useful to ensure locks on the cache are always
		 * released (even if there is an underlying JAVA Errors).
		 */
		EntitlementGroup createdGroup = null;
		// The write lock on the member ID is held across the target call and the cache update.
		// Another thread locking the same member waits until both are done.
		try {
			// Block by lock for the database transaction.
			cacheService.getWriteLock(cacheId, memberId);
			// allow the operation to be performed
			createdGroup = (EntitlementGroup) joinPoint.proceed();
			// retrieve the cached member personal profile
			personalProfile = (EntitlementProfile) cacheService.get(cacheId, memberId);

			// Only the child profiles are dropped, and the rest of the cached profile is written
			// back. A member with no cached profile is left uncached.
			if (personalProfile != null) {
				//clear the child profiles
				personalProfile.setChildProfiles(null);
				cacheService.put(cacheId, memberId, personalProfile);
			}
		} catch (CacheServiceException cse) {
			// A cache failure is logged and propagated to the caller.
			logError(thisMethod, cse);
			throw cse;
		} catch (ProfileException pe) {
			// this is a kind of BPR Error Catching. Need to propagate this exception to the
			// java layers,so that it can be in turn routed to BPR. Hence, Profile exception is
			// thrown back from here to the javalayers, leaving the normal cache mechanism.
			// This exception is thrown back to the aspect on the top.
			throw pe;
		} finally {
			try {
				// The release is skipped when the key is not locked, for example when getWriteLock
				// itself failed.
				if (memberId != null && cacheService.isKeyLocked(cacheId, memberId))
					cacheService.releaseLock(cacheId, memberId);
			} catch (CacheServiceException cse) {
				logger.error(thisMethod, cse);
			}
		}

		return createdGroup;
	}

}
