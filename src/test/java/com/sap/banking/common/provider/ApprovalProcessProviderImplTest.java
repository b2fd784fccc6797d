/*
 * Checks that the provider returns the very sampleApprovalProcess bean for type Integer.MAX_VALUE
 * and null for any other type.
 */
package com.sap.banking.common.provider;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.galtezo.beans.SecureUser;
import com.galtezo.beans.approvals.ApprovalsDecision;
import com.sap.banking.initializers.TestServer;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class ApprovalProcessProviderImplTest {

    @Test
    void providesTheSampleProcessForItsTypeOnly() throws Exception {
        ApprovalProcessProviderImpl provider = TestServer.bean(ApprovalProcessProviderImpl.class);
        SampleApprovalProcessImpl sample = TestServer.bean("sampleApprovalProcess", SampleApprovalProcessImpl.class);
        assertSame(sample, provider.getApprovalProcess(Integer.MAX_VALUE));
        // The sample process must accept a decision with an empty user, an empty decision and an
        // empty attribute map without throwing, because any exception fails the test.
        sample.submitDecision(new SecureUser(), new ApprovalsDecision(), new HashMap<String, Object>());
        assertNull(provider.getApprovalProcess(1));
    }
}
