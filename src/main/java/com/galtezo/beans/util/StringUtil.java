/*
 * Static string checks only; the private constructor stops instances, so callers use the class
 * name.
 */
package com.galtezo.beans.util;

/**
 * String helpers of the beans.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Whether the string is neither null nor empty.
     */
    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
