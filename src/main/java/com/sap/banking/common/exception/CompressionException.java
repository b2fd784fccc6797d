/*
 * Being unchecked, it need not be declared, though the compression interface lists it; it carries
 * only a message, with no cause.
 */
package com.sap.banking.common.exception;

/**
 * Unchecked exception raised when data cannot be compressed or decompressed.
 */
public class CompressionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CompressionException(String message) {
        super(message);
    }
}
