/*
 * Carries an int error code and, optionally, the name of the failing method; both are read only by
 * toString.
 */
package com.galtezo.efs.messagebroker.exception;

/**
 * Checked exception raised when a message broker instance cannot be created or obtained, with a
 * numeric error code and the name of the method that failed.
 */
public class MessageBrokerException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String where;
    private final int code;

    /**
     * The where part stays null here, so toString leaves it out.
     */
    public MessageBrokerException(int code, Throwable cause) {
        super(cause);
        this.where = null;
        this.code = code;
    }

    public MessageBrokerException(String where, int code, String message) {
        super(message);
        this.where = where;
        this.code = code;
    }

    public MessageBrokerException(String where, int code, String message, Throwable cause) {
        super(message, cause);
        this.where = where;
        this.code = code;
    }

    @Override
    public String toString() {
        // For code 3, where "init" and message "failed", this gives the class name followed by
        // [code=3, where=init]: failed.
        return getClass().getName() + "[code=" + code + (where != null ? ", where=" + where : "") + "]: "
                + getMessage();
    }
}
