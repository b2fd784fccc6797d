/*
 * Pairs a cached ArrayList with a modified flag. The flag starts false and changes only through
 * setModified, because the wrapper does not watch the list itself.
 */
package com.sap.banking.common.cache.beans;

import com.sap.banking.common.cache.interfaces.ICacheCollectionWrapper;

import java.util.ArrayList;

/**
 * Wraps an ArrayList held in a cache entry and records whether it was modified.
 *
 * @param <E> type of the list items
 */
public class ArrayListWrapper<E> implements ICacheCollectionWrapper {

    private final ArrayList<E> collection;
    private boolean modified;

    public ArrayListWrapper(ArrayList<E> collection) {
        this.collection = collection;
    }

    public ArrayList<E> getCollection() {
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
        // Unchecked cast: the caller's T must be ArrayList or a supertype, or a ClassCastException
        // appears where the result is used.
        return (T) collection;
    }
}
