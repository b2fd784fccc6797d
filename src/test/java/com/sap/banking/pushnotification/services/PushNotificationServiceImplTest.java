/*
 * Sends messages through the push notification service and reads what the local push server
 * received for each address or token. User 1002 has no app registration, so messages for that user
 * go to the push server. User 2002 is registered once for the whole class in BeforeAll and removed
 * in AfterAll, so messages for that user go to the plugin server at his token. The server's
 * message lists and attempt counter last across tests, so the tests use fresh addresses or compare
 * against counts taken beforehand, and they pass in any order.
 */
package com.sap.banking.pushnotification.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtezo.beans.messages.Message;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.sap.banking.appregistration.adapter.interfaces.AppRegistrationAdapter;
import com.sap.banking.appregistration.beans.AppRegistration;
import com.sap.banking.initializers.TestServer;
import com.sap.banking.pushnotification.services.interfaces.PushNotificationService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import push.PushNotificationServer;

/**
 * PushNotificationServiceImpl (pushNotificationService) with the adapter its settings select, the
 * hybrid one: asmith (1002) has no app registration and is reached through the push server; bjones
 * (2002) gets one here and is reached through the plugin server at his push token. Both servers are
 * the stand-in stubs/push/PushNotificationServer.
 */
class PushNotificationServiceImplTest {

    private static PushNotificationServer server;
    private static String registrationId;
    /**
     * Fresh per run, so lists for this token hold only this run's sends.
     */
    private static final String TOKEN = "token-" + System.nanoTime();

    private final PushNotificationService service = TestServer.bean("pushNotificationService", PushNotificationService.class);

    @BeforeAll
    static void startServerAndRegisterBjones() throws Exception {
        server = PushNotificationServer.start();
        server.useAsTrustStore();
        AppRegistration registration = new AppRegistration();
        registration.setRegistrationID("push-" + TOKEN);
        registration.setDirectoryId(2002);
        registration.setPushToken(TOKEN);
        registration.setPushEnabled("Y");
        registration.setStatus("ACTIVE");
        // A registration for 2002 with push enabled and ACTIVE. Its returned ID is kept for the
        // removal after all tests.
        registrationId = TestServer.bean("appRegistrationAdapterRef", AppRegistrationAdapter.class)
                .addAppRegistration(null, registration, null).getRegistrationID();
    }

    @AfterAll
    static void unregisterBjones() throws Exception {
        TestServer.bean("appRegistrationAdapterRef", AppRegistrationAdapter.class).deleteAppRegistration(null, registrationId, null);
    }

    @Test
    void sendsThroughThePushServerOrThePluginServerByAppRegistration() throws Exception {
        // A fresh address, so the list read below holds only this message.
        String to = "asmith-" + System.nanoTime();
        // A null result means the message was sent.
        assertNull(service.sendMessage(message(to, 1002)));
        List<String> pushed = server.messagesFor(to);
        assertEquals(1, pushed.size());
        assertTrue(pushed.get(0).contains("\"alert\":\"Transfer done\"") && pushed.get(0).contains("\"badge\":\"2\""), pushed.get(0));

        // The refusal test also sends to 2002, which arrives at the same token, so the count is
        // taken first rather than assumed to be zero.
        int before = server.messagesFor(TOKEN).size();
        assertNull(service.sendMessage(message("bjones", 2002)));
        List<String> plugged = server.messagesFor(TOKEN);
        assertEquals(before + 1, plugged.size());
        // The message sent through the plugin server carries the title from the notification
        // parameters.
        assertTrue(plugged.get(before).contains("\"title\":\"Transfers\""), plugged.get(before));
    }

    @Test
    void sendsToTheTopicWhenTheRegistrationTakesNoPush() throws Exception {
        AppRegistrationAdapter registrations = TestServer.bean("appRegistrationAdapterRef", AppRegistrationAdapter.class);
        // A registration for 1001 with push turned off and no status set.
        AppRegistration silent = new AppRegistration();
        silent.setRegistrationID("silent-" + TOKEN);
        silent.setDirectoryId(1001);
        silent.setPushToken("silent-" + TOKEN);
        silent.setPushEnabled("N");
        String id = registrations.addAppRegistration(null, silent, null).getRegistrationID();
        try {
            String topic = "news" + System.nanoTime();
            Message message = message("jsmith", 1001);
            // The surrounding spaces are expected to be trimmed, so "news123" is received under
            // "/topics/news123".
            message.getParameters().put("TOPIC_NAME", " " + topic + " ");
            assertNull(service.sendMessage(message));
            assertEquals(1, server.messagesFor("/topics/" + topic).size());
            // Nothing goes to the registration's own token.
            assertEquals(0, server.messagesFor("silent-" + TOKEN).size());
        } finally {
            registrations.deleteAppRegistration(null, id, null);
        }
    }

    @Test
    void reportsARefusalAfterOneAttemptAndLeavesTheRetriesToTheCaller() throws Exception {
        // The service tries once; the retry count it gives its callers is the selected adapter's.
        assertEquals(3, service.getRetryCount());
        // User 1002 exercises the push server and user 2002 the plugin server.
        for (int profileId : new int[] {1002, 2002}) {
            String to = "refused-" + System.nanoTime();
            // The counter counts every request the server ever received, so only its change is
            // checked.
            int attempts = server.attempts();
            server.refuseNext(1);
            // A single refused request ends the send with ProfileException code 2, and the counter
            // goes up by exactly one.
            assertEquals(2, assertThrows(ProfileException.class, () -> service.sendMessage(message(to, profileId))).code);
            assertEquals(attempts + 1, server.attempts());
            // The next send succeeds at the first attempt, which makes two attempts in all.
            assertNull(service.sendMessage(message(to, profileId)));
            assertEquals(attempts + 2, server.attempts());
        }
    }

    /**
     * PROFILE_ID picks the user. The notification map gives the title and body, and the memo is
     * JSON holding data and badge.
     */
    private static Message message(String to, int profileId) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("PROFILE_ID", profileId);
        Map<String, String> notification = new HashMap<>();
        notification.put("title", "Transfers");
        notification.put("body", "Transfer done");
        parameters.put("notification", notification);
        Message message = new Message();
        message.setTo(to);
        message.setMemo("{\"data\":\"Transfer done\",\"badge\":\"2\"}");
        message.setParameters(parameters);
        return message;
    }
}
