/*
 * A checked exception with a message and a cause. DBUtil.getConnection sets the cause to the
 * SQLException, or to null when the pool is unknown.
 */
package com.galtezo.util.db;

/**
 * Checked exception raised when no connection can be had from a registered connection pool.
 */
public class PoolException extends Exception {

    private static final long serialVersionUID = 1L;

    public PoolException(String message, Throwable cause) {
        super(message, cause);
    }
}
