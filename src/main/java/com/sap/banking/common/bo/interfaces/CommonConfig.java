package com.sap.banking.common.bo.interfaces;

/**
 * Read access to the common configuration properties.
 */
public interface CommonConfig {

    /**
     * The value of the property, or null if it is not configured.
     */
    String getConfigProperty(String property) throws Exception;
}
