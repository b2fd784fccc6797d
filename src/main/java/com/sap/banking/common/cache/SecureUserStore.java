/*
 * Persists the SecureUser cache map through an ICacheStoreAdapter bean, serving as the map's
 * Hazelcast MapStore. Each write or delete wraps the map key in a CacheStore tagged with the
 * SecureUser cache name, and writes also carry the payload and its class name. Batch calls build
 * one list and make a single adapter call. The adapter is resolved lazily through OSGIUtil on
 * first use and kept in a field, and adapter errors are logged at debug level and swallowed so the
 * map operation does not fail.
 */
package com.sap.banking.common.cache;

import com.galtezo.beans.SecureUser;
import com.hazelcast.core.MapStore;
import com.sap.banking.common.cache.beans.CacheEntry;
import com.sap.banking.common.cache.beans.CacheStore;
import com.sap.banking.common.cache.interfaces.ICacheStoreAdapter;
import com.sap.banking.common.constants.CacheConstants;
import com.sap.banking.common.util.OSGIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureUserStore implements MapStore<String, CacheEntry<SecureUser>> {

	public static final String CACHE_KEY = CacheConstants.SECURE_USER;
	/**
	 * Package-private and filled on first use; it stays null if the bean lookup fails, and the
	 * next call tries the lookup again.
	 */
	ICacheStoreAdapter cacheStoreAdapter = null;
	private final static Logger logger = LoggerFactory.getLogger(SecureUserStore.class);

	@Override
	public CacheEntry<SecureUser> load(String key) {
		return null;
	}

	@Override
	public Map<String, CacheEntry<SecureUser>> loadAll(Collection<String> keys) {
		return null;
	}

	@Override
	public Iterable<String> loadAllKeys() {
		return null;
	}

	@Override
	public void delete(String key) {
		CacheStore cacheStore = new CacheStore(CACHE_KEY, key);
		Map<String, Object> extra = new HashMap<String, Object>();
		try {
			if (cacheStoreAdapter == null) {
				cacheStoreAdapter = getCacheStoreAdapter();
			}
			cacheStoreAdapter.delete(cacheStore, extra);
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
		}
	}

	@Override
	public void deleteAll(Collection<String> keys) {
		List<CacheStore> cacheStoreList = null;
		Map<String, Object> extra = new HashMap<String, Object>();
		// Null or empty keys build no list, and the adapter is then not called at all.
		if (keys != null && !keys.isEmpty()) {
			cacheStoreList = new ArrayList<CacheStore>();
			for (String _key : keys) {
				CacheStore cacheStore = new CacheStore(CACHE_KEY, _key);
				cacheStoreList.add(cacheStore);
			}
		}
		if (cacheStoreList != null && !cacheStoreList.isEmpty()) {
			// The lookup sits outside the try because getCacheStoreAdapter already catches its own
			// failures; only the adapter call needs guarding.
			if (cacheStoreAdapter == null) {
				cacheStoreAdapter = getCacheStoreAdapter();
			}
			try {
				cacheStoreAdapter.deleteAll(cacheStoreList, extra);
			} catch (Exception e) {
				logger.debug(e.getMessage(), e);
			}
		}
	}

	@Override
	public void store(String key, CacheEntry<SecureUser> cacheEntry) {
		CacheStore cacheStore = new CacheStore(CACHE_KEY, key);
		// Only the entry's data field is handed to the adapter, not the CacheEntry wrapper.
		cacheStore.setCacheObject(cacheEntry.data);
		cacheStore.setObjectClassName(SecureUser.class.getName());
		Map<String, Object> extra = new HashMap<String, Object>();
		try {
			if (cacheStoreAdapter == null) {
				cacheStoreAdapter = getCacheStoreAdapter();
			}
			cacheStoreAdapter.store(cacheStore, extra);
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
		}
	}

	@Override
	public void storeAll(Map<String, CacheEntry<SecureUser>> cacheEntryMap) {
		List<CacheStore> cacheStoreList = null;
		Map<String, Object> extra = new HashMap<String, Object>();
		// A map with two entries yields a two-element list, one CacheStore per key, sent in a
		// single storeAll call.
		if (cacheEntryMap != null && !cacheEntryMap.isEmpty()) {
			Set<Map.Entry<String, CacheEntry<SecureUser>>> entrySet = cacheEntryMap.entrySet();
			Iterator<Map.Entry<String, CacheEntry<SecureUser>>> entrykeys = entrySet.iterator();
			cacheStoreList = new ArrayList<CacheStore>();
			while (entrykeys.hasNext()) {
				Map.Entry<String, CacheEntry<SecureUser>> entry = entrykeys.next();
				CacheEntry<SecureUser> caheEntry = entry.getValue();
				CacheStore cacheStore = new CacheStore(CACHE_KEY, entry.getKey());
				cacheStore.setObjectClassName(SecureUser.class.getName());
				cacheStore.setCacheObject(caheEntry.data);
				cacheStoreList.add(cacheStore);
			}
		}
		try {
			if (cacheStoreAdapter == null) {
				cacheStoreAdapter = getCacheStoreAdapter();
			}
			cacheStoreAdapter.storeAll(cacheStoreList, extra);
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
		}
	}

	/**
	 * Retrieves the Cache store adapter.
	 * 
	 * @return ICacheStoreAdapter
	 */
	private ICacheStoreAdapter getCacheStoreAdapter() {
		try {
			// The method checks for null itself as well, so it is usable even when a caller has
			// not checked first.
			if (cacheStoreAdapter == null) {
				cacheStoreAdapter = (ICacheStoreAdapter) OSGIUtil.getBean("cacheStoreAdapter");
			}
		} catch (Exception e) {
			// A failed lookup is logged and null is returned to the caller.
			logger.error(e.getMessage(), e);
		}
		return cacheStoreAdapter;
	}

}
