/*
 * Resolves the message at render time: localize looks the key up in the named bundle for the
 * locale, falls back to the key, then fills in the arguments with MessageFormat. toString renders
 * for the default locale.
 */
package com.galtezo.util.beans;

import com.galtezo.util.ILocalizable;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message given by a resource bundle name, a key and optional arguments. When the bundle or the
 * key cannot be found (e.g. the bundle "dummy"), the key itself is the message text.
 */
public class LocalizableString implements ILocalizable, Serializable {

    private static final long serialVersionUID = 1L;

    private final String bundleName;
    private final String key;
    private final Object[] args;

    public LocalizableString(String bundleName, String key, Object[] args) {
        this.bundleName = bundleName;
        this.key = key;
        this.args = args;
    }

    @Override
    public String localize(Locale locale) {
        // A null locale means the JVM default.
        Locale l = locale == null ? Locale.getDefault() : locale;
        String text = key;
        if (bundleName != null && key != null) {
            try {
                text = ResourceBundle.getBundle(bundleName, l).getString(key);
            } catch (MissingResourceException e) {
                text = key;
            }
        }
        // Formatting runs only when there are arguments, so a text with quotes or braces and no
        // arguments is returned as it is; with args {5}, "{0} items" gives "5 items".
        if (text != null && args != null && args.length > 0) {
            text = new MessageFormat(text, l).format(args);
        }
        // Null only when the key is null; a null bundle name with a key returns the key.
        return text;
    }

    @Override
    public String toString() {
        return localize(Locale.getDefault());
    }
}
