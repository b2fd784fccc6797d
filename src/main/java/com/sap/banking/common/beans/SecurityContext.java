/*
 * Serializable type with no fields of its own; its fixed serialVersionUID keeps stored forms
 * readable while the class stays unchanged.
 */
package com.sap.banking.common.beans;

import java.io.Serializable;

/**
 * The security context of a user session, kept in the security context cache and its store.
 */
public class SecurityContext implements Serializable {

    private static final long serialVersionUID = 1L;
}
