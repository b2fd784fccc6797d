package com.sap.banking.commonutil.interceptors.cache;

import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementProfileAdapter;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.sap.banking.common.cache.constants.CacheOperations;
import com.sap.banking.common.cache.exceptions.CacheServiceException;
import com.sap.banking.common.constants.CacheConstants;
import com.sap.banking.common.interceptors.BaseCacheInterceptor;
import com.sap.banking.commonutil.beans.entitlements.Feature;
import com.sap.banking.commonutil.beans.entitlements.Features;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Entitlement profile feature interceptor class definition.
 * This class caches the features of entitlement profiles, keyed by profile id,
 * and evicts them when the profile's features are changed.
 */
@Aspect
public class EntitlementProfileFeatureInterceptor extends BaseCacheInterceptor
{

	/**
	 * The adapter getProfileFeature uses to load a profile's whole feature set, so that a
	 * single-feature lookup can fill the per-profile cache entry.
	 */
	@Autowired @Qualifier("entitlementProfileAdapterRef")
	private EntitlementProfileAdapter entitlementsProfileAdapter;
	
	/**
     * Sets the cache this interceptor works on and marks it as initialized.
     */
    public void initialize()
    {
    	final String thisMethod = "EntitlementProfileInterceptor.initialize";
    	
         // Every method in this class reads or evicts this cache. Entries are keyed by the profile
         // id as a decimal string.
         cacheId = CacheConstants.ENTITLEMENT_PROFILE_FEATURE;
         initialized = true;
         logger.info(thisMethod + ": Initialization complete.");
    }
	
	 /**
     * Interceptor for EntitlementProfileAdapterImpl.getFeatures(..). 
     * 
     * @param pjp
     * @return Features
     * @throws CacheServiceException
     * @throws Throwable
     */
    @Around("execution(public * com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapterImpl.getFeatures(..))")
    public Features getFeatures(final ProceedingJoinPoint pjp) throws CacheServiceException, Throwable    
    {
    	final String thisMethod = "EntitlementProfileInterceptor.getEntitlementProfile";

	    // When caching is disabled, the call goes straight to the adapter and no lock is taken.
	    if(!cacheService.isEnabled(cacheId)){
	    	return (Features)pjp.proceed();
	    }
	    
	    checkCacheServiceInit();
		
        //method args
        final Object[] args = pjp.getArgs();
	    // The first argument must be the int profile id. Unboxing a null argument throws before
	    // any lock is taken.
	    int profileId = (Integer) args [0];
	    // For example, profile 1001 is cached under "1001", which is the same key the eviction
	    // methods below remove.
	    String cacheKey = Integer.toString(profileId);
	    Features features = null;
	    
		try
		{
			/*
			 * The rule of thumb with cache is to always check the cache first and NOT break out
			 * to the data store unless explicitly told to do so.  We know we found it in the cache 
			 * only if we return with a non-null object. 
			 */

			features = (Features) cacheService.get(cacheId, cacheKey);
			// This fast path takes no lock. A null result counts as absent, so the profile is
			// loaded again under the lock.
			if (features != null) {
				return features;
			}  
			
			// get the lock to this cache entry, if not in cache

			cacheService.getWriteLock(cacheId, cacheKey);

			/*
			 * Check one more time to make sure someone else has not put the item into cache
			 * while we were waiting for the lock.
			 */

			features = (Features) cacheService.get(cacheId, cacheKey);
			// The second check under the write lock means concurrent misses for one profile load
			// from the data store only once.
			if (features == null) {
				logEvent(CacheOperations.MISS, thisMethod, cacheKey);
				features = (Features) pjp.proceed();
				cacheService.put(cacheId, cacheKey, features);
			} else {
				logEvent(CacheOperations.HIT, thisMethod, cacheKey);
			}

		} catch (CacheServiceException cache) {
			logError(thisMethod, cache);
			features = (Features) pjp.proceed();
		} catch (ProfileException dataEx) {
			// Data-store errors propagate unchanged; only cache errors fall back to the
			// intercepted call.
			throw dataEx;
		} finally {
			// This also runs after the lock-free return above, so a lock is released only when
			// this key is currently locked.
			try {
				if (cacheKey != null && cacheService.isKeyLocked(cacheId, cacheKey)) {
					cacheService.releaseLock(cacheId, cacheKey);
				}
			} catch (CacheServiceException cache) {
				// A failure to release is only logged, so it cannot replace the returned value or
				// an exception already thrown.
				logError("The following cache service exception can be safely ignored.", cache);
			}
		}

		return features;    
    }
    
    /**
     * Interceptor for public Feature getProfileFeature(int profileID, int featureID).
     * 
     * @param pjp
     * @return Feature
     * @throws CacheServiceException
     * @throws Throwable
     */
    @Around("execution(public * com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapterImpl.getProfileFeature(..))")
    public Feature getProfileFeature(final ProceedingJoinPoint pjp) throws CacheServiceException, Throwable    
    {
    	final String thisMethod = "EntitlementProfileInterceptor.getEntitlementProfile";

	    if(!cacheService.isEnabled(cacheId)){
	    	return (Feature)pjp.proceed();
	    }
	    
	    checkCacheServiceInit();
		
        //method args
        final Object[] args = pjp.getArgs();
        int profileId = (Integer) args [0];
        // The arguments are (profileId, featureId). The cache holds a profile's full Features
        // rather than single features, so the key uses the profile id alone.
        int featureId = (Integer) args [1];
        String cacheKey = Integer.toString(profileId);
	    Features features = null;
	    Feature feature = null;
	    
		try
		{
			/*
			 * The rule of thumb with cache is to always check the cache first and NOT break out
			 * to the data store unless explicitly told to do so.  We know we found it in the cache 
			 * only if we return with a non-null object. 
			 */

			features = (Features) cacheService.get(cacheId, cacheKey);
			if (features == null) 
			{
				// get the lock to this cache entry, if not in cache
				cacheService.getWriteLock(cacheId, cacheKey);

				/*
				 * Check one more time to make sure someone else has not put the item into cache
				 * while we were waiting for the lock.
				 */
				features = (Features) cacheService.get(cacheId, cacheKey);
				if (features != null) 
				{
					logEvent(CacheOperations.HIT, thisMethod, cacheKey);
				}
				logEvent(CacheOperations.MISS, thisMethod, cacheKey);
				// The whole set is loaded through the adapter, not proceed(), because proceed()
				// returns only one Feature. Storing it under the shared key also serves
				// getFeatures.
				features = entitlementsProfileAdapter.getFeatures(profileId, null);
				cacheService.put(cacheId, cacheKey, features);
			}
			// The requested feature is picked from the set. If the set is still null, the
			// intercepted call answers instead.
			if (features != null) 
			{
				feature = features.getById(featureId);
			}
			else
			{
				feature = (Feature) pjp.proceed();
			}
		} catch (CacheServiceException cache) {
			logError(thisMethod, cache);
			feature = (Feature) pjp.proceed();
		}
		finally 
		{
			// No null check is needed here, because the key always comes from an int.
			releaseLock(cacheKey);
		}
		return feature;    
    }
    
    /**
     * This evicts the profile's cached features before the change is written, so the next read
     * reloads them. The first argument is taken as the profile id.
     */
    @Around("execution(public * com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapterImpl.linkFeaturesToProfile(..))")
    public void linkFeaturesToProfile(final ProceedingJoinPoint pjp) throws CacheServiceException, Throwable    
    {
    	final String thisMethod = "EntitlementProfileInterceptor.linkFeaturesToProfile";

	    if(!cacheService.isEnabled(cacheId)){
	    	pjp.proceed();
	    	return;
	    }
	    
	    checkCacheServiceInit();
		
        //method args
        final Object[] args = pjp.getArgs();
        int profileGroupId = (Integer) args [0];
	    String cacheKey = Integer.toString(profileGroupId);
	    Features features = null;
	    
		try
		{
			// Readers that miss wait on this lock, so none can cache the old set while the change
			// is written.
			cacheService.getWriteLock(cacheId, cacheKey);
			features = (Features)cacheService.get(cacheId, cacheKey);
			if(features != null){
				cacheService.remove(cacheId, cacheKey);
			}
			// The write runs after eviction. If it fails, the entry simply stays evicted and is
			// reloaded on the next read.
			pjp.proceed();
		}
		catch (CacheServiceException cache) 
		{
			logError(thisMethod, cache);
			// On a cache failure the change is still written, whether or not the entry was
			// removed.
			pjp.proceed();
		}
		catch (ProfileException dataEx) 
		{
			throw dataEx;
		}
		finally 
		{
			releaseLock(cacheKey);
		}
    }
    /**
     * Evicts the cached features before modifying them, using the same key rule as
     * linkFeaturesToProfile.
     */
    @Around("execution(public * com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapterImpl.modifyFeaturesToProfile(..))") 
    public void modifyFeaturesToProfile(final ProceedingJoinPoint pjp) throws CacheServiceException, Throwable    
    {
    	final String thisMethod = "EntitlementProfileInterceptor.modifyFeaturesToProfile";

	    if(!cacheService.isEnabled(cacheId)){
	    	pjp.proceed();
	    	return;
	    }
	    
	    checkCacheServiceInit();
		
        //method args
        final Object[] args = pjp.getArgs();
        int profileGroupId = (Integer) args [0];
	    String cacheKey = Integer.toString(profileGroupId);
	    Features features = null;
	    
		try
		{
			// Held until the change is written, as in linkFeaturesToProfile.
			cacheService.getWriteLock(cacheId, cacheKey);
			features = (Features) cacheService.get(cacheId, cacheKey);
			if(features != null){
				cacheService.remove(cacheId, cacheKey);
			}
			pjp.proceed();
		} catch (CacheServiceException cache) {
			logError(thisMethod, cache);
			pjp.proceed();
		} catch (ProfileException dataEx) {
			throw dataEx;
		}
		finally 
		{
			releaseLock(cacheKey);
		}
    }
    /**
     * Evicts the cached features before deleting them, using the same key rule.
     */
    @Around("execution(public * com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapterImpl.deleteProfileFeatures(..))")
    public void deleteProfileFeatures(final ProceedingJoinPoint pjp) throws CacheServiceException, Throwable    
    {
    	final String thisMethod = "EntitlementProfileInterceptor.deleteProfileFeatures";

	    if(!cacheService.isEnabled(cacheId)){
	    	pjp.proceed();
	    	return;
	    }
	    
	    checkCacheServiceInit();
		
        //method args
        final Object[] args = pjp.getArgs();
        int profileGroupId = (Integer) args [0];
	    String cacheKey = Integer.toString(profileGroupId);
	    Features features = null;
	    
		try
		{
			// Held until the change is written, as in linkFeaturesToProfile.
			cacheService.getWriteLock(cacheId, cacheKey);
			features = (Features) cacheService.get(cacheId, cacheKey);
			if(features != null){
				cacheService.remove(cacheId, cacheKey);
			}
			pjp.proceed();
		} catch (CacheServiceException cache) {
			logError(thisMethod, cache);
			pjp.proceed();
		} catch (ProfileException dataEx) {
			throw dataEx;
		}
		finally 
		{
			releaseLock(cacheKey);
		}
    }
    /**
     * Evicts the cached features before removing the association. The Boolean result is unboxed,
     * so a null result would throw.
     */
    @Around("execution(public * com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapterImpl.deleteProfileFeatureAssociation(..))")
    public boolean deleteProfileFeatureAssociation(final ProceedingJoinPoint pjp) throws CacheServiceException, Throwable    
    {
    	final String thisMethod = "EntitlementProfileInterceptor.deleteProfileFeatureAssociation";
    	boolean returnVal=false;

	    if(!cacheService.isEnabled(cacheId)){
	    	returnVal = (Boolean)pjp.proceed();
	    	return returnVal;
	    }
	    
	    checkCacheServiceInit();
		
        //method args
        final Object[] args = pjp.getArgs();
        int profileGroupId = (Integer) args [0];
	    String cacheKey = Integer.toString(profileGroupId);
	    Features features = null;
	    
		try
		{
			// Held until the change is written, as in linkFeaturesToProfile.
			cacheService.getWriteLock(cacheId, cacheKey);
			features = (Features) cacheService.get(cacheId, cacheKey);
			if(features != null){
				cacheService.remove(cacheId, cacheKey);
			}
			returnVal = (Boolean)pjp.proceed();
		} catch (CacheServiceException cache) {
			logError(thisMethod, cache);
			returnVal = (Boolean)pjp.proceed();
		} catch (ProfileException dataEx) {
			throw dataEx;
		}
		finally 
		{
			releaseLock(cacheKey);
		}
		return returnVal;
    }

    /**
     * Releases the write lock on the profile's cached features, if the key is locked. A failure
     * is only logged.
     */
    private void releaseLock(String cacheKey)
    {
		try 
		{
			if (cacheService.isKeyLocked(cacheId, cacheKey)) 
			{
				cacheService.releaseLock(cacheId, cacheKey);
			}
		} 
		catch (CacheServiceException cache)
		{
			logError("The following cache service exception can be safely ignored.", cache);
		}
    }
}
