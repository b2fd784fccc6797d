/*
 * Sends push messages through one of several bound adapters, chosen by matching each adapter's
 * push.notification.server property against the configured value. Bind and unbind calls record
 * adapters in boundAdapters, while updated takes the configuration and scans them again; either
 * can come first, so both paths may set the current adapter. sendMessage fails while none is
 * selected, and the retry getters then fall back to 1.
 */
package com.sap.banking.pushnotification.services;

import com.galtezo.beans.messages.Message;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.galtezo.efs.adapters.profile.interfaces.PushNotificationAdapter;
import com.sap.banking.pushnotification.services.interfaces.PushNotificationService;

import java.util.Dictionary;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * Implementation for push notification service interface. 
 * 
 */

public class PushNotificationServiceImpl implements ManagedService, PushNotificationService {

    private PushNotificationAdapter pushNotificationAdapter;

    /**
     * Each bound adapter maps to its own push.notification.server value; updated scans this map to
     * pick the adapter that matches the configuration.
     */
    private final Map<PushNotificationAdapter, String> boundAdapters = new ConcurrentHashMap<PushNotificationAdapter, String>();

    /**
     * Server value last seen from a bound or matched adapter; it is used only in the sendMessage
     * error text.
     */
    private String pushNotificationServerFromConfig;

    private String whiteboardContextSelect;

    private final String PUSH_NOTIFICATION_SERVER = "push.notification.server";

    /**
     * Configured server value; it stays null until updated receives non-null properties.
     */
    private String pushNotificationServer;

    public String getWhiteboardContextSelect()
    {
        return whiteboardContextSelect;
    }

    public void setWhiteboardContextSelect(String whiteboardContextSelect)
    {
        this.whiteboardContextSelect = whiteboardContextSelect;
    }

    @Override
    public void updated(Dictionary<String, ?> properties) throws ConfigurationException
    {

        if (properties != null) {
            // String.valueOf turns a missing key into the text "null", which matches only adapters
            // that were bound without the key.
            pushNotificationServer = String.valueOf(properties.get(PUSH_NOTIFICATION_SERVER));
            PushNotificationAdapter selected = null;
            for (Map.Entry<PushNotificationAdapter, String> entry : boundAdapters.entrySet()) {
                if (pushNotificationServer.equals(entry.getValue())) {
                    selected = entry.getKey();
                    pushNotificationServerFromConfig = entry.getValue();
                }
            }
            // Assigned even when nothing matched, so a server change with no matching adapter
            // clears the selection; if several adapters share the value, the last one iterated
            // wins.
            this.pushNotificationAdapter = selected;
        }
    }

    /**
     * The adapter is kept only if its push.notification.server matches the configured one. If
     * updated has not run yet, nothing is selected until updated re-evaluates the bound adapters.
     */
    public void selectPushNotificationAdapter(PushNotificationAdapter pushNotificationAdapterRef, Map properties)
    {
        if (properties != null) {
            pushNotificationServerFromConfig = String.valueOf(properties.get(PUSH_NOTIFICATION_SERVER));
            boundAdapters.put(pushNotificationAdapterRef, pushNotificationServerFromConfig);

            if (pushNotificationServer != null && pushNotificationServer.equals(pushNotificationServerFromConfig)) {
                this.pushNotificationAdapter = pushNotificationAdapterRef;
            }
        }
    }

    public void deselectPushNotificationAdapter(PushNotificationAdapter pushNotificationAdapterRef, Map properties)
    {
        // Clears the current adapter only if it is the one passed in.
        boundAdapters.remove(pushNotificationAdapterRef);
        if (this.pushNotificationAdapter == pushNotificationAdapterRef) {
            this.pushNotificationAdapter = null;
        }
    }

    @Override
    public String sendMessage(Message message) throws ProfileException
    {
        String thisMethod = "PushNotificationServiceImpl.sendMessage";
        // Fails at once while no adapter matches the configured server, and names the last seen
        // server value in the message.
        if (pushNotificationAdapter == null) {
            throw new ProfileException(thisMethod, 8675, 
                    "PushNotificationAdapter is not initialized for configuration of push.notification.server= "
                            + pushNotificationServerFromConfig);
        }
        String result = pushNotificationAdapter.sendMessage(message);
        return result;
    }

    public int getRetryCount()
    {
        // Default of 1 when no adapter is selected; getMaxRetries below uses the same fallback.
        int count = 1;
        if (pushNotificationAdapter != null) {
            count = pushNotificationAdapter.getRetryCount();
        }
        return count;
    }

    public int getMaxRetries()
    {
        int retry = 1;
        if (pushNotificationAdapter != null) {
            retry = pushNotificationAdapter.getMaxRetries();
        }
        return retry;
    }

}
