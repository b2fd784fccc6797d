/*
 * Constructors follow CacheException: a plain message, or a cause whose text is prefixed with the
 * method name and kept as the exception cause.
 */
package com.sap.banking.common.cache.exceptions;

/**
 * Base checked exception of the cache service ({@code ICacheService}).
 */
public class CacheServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public CacheServiceException(String message) {
        super(message);
    }

    /**
     * @param cause the failure
     * @param where the method in which it occurred
     */
    public CacheServiceException(Exception cause, String where) {
        super(where + ": " + cause, cause);
    }
}
