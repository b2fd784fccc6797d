/*
 * Checks the configuration services. The first test reads values from the running test server's
 * settings files. The second builds CommonConfigServiceImpl by hand to fix the rules for joining
 * URLs and for numbers that cannot be used.
 */
package com.sap.banking.common.config.service.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.sap.banking.common.bo.interfaces.CommonConfig;
import com.sap.banking.configuration.services.CommonConfigService;
import com.sap.banking.configuration.services.WSSecurityConfigService;
import com.sap.banking.configuration.services.beans.ConfigurationProperties;
import com.sap.banking.initializers.TestServer;

class CommonConfigServiceImplTest {

    @Test
    void configServicesAnswerFromTheirSettingsFiles() throws Exception {
        CommonConfigService service = TestServer.bean(CommonConfigService.class);
        // The path is appended to the web service URL configured for the application type.
        assertEquals("http://127.0.0.1:8080/ocb/accounts", service.getApplicationWebserviceUrl("/accounts"));
        assertEquals("http://127.0.0.1:8090/repository", service.getDocumentRepositoryURL());
        assertTrue(service.isNodeBasedStorageType());
        // No proxy is configured in the test settings, so the proxy server is null.
        assertNull(service.getProxyServer());
        assertFalse(service.isReadOnlyNode());

        // CommonConfig falls back to the adapter settings for keys the common settings lack
        CommonConfig config = TestServer.bean(CommonConfig.class);
        assertEquals("RoutingNumber", config.getConfigProperty("bank.identifier.type"));
        assertEquals("hybrid", config.getConfigProperty("push.notification.server"));

        WSSecurityConfigService security = TestServer.bean(WSSecurityConfigService.class);
        assertEquals("ocb-local-token", security.getNswsToken());
        assertEquals("30000", security.getConnectionTimeout());
    }

    @Test
    void joinsServiceUrlsWithOneSlashAndFallsBackToZeroForBadNumbers() throws Exception {
        // Built outside the container, so every dependency that the tested getters read must be
        // set by the test.
        CommonConfigServiceImpl service = new CommonConfigServiceImpl();
        Properties ocbconfig = new Properties();
        ocbconfig.setProperty("ocb.application.type", "Consumer");
        // The application type Consumer makes the service read consumer.ws.url.
        service.ocbconfigPropConfigRef = ocbconfig;
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("consumer.ws.url", "http://host/ws");
        settings.put("proxy.server.port", "-8080");
        settings.put("remindme.delay.period", "soon");
        ConfigurationProperties properties = new ConfigurationProperties();
        properties.updateConfiguration(settings);
        // The service keeps this properties object, so the later updateConfiguration call below
        // takes effect without setting it again.
        service.setProperties(properties);

        // A base without a trailing slash and a path with or without a leading slash always join
        // with one slash: ws with a or /a gives ws/a.
        assertEquals("http://host/ws/a", service.getApplicationWebserviceUrl("a"));
        assertEquals("http://host/ws/a", service.getApplicationWebserviceUrl("/a"));
        // The same holds when the base ends in a slash: ws/ with a or /a still gives ws/a.
        settings.put("consumer.ws.url", "http://host/ws/");
        properties.updateConfiguration(settings);
        assertEquals("http://host/ws/a", service.getApplicationWebserviceUrl("a"));
        assertEquals("http://host/ws/a", service.getApplicationWebserviceUrl("/a"));
        // A null path gives null, not the base URL.
        assertNull(service.getApplicationWebserviceUrl(null));

        // The negative port -8080 gives 0.
        assertEquals(0, service.getProxyServerPort());
        // The non-numeric value soon gives 0.
        assertEquals(0, service.getRemindMeLaterDelayPeriod());
        // A value that is not set at all also gives 0.
        assertEquals(0, service.getRemindMeLaterMiniumLeadTime());
    }
}
