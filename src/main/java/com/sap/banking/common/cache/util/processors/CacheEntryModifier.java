package com.sap.banking.common.cache.util.processors;

import com.hazelcast.map.AbstractEntryProcessor;
import com.sap.banking.common.cache.beans.CacheEntry;

import java.util.ArrayList;
import java.util.Map;

/**
 * CacheEntryModifier class handles add, update and remove operations on <code>ArrayList</code> cache entry.
 * 
 * Cache entry operation processor for array list object.
 * It uses the passed cache entry (new or update) to perform the operation on the existing array
 * list object. This encapsulates the data read from cache, modifies it, and writes it back to
 * cache.
 * 
 * Sample usage:
 * 1. To add a new item in cache(using I-Map)
 * CacheEntryModifier addProcessor = new CacheEntryModifier(cacheable, CacheEntryOperationType.ADD);
 * boolean status = (boolean)context.executeOnKey(key,  addProcessor);
 * 
 * 2. To update a cache entry
 * CacheEntryModifier updateProcessor = new CacheEntryModifier(cacheable, CacheEntryOperationType.UPDATE);
 * boolean status = (boolean)context.executeOnKey(key, updateProcessor);
 * 
 * 3. To delete a cache entry
 * CacheEntryModifier removeProcessor = new CacheEntryModifier(cacheable, CacheEntryOperationType.REMOVE);
 * boolean status = (boolean)context.executeOnKey(key, removeProcessor);
 * 
 */
public class CacheEntryModifier<K, V, E> extends AbstractEntryProcessor<K,CacheEntry<V>> {

	/**
	 * The processor is serialized to the member that owns the key, so cacheCollectionItem must be
	 * serializable.
	 */
	private static final long serialVersionUID = 1L;
	
	private E cacheCollectionItem;		// updated cacheable item
	private CacheEntryOperationType operationType;	// operation to be performed on cacheCollectionItem
	
	public enum CacheEntryOperationType {
		ADD,
		UPDATE,
		REMOVE 
	}
		
	/**
	 * All operations on cacheable array list objects are performed on the mutation thread
	 * 
	 * @param cacheCollectionItem updated cacheable object
	 * @param operationType operation to be performed on the cacheCollectionItem
	 */
	public CacheEntryModifier(E cacheCollectionItem, CacheEntryOperationType operationType) {
		// true makes Hazelcast apply the processor to backup entries too, so backups receive the
		// same list change.
		super(true);	// set mutating to true, as we will be storing modified cache objects
		initializeCacheEntry(cacheCollectionItem, operationType);
	}
	
	/**
	 * This is called when 'execute on keys' are called on the key belonging to the node.
	 * Add, update and remove operations are supported on the array list objects using the operation type passed during creation.
	 * 
	 * @return result of the operation
	 */
	public Object process(Map.Entry<K, CacheEntry<V>> entry) {
		ArrayList arrayList = null;
		boolean returnValue = false;
		CacheEntry<V> cacheEntry = null;
		
		if( cacheCollectionItem == null )
			return false;		// no operation happened, return false
		
		cacheEntry = entry.getValue();		// get the cached entry object
		
		// return if null
		if( cacheEntry != null && cacheEntry.data != null && cacheEntry.data instanceof ArrayList ) {	// only array list objects will be handled by this processor
			// A missing entry, null data or data that is not an ArrayList returns false and leaves
			// the entry untouched.
			arrayList =  (ArrayList) cacheEntry.data;
		}
		else 
			return false;
		
		// Perform operation on cache collection. Only if the result is true, we write the modified object back into cache.
		switch( operationType ) {
			case ADD:
				// ArrayList.add always returns true, so ADD also appends an item that is already
				// present.
				returnValue = arrayList.add( cacheCollectionItem );
				break;
				
			case UPDATE:
				// Matching uses equals. The first equal element is removed and the new item is
				// appended, so its position changes: updating b in [a, b, c] gives [a, c, b'].
				if( arrayList.remove( cacheCollectionItem ) )
					returnValue = arrayList.add( cacheCollectionItem );		// add only if delete is successful
				else
					returnValue = false;
				break;
				
			case REMOVE:
				returnValue = arrayList.remove( cacheCollectionItem );
				break;
				
			// Unreachable for the three enum values. It would return false without writing.
			default:
		}

		// Writing back only on success means a failed operation stores nothing and sends no change
		// to backups.
		if( returnValue ) {
			cacheEntry.data = (V) arrayList;	// update back the cached object with the data
			entry.setValue( cacheEntry );	// Write the modified object back to the entry
		}

		return returnValue;
	}
	
	/**
	 * Initializes the cache entry modifier with the update cache entry and operation to be done on it.
	 * 
	 * @param cacheCollectionItem cache entry whose operation has to perform
	 * @param operationType type of operation that has to be performed.
	 */
	private void initializeCacheEntry( E cacheCollectionItem, CacheEntryOperationType operationType ) {
		
		if( cacheCollectionItem == null )
			throw new NullPointerException("cache entry cannot be null.");
		
		if( operationType == null )
			throw new NullPointerException("operation type cannot be null.");
		
		this.cacheCollectionItem = cacheCollectionItem;
		this.operationType = operationType;
	}
}
