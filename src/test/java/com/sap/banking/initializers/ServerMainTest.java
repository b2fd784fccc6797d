/*
 * Checks that a started server has run its core initialization: settings loaded, tracking IDs
 * prefixed with the server ID, audit log handlers attached, a pooled database connection that
 * works, and the wire account map loaded.
 */
package com.sap.banking.initializers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import com.galtezo.beans.wiretransfers.WireAccountMap;
import com.galtezo.csil.core.Initialize;
import com.galtezo.efs.adapters.DataSourceHandller;
import com.galtezo.util.CommBankIdentifier;
import com.galtezo.util.db.DBUtil;
import com.galtezo.util.logging.TrackingIDGenerator;

class ServerMainTest {

    @Test
    void startsAndInitializesTheCore() throws Exception {
        // Getting any bean starts the server if needed. After that the core initializer must be
        // set.
        assertNotNull(TestServer.bean(GlobalInitializer.class));
        assertNotNull(Initialize.getInitializer());

        // csil.xml was read into the settings, and its server ID prefixes the tracking IDs
        HashMap settings = Initialize.getInitializer().getSettings();
        assertEquals("01", settings.get("SERVERID"));
        // With SERVERID "01", every tracking ID starts with "01".
        assertTrue(TrackingIDGenerator.GetNextID().startsWith("01"));
        assertEquals(settings.get("BankIdentifier"), CommBankIdentifier.getBankIdentifierType());
        // the audit log stores through its handler, DBUtil hands out connections of the pool
        assertTrue(Logger.getLogger("FinancialFusionAuditLogger").getHandlers().length > 0);
        // The connection is closed again by try-with-resources. isValid waits up to two seconds
        // for the database to answer.
        try (Connection con = DBUtil.getConnection(TestServer.bean(DataSourceHandller.class).getPoolName(), true,
                Connection.TRANSACTION_READ_COMMITTED)) {
            assertTrue(con.isValid(2));
        }
        // the wire account map holds both directions of the AccountTypesMapping table
        assertEquals(2, WireAccountMap.getAccountTypeCode("Savings"));
        // Code 2 and the name "Savings" map to each other in both directions.
        assertEquals("Savings", WireAccountMap.getAccountTypeName(2));
    }
}
