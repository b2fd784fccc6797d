/*
 * Carries an error code and the name of the failing method alongside the usual message or cause;
 * both are exposed only through toString.
 */
package com.sap.banking.appregistration.exceptions;

/**
 * Checked exception raised by the app registration adapter, with a numeric error code and the
 * name of the method that failed.
 */
public class AppRegistrationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String where;
    private final int code;

    public AppRegistrationException(String where, int code, String message) {
        super(message);
        this.where = where;
        this.code = code;
    }

    /**
     * Throwable(Throwable) takes the cause's toString() as the message, so getMessage is not null
     * whenever the cause is not null.
     */
    public AppRegistrationException(String where, int code, Throwable cause) {
        super(cause);
        this.where = where;
        this.code = code;
    }

    @Override
    public String toString() {
        // Example: code 3, where "addAppRegistration" and message "x" give
        // "…AppRegistrationException[code=3, where=addAppRegistration]: x".
        return getClass().getName() + "[code=" + code + ", where=" + where + "]: " + getMessage();
    }
}
