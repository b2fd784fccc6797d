/*
 * Builds a UserLocale for a language and country by reading date, time and zone patterns and their
 * display names from the com.galtezo.beansresources.user.resources bundle for that locale. The
 * combined date-time values are joined from the separate date and time entries rather than read as
 * keys of their own, and any failure is reported as a CSILException.
 */
package com.sap.banking.bo.impl;

import com.galtezo.beans.user.UserLocale;
import com.galtezo.csil.CSILException;
import com.galtezo.util.ResourceUtil;
import com.galtezo.util.UserLocaleConsts;
import com.galtezo.util.logging.PerfLog;
import com.sap.banking.bo.interfaces.IUserLocaleCore;

import java.util.Locale;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @deprecated
 */
@Deprecated
public class UserLocaleCore implements UserLocaleConsts, IUserLocaleCore {
  private static final Logger logger = LoggerFactory.getLogger(UserLocaleCore.class);

  /**
   * Runs once after construction and only writes a debug trace; it sets up no state.
   */
  @PostConstruct
  public void initialize() {
    logger.debug("com.sap.banking.bo.impl.UserLocaleCore.initialize");
  }

  public UserLocale getUserLocale(final String language, final String country) throws CSILException {
    String thisMethod = "UserLocaleCore.getUserLocale";

    long sMillis = System.currentTimeMillis();

    UserLocale userLocale = new UserLocale(language, country);

    try {
      // Building the Locale inside the try means a null language or country makes the constructor
      // throw, which surfaces as the wrapped CSILException below.
      Locale locale = new Locale(language, country);

      userLocale.setLanguage(language);
      userLocale.setCountry(country);

      // Populate the user locale with the data from the properties
      userLocale.setDateFormat(ResourceUtil.getString("DateFormat", "com.galtezo.beansresources.user.resources", locale));
      userLocale.setDateFormatName(ResourceUtil.getString("DateFormatName", "com.galtezo.beansresources.user.resources", locale));
      // If the bundle held DateFormat "MM/dd/yyyy" and TimeFormat "HH:mm", the stored pattern
      // would be "MM/dd/yyyy HH:mm", with one space between the parts.
      userLocale.setDateTimeFormat(ResourceUtil.getString("DateFormat", "com.galtezo.beansresources.user.resources", locale)
          + " "
          + ResourceUtil.getString("TimeFormat", "com.galtezo.beansresources.user.resources", locale));
      // Built by the same concatenation as the date-time format above, from the format name keys.
      userLocale.setDateTimeFormatName(ResourceUtil.getString("DateFormatName", "com.galtezo.beansresources.user.resources", locale)
          + " "
          + ResourceUtil.getString("TimeFormatName", "com.galtezo.beansresources.user.resources", locale));
      userLocale.setZoneFormat(ResourceUtil.getString("ZoneFormat", "com.galtezo.beansresources.user.resources", locale));
      userLocale.setZoneFormatName(ResourceUtil.getString("ZoneFormatName", "com.galtezo.beansresources.user.resources", locale));
      userLocale.setTimeFormat(ResourceUtil.getString("TimeFormat", "com.galtezo.beansresources.user.resources", locale));
      userLocale.setTimeFormatName(ResourceUtil.getString("TimeFormatName", "com.galtezo.beansresources.user.resources", locale));
    } catch (Exception exp) {
      exp.printStackTrace();
      // Every failure, checked or not, is rethrown with code 70000 and the cause attached, so the
      // performance log below is skipped.
      throw new CSILException("UserLocaleCore.getUserLocale", 70000, exp);
    }

    PerfLog.log(thisMethod, sMillis, true);

    return userLocale;
  }
}
