/*
 * Extends GregorianCalendar so a date travels with the locale it belongs to.
 */
package com.galtezo.beans;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * A date and time in a locale: a calendar set through {@link #setTime(Date)} or built from a
 * timestamp.
 */
public class DateTime extends GregorianCalendar {

    private static final long serialVersionUID = 1L;

    public DateTime() {
        super();
    }

    /**
     * The given date and time in the given locale.
     */
    public DateTime(Date date, Locale locale) {
        // A null locale falls back to the JVM default locale.
        super(locale == null ? Locale.getDefault() : locale);
        setTime(date);
    }
}
