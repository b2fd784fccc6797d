/*
 * An ArrayList with one extra method, removal by value.
 */
package com.galtezo.util;

import java.util.ArrayList;

/**
 * A list of beans whose elements are removed by value.
 */
public class FilteredList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    /**
     * Removes the first element equal to the value.
     *
     * @return whether an element was removed
     */
    public boolean removeByValue(Object value) {
        // value is typed Object, so this calls remove(Object), not remove(int); an Integer is
        // matched by equals, not taken as an index.
        return remove(value);
    }
}
