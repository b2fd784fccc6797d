/*
 * Exposes the resource settings to readers as a single Properties object.
 */
package com.sap.banking.commonutilconfig.bo.interfaces;

import java.util.Properties;

/**
 * The common resource configuration: the resource properties the services read.
 */
public interface CommonResourceConfig {

    Properties getConfigProperties();
}
