/*
 * Checked exception that keeps a form error code and a backend error code and shows both in
 * toString. Its message is taken from the cause.
 */
package com.sap.banking.common.inputform.exception;

/**
 * Checked exception raised by the input form service, with its error code and, when the failure
 * came from a backend service, that service's error code.
 */
public class InputFormException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int backendErrorCode;
    private final int errorCode;

    public InputFormException(int backendErrorCode, int errorCode, Throwable cause) {
        super(cause);
        this.backendErrorCode = backendErrorCode;
        this.errorCode = errorCode;
    }

    public InputFormException(int errorCode, Throwable cause) {
        // Without a backend failure, the backend code is 0.
        this(0, errorCode, cause);
    }

    @Override
    public String toString() {
        // getMessage is the cause's toString, or null when there is no cause.
        return getClass().getName() + "[code=" + errorCode + ", backend code=" + backendErrorCode + "]: "
                + getMessage();
    }
}
