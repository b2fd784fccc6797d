/*
 * Serializable SSO settings bean. The locale is fixed at construction and has no getter or setter,
 * while every other setting starts null and is stored unchanged by its setter. Host and port are
 * both kept as text, so no number check happens here. The module definitions list is held by
 * reference.
 */
package com.galtezo.beans.sso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The SSO settings of one mobile banking module: the global SSO host settings, its application's
 * settings and the module's own name and URL, as read from the SSO init xml.
 */
public class ModuleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Set once by the constructor and never replaced.
     */
    private Locale locale;
    /**
     * Host and port stay exactly as read, e.g. a port of "443" remains the string "443".
     */
    private String SSOHost;
    private String SSOPort;
    /**
     * Kept as a string rather than a boolean, so its accepted values are not checked here.
     */
    private String showMenu;
    private String protocol;
    private String securePathPrefix;
    private String applicationName;
    /**
     * Raw ArrayList, so element types are not checked; setModules keeps the caller's list object
     * rather than a copy, and this class has no getter for it.
     */
    private ArrayList modules;
    /**
     * Has a setter but no getter in this class, unlike moduleURL.
     */
    private String moduleName;
    private String moduleURL;

    public ModuleInfo(Locale locale) {
        this.locale = locale;
    }

    public String getSSOHost() {
        return SSOHost;
    }

    public void setSSOHost(String SSOHost) {
        this.SSOHost = SSOHost;
    }

    public String getSSOPort() {
        return SSOPort;
    }

    public void setSSOPort(String SSOPort) {
        this.SSOPort = SSOPort;
    }

    public String getShowMenu() {
        return showMenu;
    }

    public void setShowMenu(String showMenu) {
        this.showMenu = showMenu;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getSecurePathPrefix() {
        return securePathPrefix;
    }

    public void setSecurePathPrefix(String securePathPrefix) {
        this.securePathPrefix = securePathPrefix;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * The module definitions of this module's application, shared by all its modules.
     */
    public void setModules(ArrayList modules) {
        this.modules = modules;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getModuleURL() {
        return moduleURL;
    }

    public void setModuleURL(String moduleURL) {
        this.moduleURL = moduleURL;
    }
}
