/*
 * Checks the approval settings that the approval config bean of the started server reports, as
 * loaded from its settings file.
 */
package com.sap.banking.configuration.service.provider;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.banking.initializers.TestServer;

import org.junit.jupiter.api.Test;

class ApprovalConfigServiceImplTest {

    /** The settings file turns requires-approval on and dual approval off; the rest keep their defaults. */
    @Test
    void answersTheApprovalSettings() {
        // Looked up by bean name, so this reads the instance the running server configured at
        // start, not a fresh one.
        ApprovalConfigServiceImpl config = TestServer.bean("approvalConfigService", ApprovalConfigServiceImpl.class);
        assertTrue(config.getRequiresApproval());
        assertFalse(config.getDualApproval());
        assertTrue(config.getPerAccountApprovalSupport());
        assertTrue(config.getMultiApprovalWorkflowSupport());
        assertTrue(config.isRunTimeStallCheck());
        assertTrue(config.isFullCoverageCheck());
        assertFalse(config.isApprovalItemRealtimeUpdateEnable());
    }
}
