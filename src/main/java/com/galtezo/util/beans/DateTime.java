/*
 * Subclass of the base DateTime bean that keeps a fixed pattern string and uses it only to render
 * toString.
 */
package com.galtezo.util.beans;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A {@link com.galtezo.beans.DateTime} with a display pattern, shown by {@link #toString()} in
 * that pattern (e.g. "MM/dd/yyyy HH:mm:ss").
 */
public class DateTime extends com.galtezo.beans.DateTime {

    private static final long serialVersionUID = 1L;

    private final String format;

    public DateTime(Date date, Locale locale, String format) {
        super(date, locale);
        this.format = format;
    }

    @Override
    public String toString() {
        // A new SimpleDateFormat on each call, since instances are not thread-safe; it formats
        // with the JVM default locale and time zone.
        return new SimpleDateFormat(format).format(getTime());
    }
}
