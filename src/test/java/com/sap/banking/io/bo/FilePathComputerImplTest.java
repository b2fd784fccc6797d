/*
 * Checks how file paths are built: system paths start with "system", and module paths start with
 * the user's bank name and a folder chosen by user type.
 */
package com.sap.banking.io.bo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galtezo.beans.SecureUser;
import com.sap.banking.initializers.TestServer;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Affiliate bank 1 is the seeded "Main Bank". */
class FilePathComputerImplTest {

    private final FilePathComputerImpl paths = TestServer.bean(FilePathComputerImpl.class);

    /**
     * Affiliate 1 resolves to "Main Bank". The app type picks "retail" for Consumers and
     * "business" for Business, as the expected paths show.
     */
    private static SecureUser user(String appType) {
        SecureUser user = new SecureUser();
        user.setAffiliateID("1");
        user.setAppType(appType);
        return user;
    }

    @Test
    void computesSystemAndModulePaths() {
        assertEquals("system/mod/a.xml", paths.getSystemPath("mod", "a.xml", null));
        assertEquals("Main Bank/retail/mod/a.xml", paths.getModulePath(user("Consumers"), "mod", "a.xml", null));
    }

    @Test
    void joinsSegmentsWithOneSeparatorPerUserType() {
        // The leading slash of "/x" does not double the separator: "mod" and "/x" join as "mod/x".
        assertEquals("Main Bank/business/mod/x/y.xml",
                paths.getModulePath(user("Business"), "mod", Arrays.asList("/x", "y.xml"), null));
        assertEquals("system/b.xml", paths.getSystemPath("/b.xml", null));
    }
}
