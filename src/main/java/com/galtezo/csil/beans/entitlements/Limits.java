/*
 * Adds nothing to ArrayList but a type name; since the elements are Object, the list itself checks
 * no element type.
 */
package com.galtezo.csil.beans.entitlements;

import java.util.ArrayList;

/**
 * A list of limits. Its callers add and read elements as plain objects and cast them to
 * {@link Limit}, so the element type is Object.
 */
public class Limits extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;
}
