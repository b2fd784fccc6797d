/*
 * Pairs an int code with a wrapped exception; the message comes from the cause, and toString puts
 * the code in front of it.
 */
package com.sap.banking.entitlements.exception;

/**
 * Checked exception of the entitlements business layer, carrying a numeric error code and the
 * failure it wraps.
 */
public class EntitlementsException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Error code of the failure. */
    private final int code;

    public EntitlementsException(int code, Exception cause) {
        super(cause);
        this.code = code;
    }

    @Override
    public String toString() {
        // getMessage comes from super(cause), so it is the cause's toString, or null when the
        // cause is null.
        return getClass().getName() + "[code=" + code + "]: " + getMessage();
    }
}
