/*
 * Declares a serializable type with no fields or methods, which reads can accept and subclasses
 * can extend.
 */
package com.galtezo.util.db;

import java.io.Serializable;

/**
 * A cookie that a caller hands to a database read to have it continue where an earlier one left
 * off.
 */
public class DBCookie implements Serializable {

    private static final long serialVersionUID = 1L;
}
