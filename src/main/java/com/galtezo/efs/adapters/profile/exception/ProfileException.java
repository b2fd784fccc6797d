/*
 * Profile.handleError builds and throws this exception, using Profile's own codes or codes chosen
 * by the caller. The code field is public and not final, so a catcher can read it, or change it,
 * before rethrowing.
 */
package com.galtezo.efs.adapters.profile.exception;

/**
 * Checked exception raised by the profile adapters. It carries a numeric error code, read by
 * callers through the public {@code code} field, and the name of the method that failed.
 */
public class ProfileException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Error code of the failure. */
    public int code;

    /** Method in which the failure occurred, or null when not known. */
    private final String where;

    public ProfileException(String where, int code, String message) {
        super(message);
        this.where = where;
        this.code = code;
    }

    public ProfileException(String where, int code, String message, Throwable cause) {
        super(message, cause);
        this.where = where;
        this.code = code;
    }

    /**
     * Throwable takes the message from the cause here. With no where given, toString leaves out
     * the where part.
     */
    public ProfileException(int code, Throwable cause) {
        super(cause);
        this.where = null;
        this.code = code;
    }

    @Override
    public String toString() {
        // Example: code 2 and where "Profile.dbEncrypt" give "...ProfileException[code=2,
        // where=Profile.dbEncrypt]: Encryption failed".
        return getClass().getName() + "[code=" + code + (where != null ? ", where=" + where : "") + "]: "
                + getMessage();
    }
}
