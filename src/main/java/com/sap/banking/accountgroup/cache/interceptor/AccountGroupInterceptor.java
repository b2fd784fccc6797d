/*
 * Around-advice for the account-group adapter bean named accountGroupAdapterRef keeps a cache of
 * account groups keyed by business directory id as a decimal string. The add, modify and delete
 * advice let the adapter call run first, then evict that key under a write lock and evict it again
 * through invalidateAccountGroupsCache. The read advice serves a non-empty cached value, otherwise
 * locks the key, checks again, calls the adapter and stores the result. All advice shares the
 * inherited cacheService, logger and cacheId, and cacheId and logger are set by initialize.
 */
package com.sap.banking.accountgroup.cache.interceptor;

import com.galtezo.beans.SecureUser;
import com.galtezo.beans.accountgroups.BusinessAccountGroup;
import com.galtezo.beans.accountgroups.BusinessAccountGroups;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.sap.banking.common.cache.beans.CacheNotification;
import com.sap.banking.common.cache.constants.CacheOperations;
import com.sap.banking.common.cache.exceptions.CacheServiceException;
import com.sap.banking.common.cache.wizard.constants.CollectionNames;
import com.sap.banking.common.constants.CacheConstants;
import com.sap.banking.common.interceptors.BaseCacheInterceptor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.LoggerFactory;

@Aspect
public class AccountGroupInterceptor extends BaseCacheInterceptor{

	/**
	 * Points cacheId at the same ACCOUNT_GROUPS cache that invalidateAccountGroupsCache names
	 * directly, so eviction and lookup hit one cache.
	 */
	public void initialize() {
		final String thisMethod ="AccountGroupInterceptor.initialize";
		cacheId = CacheConstants.ACCOUNT_GROUPS;
		logger = LoggerFactory.getLogger(AccountGroupInterceptor.class);
		initialized = true;
		logger.info(thisMethod + ": Initialization complete.");
		
	}
	
	@Around("execution(public * com.galtezo.accountgroups.adapter.interfaces.AccountGroupAdapter.addAccountGroup(..)) && bean(accountGroupAdapterRef)")
	public BusinessAccountGroup addAccountGroup(ProceedingJoinPoint joinPoint)throws CacheServiceException,Throwable{
		final String thisMethod = "AccountGroupInterceptor.addAccountGroup";
		// With the interceptor disabled the adapter runs alone and no key is built or evicted.
		if(!this.isEnabled()){
			return (BusinessAccountGroup)joinPoint.proceed();
		}
		this.checkCacheServiceInit();
		Object arrayObject[] = joinPoint.getArgs();
		// the business directory id of the account group is the cache key
		
		BusinessAccountGroup businessAccountGroup = (BusinessAccountGroup)arrayObject[0];
		int busDirId = businessAccountGroup.getBusDirId();
		String accountGroupCacheKey = null;
		// Only a positive id yields a key: busDirId 42 gives "42", while 0 or a negative id leaves
		// the key null for the calls below.
		if((accountGroupCacheKey == null ) && (busDirId > 0)){
			accountGroupCacheKey = Integer.toString(busDirId);
		}
		// Even with this cache disabled, invalidateAccountGroupsCache is still called, and it
		// re-checks registration and enablement before deleting.
		if(!cacheService.isEnabled(cacheId)){
			businessAccountGroup = (BusinessAccountGroup)joinPoint.proceed();
			this.invalidateAccountGroupsCache(accountGroupCacheKey);
		}
		else{
			// The adapter runs before any eviction, so if it throws, the exception propagates and
			// the cache entry is left as it was.
			businessAccountGroup = (BusinessAccountGroup)joinPoint.proceed();
			try{
				// Taking the write lock on the key keeps getAccountGroups, which locks the same
				// key on a miss, from refilling the entry while it is being removed.
				cacheService.getWriteLock(cacheId,accountGroupCacheKey);
				cacheService.delete(cacheId,accountGroupCacheKey);
				this.logEvent(CacheOperations.REMOVE, thisMethod,String.valueOf(accountGroupCacheKey));		
				
			}
			catch(CacheServiceException e){
				// Cache failures here are only logged, because the adapter write has already
				// completed and its result must still be returned.
				logger.error(thisMethod,e);
			}finally{
				try{
					// The lock is released only when the key reports as locked, so a failed
					// getWriteLock does not lead to a release.
					if(cacheService.isKeyLocked(cacheId, accountGroupCacheKey))
						cacheService.releaseLock(cacheId, accountGroupCacheKey);	
				}catch(CacheServiceException cse){
					logger.error(thisMethod,cse);
				}
			}
			// This second eviction runs outside the try, so a CacheServiceException from it
			// reaches the caller.
			this.invalidateAccountGroupsCache(accountGroupCacheKey);
		}
		return businessAccountGroup;
		
	}
	
	/**
	 * Same sequence as addAccountGroup for a modified group, but the adapter result is discarded.
	 */
	@Around("execution(public * com.galtezo.accountgroups.adapter.interfaces.AccountGroupAdapter.modifyAccountGroup(..)) && bean(accountGroupAdapterRef)")
	public void modifyAccountGroup(ProceedingJoinPoint joinPoint)throws CacheServiceException,Throwable{
		final String thisMethod = "AccountGroupInterceptor.addAccountGroup";
		if(!this.isEnabled()){
			
			joinPoint.proceed();
			return;
		}
		this.checkCacheServiceInit();
		Object arrayObject[] = joinPoint.getArgs();
		// the business directory id of the account group is the cache key
		
		BusinessAccountGroup businessAccountGroup = (BusinessAccountGroup)arrayObject[0];
		int busDirId = businessAccountGroup.getBusDirId();
		String accountGroupCacheKey = null;
		if((accountGroupCacheKey == null ) && (busDirId > 0)){
			accountGroupCacheKey = Integer.toString(busDirId);
		}
		if(!cacheService.isEnabled(cacheId)){
			
			joinPoint.proceed();
			this.invalidateAccountGroupsCache(accountGroupCacheKey);
		}
		else{
			joinPoint.proceed();
			try{
				cacheService.getWriteLock(cacheId,accountGroupCacheKey);
				cacheService.delete(cacheId,accountGroupCacheKey);
				this.logEvent(CacheOperations.REMOVE, thisMethod,String.valueOf(accountGroupCacheKey));		
				
			}
			catch(CacheServiceException e){
				logger.error(thisMethod,e);
			}finally{
				try{
					if(cacheService.isKeyLocked(cacheId, accountGroupCacheKey))
						cacheService.releaseLock(cacheId, accountGroupCacheKey);	
				}catch(CacheServiceException cse){
					logger.error(thisMethod,cse);
				}
			}
			this.invalidateAccountGroupsCache(accountGroupCacheKey);
		}
		
		
	}
	/**
	 * Same sequence again for a deleted group: the adapter runs first, then the group's directory
	 * key is evicted.
	 */
	@Around("execution(public * com.galtezo.accountgroups.adapter.interfaces.AccountGroupAdapter.deleteAccountGroup(..)) && bean(accountGroupAdapterRef)")
	public void deleteAccountGroup(ProceedingJoinPoint joinPoint)throws CacheServiceException,Throwable{
		final String thisMethod = "AccountGroupInterceptor.addAccountGroup";
		if(!this.isEnabled()){
			
			joinPoint.proceed();
			return;
		}
		this.checkCacheServiceInit();
		Object arrayObject[] = joinPoint.getArgs();
		// the business directory id of the account group is the cache key
		
		BusinessAccountGroup businessAccountGroup = (BusinessAccountGroup)arrayObject[0];
		int busDirId = businessAccountGroup.getBusDirId();
		String accountGroupCacheKey = null;
		if((accountGroupCacheKey == null ) && (busDirId > 0)){
			accountGroupCacheKey = Integer.toString(busDirId);
		}
		if(!cacheService.isEnabled(cacheId)){
			
			joinPoint.proceed();
			this.invalidateAccountGroupsCache(accountGroupCacheKey);
		}
		else{
			joinPoint.proceed();
			try{
				cacheService.getWriteLock(cacheId,accountGroupCacheKey);
				cacheService.delete(cacheId,accountGroupCacheKey);
				this.logEvent(CacheOperations.REMOVE, thisMethod,String.valueOf(accountGroupCacheKey));		
				
			}
			catch(CacheServiceException e){
				logger.error(thisMethod,e);
			}finally{
				try{
					if(cacheService.isKeyLocked(cacheId, accountGroupCacheKey))
						cacheService.releaseLock(cacheId, accountGroupCacheKey);	
				}catch(CacheServiceException cse){
					logger.error(thisMethod,cse);
				}
			}
			this.invalidateAccountGroupsCache(accountGroupCacheKey);
		}
		
		
	}
	
	/**
	 * Read-through lookup whose first argument, an Integer directory id, is the cache key.
	 */
	@Around("execution(public * com.galtezo.accountgroups.adapter.interfaces.AccountGroupAdapter.getAccountGroups(..)) && bean(accountGroupAdapterRef)")
	public BusinessAccountGroups getAccountGroups(ProceedingJoinPoint joinPoint)throws CacheServiceException, Throwable {
		
		final String thisMethod="AccountService8Interceptor.getAccounts";
		//if cache is disabled, pass through to adapter
				if (!isEnabled()) {
					return (BusinessAccountGroups)joinPoint.proceed();
				}
				//if individual cache is disabled, pass through to adapter
				if (!cacheService.isEnabled(cacheId)) {
					return (BusinessAccountGroups)joinPoint.proceed();
				}

				checkCacheServiceInit();

				Object arrayObject[] = joinPoint.getArgs();
				// the business directory id is the cache key
				int busdirId = (Integer)arrayObject[0];
				String accountGroupCacheKey = null;
				if ((accountGroupCacheKey == null) && (busdirId > 0)) {
					accountGroupCacheKey = Integer.toString(busdirId);
				}
					
			
				BusinessAccountGroups businessAccountGroups = null;
				if (busdirId != 0) {
					
					// backEnd records whether the adapter already ran, so the
					// CacheServiceException handler does not call it a second time.
					boolean backEnd = false; // flag determines which repository
												// holds data
					try {
						businessAccountGroups = (BusinessAccountGroups)cacheService.get(cacheId, accountGroupCacheKey);
						// An empty result counts as a miss, so an empty group list is fetched from
						// the adapter on every call.
						if (businessAccountGroups != null && !businessAccountGroups.isEmpty()) {
							//cache hit, log and return
							logEvent(CacheOperations.HIT,thisMethod, businessAccountGroups);
							return businessAccountGroups;
						}
						
						// get a write lock, no other threads will be able to fetch
						// until the cache is updated
						cacheService.getWriteLock(cacheId, accountGroupCacheKey);
						// double-get
						businessAccountGroups = (BusinessAccountGroups)cacheService.get(cacheId, accountGroupCacheKey);
						// Second lookup after the lock is held: a thread that held the lock
						// earlier may have stored the value, and returning it here avoids a
						// duplicate adapter call.
						if (businessAccountGroups != null && !businessAccountGroups.isEmpty()) {
							// another thread must have put it in the cache
							// while we were locked
							logEvent(CacheOperations.HIT, thisMethod, accountGroupCacheKey);
							// let the finally block release the lock
							return businessAccountGroups;
						}
				
						logEvent(CacheOperations.MISS, thisMethod, accountGroupCacheKey);
						//we're going to call the real Adapter so don't call it again in catch
						businessAccountGroups = (BusinessAccountGroups)joinPoint.proceed();
						// If put below throws, this flag makes the catch keep the adapter result
						// instead of proceeding again.
						backEnd = true; // data fetched from backend
						
						cacheService.put(cacheId, accountGroupCacheKey, businessAccountGroups);
						
					} catch (CacheServiceException e) {
						logger.error(thisMethod, e);
						//if adapter wasn't called above, call it here
						if (!backEnd) {
							businessAccountGroups = (BusinessAccountGroups)joinPoint.proceed();
						}
						
					} catch (ProfileException f) {
						// Adapter profile errors propagate unchanged; the finally block still
						// releases the key lock.
						throw f;
					} finally {
						try {
							if (cacheService.isKeyLocked(cacheId, accountGroupCacheKey))
								cacheService.releaseLock(cacheId,
										accountGroupCacheKey);
						} catch (CacheServiceException cse) {
							logger.error(thisMethod, cse);
						}
					}
				} else {
					// Directory id 0 bypasses the cache and goes straight to the adapter.
					businessAccountGroups = (BusinessAccountGroups)joinPoint
							.proceed();
				}
				
				return businessAccountGroups;

	}
	/**
	 * Deletes the key only when the ACCOUNT_GROUPS cache is registered and enabled; a
	 * CacheServiceException is passed to the caller.
	 */
	protected void invalidateAccountGroupsCache(String id) throws CacheServiceException{
		if(this.cacheService.isRegistered(CacheConstants.ACCOUNT_GROUPS) && this.cacheService.isEnabled(CacheConstants.ACCOUNT_GROUPS))
			this.cacheService.delete(CacheConstants.ACCOUNT_GROUPS, id);
	}
	@Override
	protected void notifyCluster(SecureUser secureUser, int dirId) {
		final String thisMethod="AccountGroupInterceptor.notifyCluster";
		CacheNotification ccheNotification = new CacheNotification(
				6, dirId);
		ccheNotification.setKeys(CollectionNames.L2_ACCOUNTS_KEYS);
		try {	
			cacheService.notify(ccheNotification);
		} catch (CacheServiceException e) {
			logger.error(thisMethod, e);
		}
	
	}
	
}
