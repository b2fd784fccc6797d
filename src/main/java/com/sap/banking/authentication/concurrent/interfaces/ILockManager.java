package com.sap.banking.authentication.concurrent.interfaces;

import java.util.HashMap;

/**
 * Cluster-wide named locks, started and stopped by the global initializer.
 */
public interface ILockManager {

    /**
     * Starts the lock manager with the given settings.
     */
    void initialize(HashMap settings) throws Exception;

    /**
     * Stops the lock manager and releases its resources.
     */
    void shutDownAll() throws Exception;
}
