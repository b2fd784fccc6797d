/*
 * Checks the single sign-on URLs that the SSO bean builds for a consumer user and for a business
 * user, including the cases where it returns null.
 */
package com.sap.banking.sso.bo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galtezo.beans.SecureUser;
import com.sap.banking.initializers.TestServer;
import com.sap.banking.sso.bo.interfaces.SSO;

import org.junit.jupiter.api.Test;

class SSOImplTest {

    private final SSO sso = TestServer.bean(SSO.class);

    @Test
    void buildsTheSignOnUrlOfAConsumerModule() throws Exception {
        SecureUser user = new SecureUser();
        user.setProfileID(1001);
        user.setUserName("jdoe");
        user.setUserType(1);
        user.setAffiliateID("1");

        // A consumer (type 1) from affiliate 1 gets bankId=1 and showMenu=false under the consumer
        // path for "/cb/home".
        assertEquals("https://127.0.0.1:8443/mbanking/consumer/accounts?ssoId=S1&userId=1001&lang=en"
                + "&showMenu=false&appType=Consumers&loginId=jdoe&bankId=1",
                sso.getMBSSOURL(user, "S1", "en", "/cb/home", "Accounts", null));
        // The session cookie name comes from the server's settings.
        assertEquals("BANKINGSESSIONID", sso.getSessionIdCookieName());
    }

    @Test
    void businessUsersGetTheirBusinessAndOnlyTheirApplicationsModules() throws Exception {
        SecureUser user = new SecureUser();
        user.setProfileID(2001);
        user.setUserName("acmeclerk");
        user.setUserType(2);
        user.setBusinessID("3001");
        user.setBusinessCustId("C3001");

        // For a business user, businessId is the customer ID "C3001", not the business ID "3001",
        // and showMenu is true.
        assertEquals("https://127.0.0.1:8443/mbanking/business/payments?ssoId=S2&userId=2001&lang=de"
                + "&showMenu=true&appType=Business&loginId=acmeclerk&businessId=C3001",
                sso.getMBSSOURL(user, "S2", "de", "/efs/home", "Payments", null));
        // A business user gets no URL for the consumer home "/cb/home", and none for a module the
        // settings do not know.
        assertNull(sso.getMBSSOURL(user, "S2", "de", "/cb/home", "Payments", null));
        assertNull(sso.getMBSSOURL(user, "S2", "de", "/efs/home", "Unknown", null));
    }
}
