/*
 * Declares encoding of bytes or text to a string, and decoding back to bytes only.
 */
package com.sap.banking.common.encoding.interfaces;

/**
 * Turns bytes or text into an encoded text form and back.
 */
public interface EncodingHandler {

    String encodeString(byte[] data);

    String encodeString(String data);

    byte[] decode(String data);
}
