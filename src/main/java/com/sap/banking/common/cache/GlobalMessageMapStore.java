package com.sap.banking.common.cache;

import com.galtezo.beans.SecureUser;
import com.galtezo.beans.messages.GlobalMessage;
import com.galtezo.beans.messages.GlobalMessageSearchCriteria;
import com.galtezo.beans.messages.GlobalMessages;
import com.galtezo.beans.user.UserLocale;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.galtezo.efs.adapters.profile.interfaces.MessageAdapter;
import com.hazelcast.core.MapStore;
import com.sap.banking.common.util.OSGIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description - The Hazelcast MapStore that loads the cache on initial startup.
 */
public class GlobalMessageMapStore implements MapStore<String, GlobalMessage> {

	private static final Logger logger = LoggerFactory.getLogger(GlobalMessageMapStore.class);
	/**
	 * Static, so all instances share it. It is resolved on the first load.
	 */
	private static MessageAdapter messageAdapter = null;
	private final String DEFAULT_BANK_ID = "1000";

	@Override
	public GlobalMessage load(String key) {

		logger.debug("GlobalMessageMapStore: Load");
		// Returns null for every key, so single-key misses are never filled from here. Data enters
		// only through loadAllKeys and loadAll.
		return null;
	}

	@Override
	public Map<String, GlobalMessage> loadAll(Collection<String> keys) {

		logger.debug("GlobalMessageMapStore: LoadAll");

		// Each call reloads every message and then picks the requested keys.
		Map<String, GlobalMessage> map = loadCache();
		Map<String, GlobalMessage> returnMap = new HashMap<String, GlobalMessage>();

		Iterator<String> keyIterator = keys.iterator();
		String key = null;
		GlobalMessage cacheEntry = null;

		// Create a Map with keys and their Corresponding Values.

		while (keyIterator.hasNext()) {

			key = keyIterator.next();
			cacheEntry = map.get(key);
			// A key not found in the fresh load is put with a null value.
			returnMap.put(key, cacheEntry);

		}

		return returnMap;
	}

	@Override
	public Iterable<String> loadAllKeys() {

		logger.debug("GlobalMessageMapStore: Load All Keys");

		// Load all the keys. This Map Store load all entries on startup, It
		// does not load single-load.

		Map<String, GlobalMessage> map = loadCache();

		// The key set of a new HashMap built for this call.
		return (Iterable<String>) map.keySet();
	}

	/*
	 * These methods are intentionally left unimplemented; changes are not
	 * written back from the cache.
	 */

	@Override
	public void delete(String key) {
	}

	@Override
	public void deleteAll(Collection<String> keys) {
	}

	@Override
	public void store(String key, GlobalMessage value) {

	}

	@Override
	public void storeAll(Map<String, GlobalMessage> entries) {

	}

	/**
	 * Initial Load. This will load the Global Messages of the default bank
	 * that match the search criteria.
	 * 
	 * @return the global messages keyed by their id.
	 */
	private Map<String, GlobalMessage> loadCache() {

		if (messageAdapter == null) {
			messageAdapter = getMessageAdapter();
		}

		Map<String, GlobalMessage> resultMap = new HashMap<String, GlobalMessage>();

		try {
			SecureUser secureUser = new SecureUser();
			// Only messages of bank "1000" are loaded, using the JVM default locale.
			secureUser.setBankID(DEFAULT_BANK_ID);
			secureUser.setUserLocale(new UserLocale(Locale.getDefault()));
			secureUser.setUserType(2);

			GlobalMessageSearchCriteria criteria = new GlobalMessageSearchCriteria();
			criteria.setRecordType(2);
			ArrayList<String> statuses = new ArrayList<String>(0);
			statuses.add(String.valueOf(2));
			criteria.setStatuses(statuses);
			HashMap extra = new HashMap();

			// If the adapter lookup failed, messageAdapter is null here. The resulting
			// NullPointerException is not caught by the ProfileException handler.
			GlobalMessages globalMessages = messageAdapter.getGlobalMessages(secureUser, criteria, extra);

			for (int i = 0; i < globalMessages.size(); i++) {
				GlobalMessage globalMessage = (GlobalMessage) globalMessages.get(i);

				// If two messages share an ID, the later one replaces the earlier.
				resultMap.put(globalMessage.getGlobalMsgID(), globalMessage);

			}

		} catch (ProfileException e) {
			// On ProfileException the map is returned empty, and the failure is logged only at
			// debug level.
			logger.debug("GlobalMessageMapStore: loadCache: Error fetching Global Message Templates.");
		}

		return resultMap;

	}

	private MessageAdapter getMessageAdapter() {

		try {

			if (messageAdapter == null) {
				messageAdapter = (MessageAdapter) OSGIUtil.getBean("messageAdapter");
			}
		} catch (Exception e) {

			logger.error("GlobalMessageMapStore: Error getting reference to MessageAdapter bean. MapStore execution will fail." + e.getMessage(), e);
		}

		return messageAdapter;
	}

}
