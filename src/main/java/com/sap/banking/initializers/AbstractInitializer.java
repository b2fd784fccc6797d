package com.sap.banking.initializers;

import com.galtezo.csil.CSILException;
import com.sap.banking.initializers.interfaces.Initializer;

import java.util.HashMap;

/**
 * serverID and settings are static, so every subclass shares one copy. serverID stays "00" until
 * some subclass assigns it.
 */
public abstract class AbstractInitializer implements Initializer {

    /**
     * Takes the initializer properties map and may throw any Throwable, not only CSILException.
     */
    public abstract void initialize(HashMap properties) throws CSILException, Throwable;

    @Override
    public abstract HashMap getSettings();

    /**
     * The name of the csil properties file.
     */
    public final static String CSIL_PROPERTIES_FILENAME = "common/csil.xml";

    /**
     * Settings key used in Initializer properties map.
     */
    public final static String SETTINGS_KEY = "CSIL_CORE";

    /**
     * DBConnection properties.
     */
    public final static String DB_PROPERTIES = "DB_PROPERTIES";

    /**
     * Key for serverID value in a properties HashMap.
     */
    protected final static String SERVERID_KEY = "SERVERID";

    /**
     * Key for service name value in properties HashMap.
     */
    protected final static String SERVICE = "SERVICE";

    /**
     * Storage for the server ID value.
     */
    protected static String serverID = "00";

    /**
     * Settings used for initialization.
     */
    protected static HashMap settings;

}
