package com.sap.banking.common.cache.util.processors;

import com.galtezo.util.FilteredList;
import com.hazelcast.map.AbstractEntryProcessor;
import com.sap.banking.common.cache.beans.ArrayListWrapper;
import com.sap.banking.common.cache.beans.CacheEntry;
import com.sap.banking.common.cache.beans.FilteredListWrapper;
import com.sap.banking.common.cache.interfaces.ICacheCollectionHandler;
import com.sap.banking.common.cache.interfaces.ICacheCollectionWrapper;

import java.util.ArrayList;
import java.util.Map;

/**
 * CacheEntryProcessor class handles CRUD operations on Galtezo <code>FilteredList</code> and simple Java <code>ArrayList</code>
 * cache entry.
 * 
 * The cached collection is wrapped, the requested operation is performed on it, and the collection is
 * written back to the entry only if the operation modified it.
 * 
 * Sample usage:
 * 1. To add a new item in cache(using I-Map)
 * CacheEntryProcessor addProcessor = new CacheEntryProcessor(cacheable, CacheEntryOperationType.ADD);
 * boolean status = (boolean)context.executeOnKey(key,  addProcessor);
 * 
 * 2. To update a cache entry
 * CacheEntryProcessor updateProcessor = new CacheEntryProcessor(cacheable, CacheEntryOperationType.UPDATE);
 * boolean status = (boolean)context.executeOnKey(key, updateProcessor);
 * 
 * 3. To delete a cache entry
 * CacheEntryProcessor removeProcessor = new CacheEntryProcessor(cacheable, CacheEntryOperationType.REMOVE);
 * boolean status = (boolean)context.executeOnKey(key, removeProcessor);
 * 
 */
public class CacheEntryProcessor<K, V, E> extends AbstractEntryProcessor<K,CacheEntry<V>> {

	/**
	 * The processor is serialized to the owning member, so cacheCollectionItem must be
	 * serializable.
	 */
	private static final long serialVersionUID = 1L;
	
	private E cacheCollectionItem;		// updated cacheable item
	private CacheEntry.CacheEntryOperationType operationType;	// operation to be performed on cacheCollectionItem
		
	/**
	 * All operations on cacheable collection objects are performed on the mutation thread
	 * 
	 * @param cacheCollectionItem updated cacheable object
	 * @param operationType operation to be performed on the cacheCollectionItem
	 */
	public CacheEntryProcessor(E cacheCollectionItem, CacheEntry.CacheEntryOperationType operationType) {
		// true makes Hazelcast apply the processor to backup entries as well.
		super(true);	// set mutating to true, as we will be storing modified cache objects
		initializeCacheEntry(cacheCollectionItem, operationType);
	}
	
	/**
	 * This is called when 'execute on keys' are called on the key belonging to the node.
	 * All CRUD operations are supported on the collection objects using the operation type passed during creation.
	 * 
	 * @return result of the operation
	 */
	@SuppressWarnings("unchecked")
	public Object process(Map.Entry<K, CacheEntry<V>> entry) {
		// The result is null when there is nothing to process or the data type is unknown. For GET
		// it is the stored element or null. For ADD, UPDATE and REMOVE it is a Boolean.
		Object returnValue = null;
		CacheEntry<V> cacheEntry = null;
		ICacheCollectionWrapper cacheCollectionWrapper = null;
		ICacheCollectionHandler<E> cacheCollectionHandler = null;
		
		// nothing to process without an item
		if( cacheCollectionItem == null )
			return null;
		
		cacheEntry = entry.getValue();		// get the cached entry object, can be array list or filtered list object
		
		// return if null
		if( cacheEntry == null || cacheEntry.data == null)
			return null;
		
		// The handler is an inner class bound to this processor instance. It is created for each
		// call.
		cacheCollectionHandler = new CacheCollectionHandler();
		
		// Tested before ArrayList, so a FilteredList always goes through its own wrapper and its
		// removeByValue.
		if( cacheEntry.data instanceof FilteredList )
		{
			cacheCollectionWrapper = new FilteredListWrapper<E>( (FilteredList) cacheEntry.data);
			returnValue = cacheCollectionHandler.handle( (FilteredListWrapper)cacheCollectionWrapper, cacheCollectionItem, operationType);
		}
		else if( cacheEntry.data instanceof ArrayList )
		{
			cacheCollectionWrapper = new ArrayListWrapper<E>( (ArrayList) cacheEntry.data);
			returnValue = cacheCollectionHandler.handle( (ArrayListWrapper)cacheCollectionWrapper, cacheCollectionItem, operationType);
		}
		
		// Check the modified status - only if it is modified we need to write the cached object back into cache
		if( cacheCollectionWrapper != null && cacheCollectionWrapper.isModified() )
		{
			// GET never sets the modified flag, so a read never writes the entry back.
			cacheEntry.data = cacheCollectionWrapper.get();		// update back the cached object with the data
			entry.setValue( cacheEntry );						// Write the modified object back to the entry
		}
		
		return returnValue;
	}
	
	/**
	 * Initializes the cache entry processor with the update cache entry and operation to be done on it.
	 * 
	 * @param cacheCollectionItem cache entry whose operation has to perform
	 * @param operationType type of operation that has to be performed.
	 */
	private void initializeCacheEntry( E cacheCollectionItem, CacheEntry.CacheEntryOperationType operationType ) {
		
		if( cacheCollectionItem == null )
			throw new NullPointerException("cache entry cannot be null.");
		
		if( operationType == null )
			throw new NullPointerException("operation type cannot be null.");
		
		this.cacheCollectionItem = cacheCollectionItem;
		this.operationType = operationType;
	}
	
	/**
	 * Performs the requested operation on a wrapped cache collection
	 */
	public class CacheCollectionHandler implements ICacheCollectionHandler<E> {

		@Override
		public Object handle(ArrayListWrapper<E> arrayListWrapper, E collectionItem, CacheEntry.CacheEntryOperationType cacheEntryOperationType) {
			
			int index = -1;
			Object returnValue = null;
			
			// Perform operation on cache collection
			switch( cacheEntryOperationType ) {
				
				case GET:
					index = arrayListWrapper.getCollection().indexOf( collectionItem );
					// Returns the cached element that equals the item, not the item passed in.
					// This lets a caller fetch the stored copy using a key-only object.
					returnValue = (index < 0) ? null : arrayListWrapper.getCollection().get( index );
					break;
					
				case ADD:
					returnValue = arrayListWrapper.getCollection().add( collectionItem );
					// The cast is sound because List.add returns a boolean.
					arrayListWrapper.setModified( (Boolean) returnValue );
					break;
					
				case UPDATE:
					// Matching uses equals. The first equal element is removed and the new item is
					// appended, so [a, b, c] becomes [a, c, b'].
					if( arrayListWrapper.getCollection().remove( collectionItem ) ) {
						returnValue = arrayListWrapper.getCollection().add( collectionItem );		// add only if delete is successful
					}
					else {
						returnValue = false;
					}
					arrayListWrapper.setModified( (Boolean) returnValue );
					break;
					
				case REMOVE:
					returnValue = arrayListWrapper.getCollection().remove( collectionItem ); 
					arrayListWrapper.setModified( (Boolean) returnValue );
					break;
					
				// Any other operation type returns null and leaves the collection unmodified.
				default:
			}
			
			return returnValue;
		}

		@Override
		public Object handle(FilteredListWrapper<E> filteredListWrapper, E collectionItem, CacheEntry.CacheEntryOperationType cacheEntryOperationType) {
			int index = -1;
			Object returnValue = null;
			
			// Perform operation on cache collection
			switch( cacheEntryOperationType ) {
				
				case GET:
					index = filteredListWrapper.getCollection().indexOf( collectionItem );
					returnValue = (index < 0) ? null : filteredListWrapper.getCollection().get( index );
					break;
					
				case ADD:
					returnValue = filteredListWrapper.getCollection().add( collectionItem );
					filteredListWrapper.setModified( (Boolean) returnValue );
					break;
					
				case UPDATE:
					// FilteredList removal goes through removeByValue. Its boolean result decides
					// whether the add runs.
					if( filteredListWrapper.getCollection().removeByValue( collectionItem ) ) {
						returnValue = filteredListWrapper.getCollection().add( collectionItem );		// add only if delete is successful
					}
					else {
						returnValue = false;
					}
					
					filteredListWrapper.setModified( (Boolean) returnValue );
					break;
					
				case REMOVE:
					returnValue = filteredListWrapper.getCollection().removeByValue( collectionItem ); 
					filteredListWrapper.setModified( (Boolean) returnValue );
					break;
					
				default:
			}
			
			return returnValue;
		}
	}
}
