/*
 * Declares the SSO service contract and the XML tag names used to read its init file. The
 * implementation parses that file once at startup into one entry per module name, then builds
 * single sign-on URLs by looking modules up there.
 */
package com.galtezo.services.sso.interfaces;

import com.galtezo.beans.SecureUser;
import com.galtezo.csil.CSILException;

/**
 * SSO service: builds single sign-on URLs from the settings in the init xml
 * file.
 */
public interface SSOService {
	   /** The name of the init xml file */
    public static final String SERVICE_INIT_XML = "mbankingSSO.xml";
    /**
     * Tag names used in the init xml file.
     */
    public static final String GLOBAL_CONFIG = "GLOBALCONFIG";
    /**
     * These global settings, apart from the cookie name, can be overridden per application by an
     * APPLICATIONCONFIG tag.
     */
    public static final String SSO_HOST = "SSOHOST";
    public static final String SSO_PORT = "SSOPORT";
    public static final String SHOW_MENU = "SHOWMENU";
    public static final String PROTOCOL = "PROTOCOL";
    public static final String SESSIONID_COOKIENAME = "SESSIONID_COOKIENAME";

    public static final String APPLICATION_LIST = "APPLICATION_LIST";
    public static final String APPLICATION = "APPLICATION";
    public static final String SECUREPATH_PREFIX = "SECUREPATHPREFIX";
    public static final String APPLICATION_NAME = "APPLICATIONNAME";
    public static final String APPLICATION_CONFIG = "APPLICATIONCONFIG";

    /**
     * Module names must be unique across all applications; a repeated name makes initialization
     * fail.
     */
    public static final String MODULE_LIST = "MODULE_LIST";
    public static final String MODULE = "MODULE";
    public static final String MODULE_NAME = "MODULENAME";
    public static final String MODULE_URL = "MODULEURL";

/**
 * Must run before getMBSSOURL, which reads the module entries this call fills.
 */
public void initialize() throws Exception;

    public String getSessionIdCookieName()
            throws CSILException;

    /**
     * Returns null when securePath does not start with the module's application prefix, or when
     * the module name is unknown.
     */
    public String getMBSSOURL(SecureUser sUser, 
    		String sessionID, String userLang, String securePath,
            String moduleName) throws CSILException;
    

}
