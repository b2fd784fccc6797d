package com.sap.banking.commonutil.interceptors.cache;

import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.EntitlementProfile;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.sap.banking.common.cache.constants.CacheOperations;
import com.sap.banking.common.cache.exceptions.CacheServiceException;
import com.sap.banking.common.constants.CacheConstants;
import com.sap.banking.common.interceptors.BaseCacheInterceptor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * The EntitlementMemberProfileInterceptor class implements cache enablement for
 * entitlement group member objects.
 */

@Aspect
public class EntitlementMemberProfileInterceptor extends BaseCacheInterceptor {

	/**
	 * These cache ids are set in initialize and stay null until then.
	 */
	String profileCacheId = null;
	String personalMemberProfile = null;

	/**
	 * Initializes the entitlement member profile interceptor.
	 */
	@Override
	public void initialize() {

		String thisMethod = "EntitlementMemberProfileInterceptor.initialize";

		/* Cache ids used by this interceptor. */
		cacheId = CacheConstants.ENTITLEMENT_USER_PROFILE;
		profileCacheId = CacheConstants.ENTITLEMENT_PROFILE;
		personalMemberProfile = CacheConstants.ENTITLEMENT_USER_PERSONAL_PROFILE;
		initialized = true;
		logger.info(thisMethod + ": Initialization complete.");
	}

	/**
	 * Caches entitlement group member profile.
	 * 
	 * @param joinPoint
	 *            Object containing proceed information for the join point.
	 * @return The entitlement group member with its profile.
	 * @throws ProfileException
	 *             if something went wrong with the adapter or service call.
	 * @throws CacheServiceException
	 *             if something related to the cache service went wrong.
	 * @throws Throwable
	 *             Thrown if something went wrong with the service/adapter.
	 */
	@Around("execution(public * com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapterImpl.getEntitlementProfileAsMember(..)))")
	public EntitlementGroupMember getEntitlementProfileAsMember(final ProceedingJoinPoint joinPoint)
			throws CacheServiceException, Throwable {

		// Read-through cache keyed by member id, with a double-checked lookup. A miss takes the
		// key's write lock and reads again, so a value loaded meanwhile by another caller is
		// reused rather than fetched twice.
		final String thisMethod = "EntitlementMemberProfileInterceptor.getEntitlementProfileAsMember";

		// Check whether cache service is enabled or not at subsystem level
		if (!cacheService.isEnabled(cacheId)) {
			// Cache service is not enabled. Proceed with adapter method call.
			return (EntitlementGroupMember) joinPoint.proceed();
		}

		// Check whether the cache service is initialized or not
		checkCacheServiceInit();

		// Get all arguments passed to this method. Args[0] is the group member
		// whose profile needs to be fetched.
		Object[] args = joinPoint.getArgs();

		EntitlementGroupMember entitlementGroupMember = (EntitlementGroupMember) args[0];
		// The member id is the cache key. The update and remove methods below evict by this same
		// id.
		String entitlementGroupMemberCacheKey = entitlementGroupMember.getId();

		EntitlementGroupMember returnEntitlementGroupMember = null;

		// Try fetching the EntitlementGroupMember object from cache
		try {
			returnEntitlementGroupMember = (EntitlementGroupMember) cacheService.get(cacheId,
					entitlementGroupMemberCacheKey);

			if (returnEntitlementGroupMember == null) {
				// Acquire Write lock
				cacheService.getWriteLock(cacheId, entitlementGroupMemberCacheKey);
				returnEntitlementGroupMember = (EntitlementGroupMember) cacheService.get(cacheId,
						entitlementGroupMemberCacheKey);
				if (returnEntitlementGroupMember != null) {
					logEvent(CacheOperations.HIT, thisMethod, entitlementGroupMemberCacheKey);
					return returnEntitlementGroupMember;
				}
				// Cache : Miss
				logEvent(CacheOperations.MISS, thisMethod, entitlementGroupMemberCacheKey);
				returnEntitlementGroupMember = (EntitlementGroupMember) joinPoint.proceed();
				// A member whose group id is 0 or less is returned but not cached, so it is loaded
				// again on every call.
				if (returnEntitlementGroupMember != null && returnEntitlementGroupMember.getEntitlementGroupId() > 0) {
					if (returnEntitlementGroupMember != null) {
						cacheService.put(cacheId, entitlementGroupMemberCacheKey, returnEntitlementGroupMember);
					}
				} else {
					logger.error(" Entitelement Group Id id 0 for profile member " + entitlementGroupMember.getId()
							+ "Please check the issue");
					return returnEntitlementGroupMember;
				}
			} else {
				// Cache : HIT
				logEvent(CacheOperations.HIT, thisMethod, entitlementGroupMemberCacheKey);
			}
		} catch (CacheServiceException e) {
			logError(thisMethod, e);

			// When the cache fails, the adapter result is returned without being cached.
			returnEntitlementGroupMember = (EntitlementGroupMember) joinPoint.proceed();
			return returnEntitlementGroupMember;
		} catch (ProfileException ex) {
			throw ex;
		} finally {
			// This runs on every exit, including the early return after the second lookup. The
			// lock is released only when the key is reported locked.
			try {
				// Release Write Lock on cache if its held by local key
				if (entitlementGroupMemberCacheKey != null
						&& cacheService.isKeyLocked(cacheId, entitlementGroupMemberCacheKey))
					cacheService.releaseLock(cacheId, entitlementGroupMemberCacheKey);
			} catch (CacheServiceException cse) {
				// Write lock release failed. Log the error on server console
				logError("The following cache service exception can be safely ignored.", cse);
			}
		}

		return returnEntitlementGroupMember;
	}

	/**
	 * Evicts the member's cached entry, keyed by the profile's member id, before the write so that
	 * the next read reloads it. If the cache fails, the write still proceeds.
	 */
	@Around("execution(public * com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapterImpl.setEntitlementProfile(..)))")
	public void setEntitlementProfile(final ProceedingJoinPoint joinPoint) throws CacheServiceException, Throwable {

		final String thisMethod = "EntitlementMemberProfileInterceptor.setMemberForEntitlementProfile";

		try {
			// Check whether cache service is enabled or not at subsystem level
			if (!cacheService.isEnabled(cacheId)) {
				// Cache service is not enabled. Proceed with adapter method
				// call.
				joinPoint.proceed();
			} else {
				// Get all arguments passed to this method. Args[0] is the
				// entitlement profile whose member needs to be removed from
				// the cache.
				Object[] args = joinPoint.getArgs();
				EntitlementProfile entitlementProfile = (EntitlementProfile) args[0];

				cacheService.remove(cacheId, entitlementProfile.getMemberId());
				joinPoint.proceed();
			}
		} catch (CacheServiceException e) {
			logError(thisMethod, e);

			// Cache operation failed. Proceed with adapter method call.

			joinPoint.proceed();
		} catch (ProfileException ex) {
			throw ex;
		}
	}

	/**
	 * Evicts the member from the user profile cache and, when enabled, the personal profile cache.
	 * The personal cache is evicted even when the user profile cache is disabled.
	 */
	@Around("execution(public * com.galtezo.efs.adapters.entitlements.EntitlementAdapterImpl.updateEntitlementProfile(..)))")
	public void updateEntitlementProfile(final ProceedingJoinPoint joinPoint) throws CacheServiceException, Throwable {

		final String thisMethod = "EntitlementMemberProfileInterceptor.updateEntitlementProfile";

		try {
			// Get all arguments passed to this method. Args[1] is the
			// entitlement profile whose member needs to be removed from the
			// cache.
			Object[] args = joinPoint.getArgs();
			EntitlementGroupMember entitlementGroupMember = (EntitlementGroupMember) args[0];

			// Args[1] must be the EntitlementProfile. Its member id is the key in both caches.
			EntitlementProfile entitlementProfile = (EntitlementProfile) args[1];

			if (!cacheService.isEnabled(cacheId)) {
				if (cacheService.isEnabled(personalMemberProfile)) {
					cacheService.remove(personalMemberProfile, entitlementProfile.getMemberId());
				}
				// Cache service is not enabled. Proceed with adapter
				// method
				// call.
				joinPoint.proceed();
			} else {
				cacheService.remove(cacheId, entitlementProfile.getMemberId());
				if (cacheService.isEnabled(personalMemberProfile)) {
					cacheService.remove(personalMemberProfile, entitlementProfile.getMemberId());
				}
				joinPoint.proceed();
			}
		} catch (CacheServiceException e) {
			logError(thisMethod, e);

			// Cache operation failed. Proceed with adapter method call.

			joinPoint.proceed();
		} catch (ProfileException ex) {
			throw ex;
		}
	}

	/**
	 * Cache exceptions are not caught here. If remove throws, the exception propagates and the
	 * adapter call does not run.
	 */
	@Around("execution(public * com.galtezo.efs.adapters.entitlements.EntitlementAdapterImpl.removeAllEntitlementProfilesOfMember(..)))")
	public void removeAllEntitlementProfilesOfMember(final ProceedingJoinPoint joinPoint)
			throws CacheServiceException, Throwable {

		final String thisMethod = "EntitlementMemberProfileInterceptor.removeAllEntitlementProfilesOfMember";

		// Check whether cache service is enabled or not at subsystem level
		if (!cacheService.isEnabled(cacheId)) {
			// Cache service is not enabled. Proceed with adapter method call.
			joinPoint.proceed();
		} else {
			// Get all arguments passed to this method. Args[0] is the group
			// member whose profile needs to be removed from the cache.
			Object[] args = joinPoint.getArgs();
			EntitlementGroupMember entitlementGroupMember = (EntitlementGroupMember) args[0];

			cacheService.remove(cacheId, entitlementGroupMember.getId());
			joinPoint.proceed();
		}
	}

	@Around("execution(public * com.galtezo.efs.adapters.entitlements.EntitlementAdapterImpl.removeEntitlementProfile(..)))")
	public void removeEntitlementProfile(final ProceedingJoinPoint joinPoint) throws CacheServiceException, Throwable {

		final String thisMethod = "EntitlementMemberProfileInterceptor.removeEntitlementProfile";

		try {
			// Check whether cache service is enabled or not at subsystem level
			if (!cacheService.isEnabled(cacheId)) {
				// Cache service is not enabled. Proceed with adapter method
				// call.
				joinPoint.proceed();
			} else {
				// Get all arguments passed to this method. Args[0] is the
				// group
				// member whose profile needs to be removed from the cache.
				Object[] args = joinPoint.getArgs();
				EntitlementGroupMember entitlementGroupMember = (EntitlementGroupMember) args[0];

				cacheService.remove(cacheId, entitlementGroupMember.getId());
				joinPoint.proceed();
			}
		} catch (CacheServiceException e) {
			logError(thisMethod, e);

			// Cache operation failed. Proceed with adapter method call.

			joinPoint.proceed();
		} catch (ProfileException ex) {
			throw ex;
		}
	}

	/**
	 * Proceeds with the called method and then purges the cache
	 * 
	 * @param joinPoint
	 *            - JoinPoint of called method
	 * @param thisMethod
	 *            - Current method name
	 * @throws Throwable
	 *             - when something goes wrong
	 */
	private void manageEntitlementProfileCache(final ProceedingJoinPoint joinPoint, String thisMethod) throws Throwable {
		// The call runs before the purge, so a failing call leaves the cache untouched. Purge
		// failures are only logged.
		joinPoint.proceed();
		try {
			checkCacheServiceInit();
			// Clear entire cache
			clearCache();
		} catch (CacheServiceException ce) {
			logError(thisMethod, ce.getMessage());
		}
	}

	/**
	 * Clears entire cache
	 */
	private void clearCache() {
		final String thisMethod = "EntitlementMemberProfileInterceptor.clearCache";
		try {
			cacheService.clear(cacheId);
			cacheService.getLocalCache().clear();
		} catch (CacheServiceException e) {
			logError(thisMethod, e);
		}
	}
}
