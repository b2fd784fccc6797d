package com.sap.banking.common.cache.util.processors;

import com.hazelcast.map.AbstractEntryProcessor;
import com.sap.banking.common.cache.beans.CacheEntryProperty;
import com.sap.banking.common.cache.util.beans.CacheEntryPropertyKey;

import java.util.Map;

/**
 * Simple as the name says. Returns whether the cacheproperty corresponding to this key 
 * has been modified or not.
 */
public class ModifiedCacheIdentifier<K, V> extends AbstractEntryProcessor<CacheEntryPropertyKey<K>,CacheEntryProperty>
{
	private static final long serialVersionUID = 1L;
		
	public ModifiedCacheIdentifier()
	{
		// false: the processor only reads, so it is not applied on backups.
		super(false);
	}
	
	public Object process(Map.Entry<CacheEntryPropertyKey<K>, CacheEntryProperty> entry)
	{
		// Returns TRUE or null, never Boolean.FALSE. A key with no property entry gives a null
		// value here, and is reported as not modified.
		return entry.getValue() != null && entry.getValue().isModified()?Boolean.TRUE:null;
	}
}
