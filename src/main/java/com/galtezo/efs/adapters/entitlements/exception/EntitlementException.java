/*
 * Defines the checked exception of the entitlement layer: every failure carries an int code and,
 * optionally, the method name. The constructors differ only in which of message, cause and method
 * they fill.
 */
package com.galtezo.efs.adapters.entitlements.exception;

/**
 * Checked exception raised by the entitlement adapters and services. It carries a numeric error
 * code and, where known, the name of the method that failed.
 */
public class EntitlementException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Error code of the failure. */
    private final int code;

    /** Method in which the failure occurred, or null when not known. */
    private final String where;

    public EntitlementException(int code) {
        super();
        this.where = null;
        this.code = code;
    }

    public EntitlementException(String message, int code) {
        super(message);
        this.where = null;
        this.code = code;
    }

    public EntitlementException(String where, int code, String message) {
        super(message);
        this.where = where;
        this.code = code;
    }

    /**
     * With only a cause, Exception(Throwable) uses the cause's toString() as the message, so
     * getMessage is null only when the cause is null.
     */
    public EntitlementException(Exception cause, String where, int code) {
        super(cause);
        this.where = where;
        this.code = code;
    }

    public EntitlementException(Exception cause, String where, int code, String message) {
        super(message, cause);
        this.where = where;
        this.code = code;
    }

    public EntitlementException(int code, Exception cause) {
        super(cause);
        this.where = null;
        this.code = code;
    }

    /**
     * Rethrows another entitlement exception as it is: same message, code, method and cause.
     */
    public EntitlementException(EntitlementException other) {
        super(other.getMessage(), other.getCause());
        this.where = other.where;
        this.code = other.code;
        // Copying the stack trace keeps the frames of the first throw, so logs point at the
        // original failure rather than at this rethrow.
        setStackTrace(other.getStackTrace());
    }

    @Override
    public String toString() {
        // Prints, for example,
        // com.galtezo.efs.adapters.entitlements.exception.EntitlementException[code=3,
        // where=getGroup]: not found. With no method the where part is dropped, and a missing
        // message prints as null.
        return getClass().getName() + "[code=" + code + (where != null ? ", where=" + where : "") + "]: "
                + getMessage();
    }
}
