package com.sap.banking.common.cache.util.processors;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.EntryListener;
import com.hazelcast.core.IMap;
import com.hazelcast.core.MapEvent;
import com.sap.banking.common.cache.beans.CacheEntryProperty;
import com.sap.banking.common.cache.util.beans.CacheEntryPropertyKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener that evicts the cache property metadata linked to objects
 * evicted from the corresponding cache.
 *
 */
public class CacheEntryPropertyEvictor<K, V> implements EntryListener<K,V>{

	/**
	 * Keyed by a CacheEntryPropertyKey wrapping the key of the watched cache.
	 */
	private IMap<CacheEntryPropertyKey<K>, CacheEntryProperty> propertyMap = null;
	
	private static Logger logger = LoggerFactory.getLogger(CacheEntryPropertyEvictor.class);
	
	public CacheEntryPropertyEvictor(IMap<CacheEntryPropertyKey<K>, CacheEntryProperty> cachePropertyMap) {
		if( cachePropertyMap == null ) {
			logger.error( "cache property map cannot be null");
			throw new NullPointerException("cache property map cannot be null");
		}
		
		propertyMap = cachePropertyMap;
	}
	
	/**
	 * @return the propertyMap
	 */
	public IMap<CacheEntryPropertyKey<K>, CacheEntryProperty> getPropertyMap() {
		return propertyMap;
	}

	/**
	 * @param propertyMap the propertyMap to set
	 */
	public void setPropertyMap(IMap<CacheEntryPropertyKey<K>, CacheEntryProperty> propertyMap) {
		this.propertyMap = propertyMap;
	}

	public void entryAdded(EntryEvent<K, V> entryEvent) {
		// no impact
	}

	/**
	 * Only evictions are mirrored. Added, updated and removed entries leave their property entry
	 * in place.
	 */
	public void entryEvicted(EntryEvent<K, V> entryEvent) {
		K key = null;
		CacheEntryPropertyKey<K> propertyKey = null;
		boolean evicted = false;

		logger.debug( entryEvent.getName() + ": Entry got evicted : " + entryEvent.getKey());
		
		key = entryEvent.getKey();
		// A new wrapper is built for the lookup, so it must equal the key under which the property
		// was stored.
		propertyKey = new CacheEntryPropertyKey<K>( key );
		// Returns false when nothing was evicted. That result is only logged.
		evicted = propertyMap.evict( propertyKey );	// evict the corresponding cache property key from property map
		logger.debug( " Eviction status of cache property map's entry [" + propertyMap.getName() + "] linked to "
					  + entryEvent.getName() + (evicted ? " : success" : " : failed"));
	}

	public void entryRemoved(EntryEvent<K, V> entryEvent) {
		// no impact
	}

	public void entryUpdated(EntryEvent<K, V> entryEvent) {
		// no impact
	}

	public void mapCleared(MapEvent entryEvent) {
		// Clearing the cache clears the property map, while evicting the cache only evicts it (see
		// mapEvicted), so each operation is mirrored.
		propertyMap.clear();	// Removes all available items from this property map
		logger.debug( "Cleared cache property map [" + propertyMap.getName() + "] linked to " +
					   entryEvent.getName());
	}

	public void mapEvicted(MapEvent entryEvent) {
		propertyMap.evictAll();		// evict all items from this property map
		logger.debug( "Evicted cache property map [" + propertyMap.getName() + "] linked to " +
								   entryEvent.getName());
	}
}
