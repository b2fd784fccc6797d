package com.sap.banking.sso.exception;

/**
 * Raised by the SSO business object when the SSO service fails; wraps the service's exception.
 */
public class SSOException extends Exception {

    private static final long serialVersionUID = 1L;

    public SSOException(Throwable cause) {
        super(cause);
    }
}
