package com.sap.banking.bo.interfaces;

/**
 * Business object that builds user locales.
 */
public interface IUserLocaleCore {
}
