/*
 * A handler runs a get, add, update or remove of one item on a wrapped cached list. The overload
 * is chosen at compile time by wrapper type, and the result is a plain Object that the caller must
 * cast.
 */
package com.sap.banking.common.cache.interfaces;

import com.sap.banking.common.cache.beans.ArrayListWrapper;
import com.sap.banking.common.cache.beans.CacheEntry;
import com.sap.banking.common.cache.beans.FilteredListWrapper;

/**
 * Performs a get, add, update or remove of one item on a wrapped cached collection.
 *
 * @param <E> type of the collection items
 */
public interface ICacheCollectionHandler<E> {

    Object handle(ArrayListWrapper<E> arrayListWrapper, E collectionItem,
            CacheEntry.CacheEntryOperationType cacheEntryOperationType);

    Object handle(FilteredListWrapper<E> filteredListWrapper, E collectionItem,
            CacheEntry.CacheEntryOperationType cacheEntryOperationType);
}
