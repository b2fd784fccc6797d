/*
 * Caches entitlement profiles in the profile cache, keyed by the profile id string. Reads serve
 * user and consumer profiles from their own entry and channel profiles from the children of their
 * cached parent profile. Deletes and modifies evict entries before calling the target. Every
 * advice first checks that its cache is enabled and otherwise passes straight through to the
 * target. initialize must run before any advised call, since the advice reads cacheId.
 */
package com.sap.banking.commonutil.interceptors.cache;

import com.galtezo.csil.beans.entitlements.EntitlementGroup;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.EntitlementProfile;
import com.galtezo.csil.beans.entitlements.EntitlementProfiles;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementAdapter;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementProfileAdapter;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.sap.banking.common.cache.exceptions.CacheServiceException;
import com.sap.banking.common.constants.CacheConstants;
import com.sap.banking.common.interceptors.BaseCacheInterceptor;
import com.sap.banking.commonutil.beans.entitlements.Features;

import java.util.Iterator;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Entitlement profile interceptor class definition.
 * This class caches entitlement profiles, keyed by profile id, and evicts them
 * (and their cached features) when profiles are modified or deleted.
 */
@Aspect
public class EntitlementProfileInterceptor extends BaseCacheInterceptor
{

	@Autowired @Qualifier("entitlementProfileAdapterRef")
	private EntitlementProfileAdapter entitlementsProfileAdapter;
	
	/**
	 * Looks up the entitlement group behind a profile id; the group type decides how
	 * getEntitlementProfile treats the profile.
	 */
	@Autowired @Qualifier("entitlementAdapterImpl")
	private EntitlementAdapter entitlementAdapter;
	
	/**
	 * The member cache is read by getAllEntitlementProfiles to find a member's profile id, and a
	 * profile's entry in the feature cache is evicted when that profile is deleted.
	 */
	String profileMemberCacheId = CacheConstants.ENTITLEMENT_USER_PROFILE;
	String profileFeatureCacheId = CacheConstants.ENTITLEMENT_PROFILE_FEATURE;
	
	/**
     * Sets the cache this interceptor works on and marks it as initialized.
     */
    public void initialize()
    {
    	final String thisMethod = "EntitlementProfileInterceptor.initialize";
    	
         // Every advice below passes cacheId to the cache service, so this must be set before any
         // advised call reaches the cache.
         cacheId = CacheConstants.ENTITLEMENT_PROFILE;
         initialized = true;
         logger.info(thisMethod + ": Initialization complete.");
    }
	
	 /**
     * Interceptor for EntitlementProfileAdapterImpl.getEntitlementProfile(String). 
     * 
     * @param pjp
     * @return EntitlementProfile
     * @throws CacheServiceException
     * @throws Throwable
     */
    @Around("execution(public * com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapterImpl.getEntitlementProfile(String))")
    public EntitlementProfile getEntitlementProfile(final ProceedingJoinPoint pjp) throws CacheServiceException, Throwable    
    {
    	final String thisMethod = "EntitlementProfileInterceptor.getEntitlementProfile";

	    // A disabled profile cache means no lookup and no locking, only the target call.
	    if(!cacheService.isEnabled(cacheId)){
	    	return (EntitlementProfile)pjp.proceed();
	    }
	    
	    checkCacheServiceInit();
		
        //method args
        final Object[] args = pjp.getArgs();
        String profileId = (String) args [0];
        EntitlementProfile returnEntitlementProfile = null;
        
		try
		{
			// Keyed by the id string exactly as passed in, such as "1042"; a hit returns at once
			// without looking up the group type.
			returnEntitlementProfile = (EntitlementProfile)cacheService.get(cacheId, profileId);
			if(returnEntitlementProfile != null)
			{
				return returnEntitlementProfile;
			}
			EntitlementGroup entGroup = null;
			try{
				// parseInt throws NumberFormatException for a non-numeric id, which is not caught
				// here; a failed group lookup is rethrown as a new EntitlementException with code
				// 39 and a fixed message.
				entGroup = entitlementAdapter.getEntitlementGroup(Integer.parseInt(profileId));
			}catch(EntitlementException e){
				 throw new EntitlementException(thisMethod + "- getEntitlementGroup", 39, "Entitlement profile not found.");
			}
			//if Channel profile: need to find cross_profile first...can there  be the valid case when cross profile gets flushed out of cache while child isn't?
			if("ChannelProfile".equalsIgnoreCase(entGroup.getEntGroupType())){
				boolean foundchannelProfile = false;
				EntitlementProfile crossProfile = (EntitlementProfile)cacheService.get(cacheId, Integer.toString(entGroup.getParentId()));
				//if cross profile found in the cache -- look for the channel profile among its children.
				if(crossProfile != null){
					if(crossProfile.getChildProfiles()!= null && !crossProfile.getChildProfiles().isEmpty()){
						for(Iterator i = crossProfile.getChildProfiles().iterator(); i.hasNext();){
							EntitlementProfile channelProfile = (EntitlementProfile)i.next();
							// Ids are matched ignoring case, so "1042" matches a child whose id is
							// "1042".
							if(profileId != null && profileId.equalsIgnoreCase(channelProfile.getProfileId())){
								returnEntitlementProfile = channelProfile;
								foundchannelProfile = true;
								break;
							}
						}
					}
					//if channel profile is not found in the cross profile -- return from the database...
					if(!foundchannelProfile){
						// A cached parent that lacks this child is treated as stale and evicted so
						// a later read reloads it, and this call goes to the target.
						cacheService.remove(cacheId, crossProfile.getProfileId());
						return (EntitlementProfile)pjp.proceed();
					}
				}else{
					return (EntitlementProfile)pjp.proceed();
				}
			}else if("UserProfile".equalsIgnoreCase(entGroup.getEntGroupType()) || "ConsumerProfile".equalsIgnoreCase(entGroup.getEntGroupType())){
				// Only user and consumer profiles are cached under their own id; the target is
				// called first, and a null result is not cached.
				returnEntitlementProfile = (EntitlementProfile) pjp.proceed();
				if (returnEntitlementProfile != null)
				{
					// This is the only branch that takes the write lock, which is why the finally
					// block checks isKeyLocked before releasing.
					cacheService.getWriteLock(cacheId, profileId);
					cacheService.put(cacheId, profileId, returnEntitlementProfile);
				}
		    }else{ //Cross profile, etc.
		    	// Other group types, such as cross profiles, are not cached by this advice and go
		    	// to the target.
		    	return (EntitlementProfile)pjp.proceed();
		    }
		} catch (CacheServiceException cache) {
			// On a cache failure the error is only logged and the call falls back to the target.
			logError(thisMethod, cache);
			returnEntitlementProfile = (EntitlementProfile)pjp.proceed();
		} catch (ProfileException dataEx) {
			throw dataEx;
		} finally {
			try
			{
				if (profileId != null && cacheService.isKeyLocked(cacheId, profileId)) 
				{
					cacheService.releaseLock(cacheId, profileId);
				}
			} catch (CacheServiceException cache)
			{
				logError("The following cache service exception can be safely ignored.", cache);
			}
		}
		return returnEntitlementProfile;    
    }
    
    @Around("execution(public * com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapterImpl.getAllEntitlementProfiles(com.galtezo.csil.beans.entitlements.EntitlementGroupMember))")
    public EntitlementProfiles getAllEntitlementProfiles(final ProceedingJoinPoint pjp) throws CacheServiceException, Throwable    
    {
    	final String thisMethod = "EntitlementProfileInterceptor.getEntitlementProfile";

	    if(!cacheService.isEnabled(cacheId)){
	    	return (EntitlementProfiles)pjp.proceed();
	    }
	    // Both caches must be enabled because the lookup goes from member to profile id to
	    // profile.
	    if(!cacheService.isEnabled(profileMemberCacheId)){
	    	return (EntitlementProfiles)pjp.proceed();
	    }
	    
	    checkCacheServiceInit();
		
        //method args
        final Object[] args = pjp.getArgs();
        EntitlementGroupMember member = (EntitlementGroupMember) args [0];
        EntitlementProfiles returnEntitlementProfiles = null;
        boolean foundinCache = false;
		try
		{
			// The member cache is keyed by member id and holds the member's profile id; the
			// profile itself comes from the profile cache.
			EntitlementGroupMember returnEntitlementGroupMember = (EntitlementGroupMember)cacheService.get(profileMemberCacheId, member.getId());
			if(returnEntitlementGroupMember != null && returnEntitlementGroupMember.getEntProfileId() != null){
				EntitlementProfile returnEntitlementProfile=(EntitlementProfile)cacheService.get(cacheId, returnEntitlementGroupMember.getEntProfileId());
				// A cached profile counts only if its numeric id is positive; the result then
				// wraps that single profile, so a member with profile "1042" yields a one-item
				// EntitlementProfiles.
				if(returnEntitlementProfile != null && returnEntitlementProfile.getProfileIdValue() > 0){
					returnEntitlementProfiles = new EntitlementProfiles();
					returnEntitlementProfiles.add(returnEntitlementProfile);
					foundinCache = true;
				}
			}
			// A miss in either cache goes to the target, and its result is not put into either
			// cache.
			if(!foundinCache){
				returnEntitlementProfiles = (EntitlementProfiles) pjp.proceed();
			}
		} catch (CacheServiceException cache) {
			logError(thisMethod, cache);
			returnEntitlementProfiles = (EntitlementProfiles)pjp.proceed();
		} catch (ProfileException dataEx) {
			throw dataEx;
		}
		// No lock is taken in this read path, so no finally block is needed.
		return returnEntitlementProfiles;    
    }
    @Around("execution(public * com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapterImpl.deleteEntitlementProfile(..))")
    public boolean deleteEntitlementProfile(final ProceedingJoinPoint pjp) throws CacheServiceException, Throwable
    {
    	final String thisMethod = "EntitlementProfileInterceptor.deleteEntitlementProfile";
    	
    	boolean deleted = false;

	    if(!cacheService.isEnabled(cacheId)){
	    	return (Boolean)pjp.proceed();
	    }
	    
	    checkCacheServiceInit();
		
        //method args
        final Object[] args = pjp.getArgs();        
        EntitlementProfile deleteProfile = (EntitlementProfile) args [0];
        // Taken before the variable is reused for the cached copy, which may be null.
        String profileId = deleteProfile.getProfileId();
        
		try
		{
			// The profile entry and the feature entry under the same id are both evicted before
			// the target runs, and no lock is held while doing so.
			deleteProfile = (EntitlementProfile)cacheService.get(cacheId, deleteProfile.getProfileId());
			if(deleteProfile != null)
			{
				cacheService.remove(cacheId, deleteProfile.getProfileId());
			}
			Features features = (Features) cacheService.get(profileFeatureCacheId, profileId);			
			if(features != null){
				cacheService.remove(profileFeatureCacheId, profileId);
			}
			// The target's Boolean is returned as is, whether or not anything was cached.
			deleted = (Boolean)pjp.proceed();
		
		} catch (CacheServiceException cache) {
			logError(thisMethod, cache);
			deleted = (Boolean)pjp.proceed();
		} 
		catch (ProfileException dataEx) {
			throw dataEx;
		}
		return deleted;    
    }
    @Around("execution(public * com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapterImpl.modifyEntitlementProfile(..))")
    public EntitlementProfile modifyEntitlementProfile(final ProceedingJoinPoint pjp) throws CacheServiceException, Throwable
    {
    	final String thisMethod = "EntitlementProfileInterceptor.deleteEntitlementProfile";
    	
    	EntitlementProfile modifiedProfile = null;

	    if(!cacheService.isEnabled(cacheId)){
	    	return (EntitlementProfile)pjp.proceed();
	    }
	    
	    checkCacheServiceInit();
		
        //method args
        final Object[] args = pjp.getArgs();        
        modifiedProfile = (EntitlementProfile) args [0];
        EntitlementProfile cacheProfile = null;
        
		try
		{
			// Only the profile entry is evicted on modify; cached features for the profile stay in
			// place.
			cacheProfile = (EntitlementProfile)cacheService.get(cacheId, modifiedProfile.getProfileId());
			if(cacheProfile != null)
			{
				cacheService.remove(cacheId, cacheProfile.getProfileId());				
			}
			// The profile returned by the target, not the argument, is what the caller gets, and
			// it is not put back into the cache.
			modifiedProfile = (EntitlementProfile)pjp.proceed();
		} catch (CacheServiceException cache) {
			logError(thisMethod, cache);
			modifiedProfile = (EntitlementProfile)pjp.proceed();
		} 
		catch (ProfileException dataEx) {
			throw dataEx;
		}
		return modifiedProfile;    
    }
}
