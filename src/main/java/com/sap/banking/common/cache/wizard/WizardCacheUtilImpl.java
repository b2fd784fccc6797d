/*
 * Keeps multi-step wizard data in the cache service's TEMP_TRANSACTION region, wrapping each
 * object in a WizardCacheBean that records an action (add or modify) and a state. initAdd and
 * initModify create a new bean in the INITIALIZED state. setVerified, setConfirmed and
 * setUnverified read the bean already stored under the key, change its state and object, and write
 * it back, so they expect an earlier init call for that key. The state queries, getAction and
 * getState read fields of the stored bean, while get and remove return only the wrapped object.
 */
package com.sap.banking.common.cache.wizard;

import com.sap.banking.common.cache.exceptions.CacheServiceException;
import com.sap.banking.common.cache.interfaces.ICacheService;
import com.sap.banking.common.cache.wizard.annotations.WizardCacheComponent;
import com.sap.banking.common.cache.wizard.beans.WizardCacheBean;
import com.sap.banking.common.cache.wizard.interfaces.WizardAction;
import com.sap.banking.common.cache.wizard.interfaces.WizardCacheUtil;
import com.sap.banking.common.constants.CacheConstants;

import org.springframework.beans.factory.annotation.Autowired;

@WizardCacheComponent
public class WizardCacheUtilImpl implements WizardCacheUtil {
	
	@Autowired
	protected ICacheService cacheService;
	
	/**
	 * Every write in the class goes through here, so all beans live in the TEMP_TRANSACTION region
	 * under the caller's key.
	 */
	private  <T> void put(String key, T object) throws CacheServiceException {
		cacheService.put(CacheConstants.TEMP_TRANSACTION, key, object);
	}
	
	@SuppressWarnings("unchecked")
	private <T> WizardCacheBean<T> getWizardCacheBean(String key) throws CacheServiceException{
		// The cast is unchecked because of erasure, so a wrong T shows up only as a
		// ClassCastException where the caller uses the object.
		return (WizardCacheBean<T>)cacheService.get(CacheConstants.TEMP_TRANSACTION, key);
	}

	public final <T> void initAdd(String key, T t) throws CacheServiceException{
		WizardCacheBean<T> wizardCacheBean = new WizardCacheBean<T>(ACTION.ADD);
		wizardCacheBean.object = t;
		wizardCacheBean.state = STATE.INITIALIZED;
		
		// Replaces any bean already under this key, so calling init again restarts the wizard at
		// INITIALIZED with the new action.
		put(key, wizardCacheBean);
	}
	
	public final <T> void initModify(String key, T t) throws CacheServiceException{
		WizardCacheBean<T> wizardCacheBean = new WizardCacheBean<T>(ACTION.MODIFY);
		wizardCacheBean.object = t;
		wizardCacheBean.state = STATE.INITIALIZED;
		
		put(key, wizardCacheBean);
	}
	
	public final <T> void setVerified(String key, T t) throws CacheServiceException{
		WizardCacheBean<T> wizardCacheBean = getWizardCacheBean(key);
		
		wizardCacheBean.state = STATE.VERIFIED;
		wizardCacheBean.object = t;
		
		// Writes the changed bean back so the stored entry matches it, whatever instance the cache
		// handed out from get.
		put(key, wizardCacheBean);
	}
	
	public final <T> void setConfirmed(String key, T t) throws CacheServiceException{
		WizardCacheBean<T> wizardCacheBean = getWizardCacheBean(key);
		
		wizardCacheBean.state = STATE.CONFIRMED;
		wizardCacheBean.object = t;
		
		put(key, wizardCacheBean);
	}
	
	public final <T> void setUnverified(String key, T t) throws CacheServiceException{
		WizardCacheBean<T> wizardCacheBean = getWizardCacheBean(key);
		
		wizardCacheBean.state = STATE.UNVERIFIED;
		wizardCacheBean.object = t;
		
		put(key, wizardCacheBean);
	}
	
	public final <T> boolean isInitialized(String key) throws CacheServiceException{
		WizardCacheBean<T> wizardCacheBean = getWizardCacheBean(key);
		return STATE.isInitialized(wizardCacheBean.state);
	}
	
	public final <T> boolean isVerified(String key)throws CacheServiceException{
		WizardCacheBean<T> wizardCacheBean = getWizardCacheBean(key);
		return STATE.isVerified(wizardCacheBean.state);
	}
	
	public final <T> boolean isConfirmed(String key)throws CacheServiceException{
		WizardCacheBean<T> wizardCacheBean = getWizardCacheBean(key);
		return STATE.isConfirmed(wizardCacheBean.state);
	}
	
	@SuppressWarnings("unchecked")
	public final <T> T get(String key) throws CacheServiceException{
		WizardCacheBean<T> wizardCacheBean = (WizardCacheBean<T>) cacheService.get(CacheConstants.TEMP_TRANSACTION, key);
		// Returns null when the cache service returns no bean for the key; otherwise it unwraps
		// the object and drops the action and state.
		return wizardCacheBean != null ? wizardCacheBean.object : null;
	}
	
	@SuppressWarnings("unchecked")
	public final <T> T remove(String key) throws CacheServiceException{
		// Unlike delete below, this returns the removed bean's object, or null if the service
		// reported nothing stored.
		WizardCacheBean<T> wizardCacheBean = (WizardCacheBean<T>) cacheService.remove(CacheConstants.TEMP_TRANSACTION, key);
		if (wizardCacheBean!=null){
			return wizardCacheBean.object;
		}
		else{
			return null;
		}
	}

	@Override
	public void delete(String key) throws CacheServiceException {
		cacheService.delete(CacheConstants.TEMP_TRANSACTION, key);
		
	}
		
	@SuppressWarnings("unchecked")
	@Override
	public <T> WizardAction getAction(String key) throws CacheServiceException {
		// The action is fixed when initAdd or initModify builds the bean; none of the state
		// setters change it.
		WizardCacheBean<T> wizardCacheBean = (WizardCacheBean<T>)cacheService.get(CacheConstants.TEMP_TRANSACTION, key);
		return wizardCacheBean.action;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> STATE getState(String key) throws CacheServiceException {
		WizardCacheBean<T> wizardCacheBean = (WizardCacheBean<T>)cacheService.get(CacheConstants.TEMP_TRANSACTION, key);
		return wizardCacheBean.state;
	}
	
}
