/*
 * Same pattern as ArrayListWrapper, for a FilteredList: a held collection plus a modified flag
 * that starts false and changes only through setModified.
 */
package com.sap.banking.common.cache.beans;

import com.galtezo.util.FilteredList;
import com.sap.banking.common.cache.interfaces.ICacheCollectionWrapper;

/**
 * Wraps a FilteredList held in a cache entry and records whether it was modified.
 *
 * @param <E> type of the list items
 */
public class FilteredListWrapper<E> implements ICacheCollectionWrapper {

    /**
     * FilteredList carries no type argument here, so E is not checked against the items.
     */
    private final FilteredList collection;
    private boolean modified;

    public FilteredListWrapper(FilteredList collection) {
        this.collection = collection;
    }

    public FilteredList getCollection() {
        return collection;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    @Override
    public boolean isModified() {
        return modified;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get() {
        return (T) collection;
    }
}
