/*
 * Declares a text-to-text compress and decompress pair; failures surface as the unchecked
 * CompressionException.
 */
package com.sap.banking.common.compression.interfaces;

import com.sap.banking.common.exception.CompressionException;

/**
 * Compresses text into an encoded text form and back.
 */
public interface CompressionHandler {

    String compress(String data) throws CompressionException;

    String decompress(String data) throws CompressionException;
}
