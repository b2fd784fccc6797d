/*
 * Bean for a user's locale and display formats. A locale may be given directly or as language and
 * country strings, and getLocale prefers the stored Locale, otherwise building a new one from the
 * strings on each call. The format patterns and their names are plain values stored unchanged, and
 * only some of them have getters.
 */
package com.galtezo.beans.user;

import java.io.Serializable;
import java.util.Locale;

/**
 * A user's locale with the date, time and zone formats to show it in.
 */
public class UserLocale implements Serializable {

    private static final long serialVersionUID = 1L;

    private String language;
    private String country;
    private Locale locale;
    private String localeName;
    private String dateFormat;
    private String dateFormatName;
    private String dateTimeFormat;
    private String dateTimeFormatName;
    private String timeFormat;
    private String timeFormatName;
    private String zoneFormat;
    private String zoneFormatName;

    public UserLocale() {
    }

    /**
     * Leaves the locale null, so getLocale builds a new Locale from these strings on every call.
     */
    public UserLocale(String language, String country) {
        this.language = language;
        this.country = country;
    }

    public UserLocale(Locale locale) {
        this.locale = locale;
        // A null locale leaves language and country null as well, so getLocale then returns null.
        if (locale != null) {
            this.language = locale.getLanguage();
            this.country = locale.getCountry();
        }
    }

    public void setLanguage(String language) {
        // Changing the language does not touch a stored Locale, which getLocale still prefers;
        // e.g. after UserLocale(Locale.US) and setLanguage("fr"), getLocale returns en_US while
        // getLanguage returns "fr".
        this.language = language;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * The locale that was set, or else the one of the language and country, or null with neither.
     */
    public Locale getLocale() {
        if (locale == null && language != null) {
            // A null country becomes "", so language "de" alone gives locale "de" with no country;
            // a new object is created on each call.
            return new Locale(language, country == null ? "" : country);
        }
        return locale;
    }

    public void setLocale(Locale locale) {
        // Setting null here brings back the fallback to the language and country strings.
        this.locale = locale;
    }

    public void setLocaleName(String localeName) {
        this.localeName = localeName;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public void setDateFormatName(String dateFormatName) {
        this.dateFormatName = dateFormatName;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    public void setDateTimeFormatName(String dateTimeFormatName) {
        this.dateTimeFormatName = dateTimeFormatName;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public void setTimeFormatName(String timeFormatName) {
        this.timeFormatName = timeFormatName;
    }

    public void setZoneFormat(String zoneFormat) {
        this.zoneFormat = zoneFormat;
    }

    public void setZoneFormatName(String zoneFormatName) {
        this.zoneFormatName = zoneFormatName;
    }

    public String getLanguage() {
        return language;
    }

    public String getCountry() {
        return country;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getDateFormatName() {
        return dateFormatName;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public String getZoneFormat() {
        return zoneFormat;
    }
}
