/*
 * Converts between bytes or UTF-8 text and Base64 using the JDK codec; every method passes null
 * through as null.
 */
package com.sap.banking.common.encoding;

import com.sap.banking.common.encoding.interfaces.EncodingHandler;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes bytes and text as standard Base64 (RFC 4648, with padding), as HTTP Basic
 * authorization and the compression handler need, and decodes it back. Text is taken as UTF-8.
 */
public class EncodingHandlerImpl implements EncodingHandler {

    @Override
    public String encodeString(byte[] data) {
        return data == null ? null : Base64.getEncoder().encodeToString(data);
    }

    @Override
    public String encodeString(String data) {
        return data == null ? null : encodeString(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @throws IllegalArgumentException if the text is not Base64
     */
    @Override
    public byte[] decode(String data) {
        // Surrounding whitespace is trimmed first because the basic decoder rejects any character
        // outside its alphabet, such as a trailing newline.
        return data == null ? null : Base64.getDecoder().decode(data.trim());
    }
}
