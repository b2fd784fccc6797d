/*
 * Walks a wizard entry kept under one key through its actions and states, checking the stored
 * value after each step and that remove or delete leaves nothing behind.
 */
package com.sap.banking.common.cache.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.sap.banking.common.cache.wizard.interfaces.WizardCacheUtil.ACTION;
import com.sap.banking.common.cache.wizard.interfaces.WizardCacheUtil.STATE;
import com.sap.banking.initializers.TestServer;

class WizardCacheUtilImplTest {

    @Test
    void walksAWizardThroughItsStates() throws Exception {
        WizardCacheUtilImpl wizard = TestServer.bean(WizardCacheUtilImpl.class);
        String key = "wiz-" + UUID.randomUUID();
        wizard.initAdd(key, "draft");
        assertEquals(ACTION.ADD, wizard.getAction(key));
        assertTrue(wizard.isInitialized(key));
        wizard.setVerified(key, "checked");
        assertTrue(wizard.isVerified(key));
        assertEquals("checked", wizard.get(key));
        // setUnverified stores the new value and moves the state back to UNVERIFIED.
        wizard.setUnverified(key, "changed");
        assertEquals(STATE.UNVERIFIED, wizard.getState(key));
        // Confirming clears the verified flag but keeps the ADD action that initAdd chose.
        wizard.setConfirmed(key, "done");
        assertTrue(wizard.isConfirmed(key));
        assertFalse(wizard.isVerified(key));
        assertEquals(ACTION.ADD, wizard.getAction(key));
        // remove returns the last stored value and clears the key, so the get that follows returns
        // null.
        assertEquals("done", wizard.remove(key));
        assertNull(wizard.get(key));

        wizard.initModify(key, "edit");
        assertEquals(ACTION.MODIFY, wizard.getAction(key));
        assertEquals(STATE.INITIALIZED, wizard.getState(key));
        // delete clears the entry without returning it, so remove finds nothing afterwards and
        // returns null.
        wizard.delete(key);
        assertNull(wizard.remove(key));
    }
}
