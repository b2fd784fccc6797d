package com.sap.banking.sso.bo.interfaces;

/**
 * Business object for single sign-on into the mobile banking modules. Nothing in this program
 * calls its operations through this type, so it declares none.
 */
public interface SSO {
}
