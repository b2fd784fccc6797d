package com.galtezo.util;

/**
 * A message that can be rendered in the language of a locale.
 */
public interface ILocalizable {

    /**
     * The message text for the given locale.
     */
    String localize(java.util.Locale locale);
}
