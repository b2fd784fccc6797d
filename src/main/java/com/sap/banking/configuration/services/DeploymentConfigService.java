package com.sap.banking.configuration.services;

/**
 * The deployment configuration.
 */
public interface DeploymentConfigService {

    /**
     * Whether the server runs in a cloud deployment (members found by discovery, not by list).
     */
    boolean isCloudDeploymentEnabled();
}
