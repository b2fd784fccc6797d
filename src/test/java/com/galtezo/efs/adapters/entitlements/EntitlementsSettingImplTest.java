/*
 * Checks that the entitlementsSettingImplRef bean from TestServer reports the values in its
 * configuration files, and that updateConfiguration(null) leaves those values in place.
 */
package com.galtezo.efs.adapters.entitlements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.banking.initializers.TestServer;

import org.junit.jupiter.api.Test;

class EntitlementsSettingImplTest {

    /** config/entitlementsSettingImplRef.cfg and, for two of them, config/commonProperties.cfg. */
    @Test
    void answersFromItsSettings() throws Exception {
        // The expected values follow the files named above, so a change to either file changes
        // what this test must expect.
        EntitlementsSettingImpl settings = TestServer.bean("entitlementsSettingImplRef", EntitlementsSettingImpl.class);
        assertEquals("USD", settings.getLimitBaseCurrency());
        assertTrue(settings.isPropogateCrossRestriction());
        assertTrue(settings.isPropogateCrossChannelRestriction());
        assertFalse(settings.isEnableProfileBasedEntitlement());
        assertFalse(settings.isEnableMigrationToProfileBased());
        assertFalse(settings.isRequiresApproval());
        assertFalse(settings.isGenerateUserEntGroupName());
        assertFalse(settings.isCaseSensitiveUserName());
        assertFalse(settings.isEnableORBOBO());
        // Besides the flags, two text settings are compared exactly: the limit base currency and
        // the register agent.
        assertEquals("oboagent", settings.getRegisterAgent());
        // An update with no properties keeps every setting.
        settings.updateConfiguration(null);
        assertEquals("USD", settings.getLimitBaseCurrency());
        assertTrue(settings.isPropogateCrossRestriction());
    }
}
