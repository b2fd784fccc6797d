/*
 * Cache store service that forwards load, store and delete to the injected ICacheStoreAdapter,
 * passing the CacheStore and the extra map through and not using the SecureUser. purge first
 * settles the retention age. A non-positive ageInDays is replaced by the system-level data
 * retention setting for the "CacheStore" data type when one exists, and the adapter then purges
 * with that age. purge logs its exceptions and does not rethrow them, while the other methods let
 * adapter exceptions reach the caller.
 */
package com.sap.banking.common.cachestore.services;

import com.galtezo.beans.SecureUser;
import com.galtezo.beans.systemadmin.DRKey;
import com.galtezo.beans.systemadmin.DRSetting;
import com.galtezo.systemadmin.adapter.interfaces.SystemAdminAdapter;
import com.sap.banking.common.cache.beans.CacheStore;
import com.sap.banking.common.cache.interfaces.ICacheStoreAdapter;
import com.sap.banking.common.cachestore.services.interfaces.CacheStoreService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class CacheStoreServiceImpl implements CacheStoreService{
	
	@Autowired
	ICacheStoreAdapter cacheStoreAdapter;
	
	@Autowired
	@Qualifier("systemAdminAdapterRef")
	SystemAdminAdapter systemAdminAdapter;
	
	
	/*Logger*/
	protected Logger logger = LoggerFactory.getLogger(getClass());	

	

	/**
	 * @see com.sap.banking.common.cachestore.services.interfaces.CacheStoreService#load(com.galtezo.beans.SecureUser, com.sap.banking.common.cache.beans.CacheStore, java.util.Map)
	 */
	@Override
	public Object load(SecureUser secureUser, CacheStore cacheStore, Map<String, Object> extra) throws Exception {
		return cacheStoreAdapter.load(cacheStore, extra);
	}

	/**
	 * @see com.sap.banking.common.cachestore.services.interfaces.CacheStoreService#store(com.galtezo.beans.SecureUser, com.sap.banking.common.cache.beans.CacheStore, java.util.Map)
	 */
	@Override
	public boolean store(SecureUser secureUser, CacheStore cacheStore, Map<String, Object> extra) throws Exception {		
		return cacheStoreAdapter.store(cacheStore, extra);
	}

	/**
	 * @see com.sap.banking.common.cachestore.services.interfaces.CacheStoreService#delete(com.galtezo.beans.SecureUser, com.sap.banking.common.cache.beans.CacheStore, java.util.Map)
	 */
	@Override
	public boolean delete(SecureUser secureUser, CacheStore cacheStore, Map<String, Object> extra) throws Exception {
		return cacheStoreAdapter.delete(cacheStore, extra);
	}

	/**
	 * @see com.sap.banking.common.cachestore.services.interfaces.CacheStoreService#purge(com.galtezo.beans.SecureUser, int, java.util.Map)
	 */
	@Override
	public void purge(SecureUser secureUser, int ageInDays, Map<String, Object> extra) throws Exception {
		
		try {  
			// Without a positive age, fall back to the system-level data retention setting
			if (ageInDays <= 0) {
    			HashMap systemLevelDRSettings= null;
                // Fetches the full system-level data retention map, which is looked up below by a
                // DRKey.
                systemLevelDRSettings = systemAdminAdapter.getDataRetentionSettings(0, 0, null);
                DRKey tempKey = null;
                DRSetting tempSetting = null;
                // The lookup key pairs a single-space data class with the "CacheStore" data type,
                // and only an entry whose key equals it is found.
                String dataClass = " ";
                String dataType = "CacheStore"; 
                tempKey = new DRKey();
                tempKey.setDataType(dataType);
                tempKey.setDataClass(dataClass);
                tempSetting = (DRSetting) systemLevelDRSettings.get(tempKey);
                // With no matching setting, ageInDays keeps its original non-positive value and is
                // passed on as is. For example, an input of 0 and a setting of 30 retention days
                // give purge(30, extra).
                if (tempSetting != null){
                	ageInDays=tempSetting.getRetentionDays();
                } 
           }

			cacheStoreAdapter.purge(ageInDays, extra);
		}
		catch(Exception e) {
			// A failure in the settings lookup or in the purge is only logged, so the caller sees
			// a normal return.
			logger.error(e.getMessage(), e);
		}
		
	}
}
