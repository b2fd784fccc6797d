/*
 * Static helpers for null-aware string equality and for reading a whole stream into a string.
 */
package com.galtezo.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * String helpers.
 */
public final class Strings {

    private Strings() {
    }

    /**
     * Whether both strings are null or both are equal.
     */
    public static boolean areStringsEqual(String a, String b) {
        // Null equals only null; a non-null a decides through String.equals.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Reads the rest of the stream as text in the given character set. The stream is not closed.
     */
    public static String streamToString(InputStream in, String charsetName) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // read returns -1 at end of stream; only the n bytes actually read are copied.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        // Decoding happens once at the end, so multibyte characters split across buffer boundaries
        // stay whole; an unknown charset name throws UnsupportedEncodingException.
        return out.toString(charsetName);
    }
}
