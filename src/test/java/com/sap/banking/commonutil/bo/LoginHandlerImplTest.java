/*
 * Tests LoginHandler against an authentication server started once before all tests. It covers
 * direct login returning a session map, on-behalf-of login and logout through agents, and refusal
 * of bad credentials. Sign-in state is checked on the server by the TokenKey the handler returns.
 * The last test changes the ocb.password setting and restores it in a finally block, so tests that
 * run afterward can still sign the agent in.
 */
package com.sap.banking.commonutil.bo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtezo.beans.SecureUser;
import com.sap.banking.common.bo.interfaces.LoginHandler;
import com.sap.banking.initializers.TestServer;

import java.util.Collections;
import java.util.Map;

import odata.ODataAuthenticationServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Logins against the stand-in of the OData authentication server (users in odata.authentication.stub.cfg). */
class LoginHandlerImplTest {

    private final LoginHandler login = TestServer.bean(LoginHandler.class);

    /**
     * The server must be running before any login call; it is started once for the whole class.
     */
    @BeforeAll
    static void startAuthenticationServer() throws Exception {
        ODataAuthenticationServer.start();
    }

    @Test
    void aUserLogsInWithHisOwnCredentials() {
        // The returned session map carries the Id, the CSRF token and the TokenKey that the server
        // recognises as signed in.
        Map<String, String> session = login.login("jdoe", "Jdoe#2024", "Consumers", "Web");
        assertNotNull(session.get("Id"));
        assertNotNull(session.get("x-csrf-token"));
        assertTrue(ODataAuthenticationServer.isSignedIn(session.get("TokenKey")));

        // A wrong password and empty credentials both yield null rather than an exception.
        assertNull(login.login("jdoe", "wrong", "Consumers", "Web"));
        assertNull(login.login("", "", "Consumers", "Web"));
    }

    @Test
    void anAgentLogsInOnBehalfOfAUserAndOut() throws Exception {
        // Only the user name is passed; sign-in happens through the agent "oboagent", and the
        // returned user carries the target's name and profile 1001, with agent and token details
        // in its map.
        SecureUser user = login.oboLogin("jdoe", null);
        assertEquals("jdoe", user.getUserName());
        assertEquals(1001, user.getProfileID());
        assertEquals("oboagent", user.getMap().get("AgentUserName"));
        String tokenKey = (String) user.getMap().get("TokenKey");
        assertTrue(ODataAuthenticationServer.isSignedIn(tokenKey));

        // Logging out ends the server session identified by the token, which the next assertion
        // checks.
        login.oboLogOut(user);
        assertFalse(ODataAuthenticationServer.isSignedIn(tokenKey));
    }

    @Test
    void theOcbAgentLogsInWithTheDefaultOboProfile() throws Exception {
        // An update with no properties keeps the agent's settings.
        login.updateConfiguration(null);
        SecureUser user = login.authenticateOCB("jdoe", null, null, null);
        assertEquals("ocbagent", user.getMap().get("AgentUserName"));
        // The agent profile id is held in the map as the string "41", not as a number.
        assertEquals("41", user.getMap().get("AgentProfileId"));
        String tokenKey = (String) user.getMap().get("TokenKey");
        assertTrue(ODataAuthenticationServer.isSignedIn(tokenKey));
        login.oboLogOut(user);
        assertFalse(ODataAuthenticationServer.isSignedIn(tokenKey));
    }

    @Test
    void wrongAgentCredentialsOrAnEmptyUserNameAreRefused() throws Exception {
        assertNull(login.oboLogin("", null));
        // The current password is saved so the finally block can restore it.
        String password = login.getOcbPassword();
        // With a wrong agent password, both oboLogin and authenticateOCB return null instead of
        // throwing.
        login.updateConfiguration(Collections.singletonMap("ocb.password", "wrong"));
        try {
            assertNull(login.oboLogin("jdoe", null));
            assertNull(login.authenticateOCB("jdoe", null, null, null));
        } finally {
            // Restoring the password keeps agent logins working for any test that runs after this
            // one.
            login.updateConfiguration(Collections.singletonMap("ocb.password", password));
        }
    }
}
