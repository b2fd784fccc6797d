package com.galtezo.util;

/**
 * Marker of the classes that work with user locales (the user locale constants).
 */
public interface UserLocaleConsts {
}
