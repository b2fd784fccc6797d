/*
 * Answers whether the deployment is a cloud one, using a Properties bean injected by qualifier.
 */
package com.sap.banking.common.config.service.provider;

import com.sap.banking.configuration.services.DeploymentConfigService;

import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * The deployment configuration, read from the server settings: a cloud deployment is one whose
 * "deployment.mode" is "cloud" (in any letter case).
 */
public class DeploymentConfigServiceImpl implements DeploymentConfigService {

    @Autowired
    @Qualifier("ocbconfigPropConfig")
    private Properties ocbconfigPropConfigRef;

    @Override
    public boolean isCloudDeploymentEnabled() {
        // Calling equalsIgnoreCase on the literal means a missing property yields false instead of
        // a NullPointerException; "Cloud" and "CLOUD" also count.
        return "cloud".equalsIgnoreCase(ocbconfigPropConfigRef.getProperty("deployment.mode"));
    }
}
