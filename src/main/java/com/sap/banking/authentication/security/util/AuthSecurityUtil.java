/*
 * Copies an incoming request's headers onto an outbound WebClient, leaving out those the client
 * must set for its own connection and body. A null client or header map makes the call a no-op,
 * and only the number of forwarded headers is logged, never their values.
 */
package com.sap.banking.authentication.security.util;

import com.sap.banking.authentication.security.interfaces.SecurityHandler;

import java.util.Map;

import org.apache.cxf.jaxrs.client.WebClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for the authentication flow's outbound REST calls.
 */
public final class AuthSecurityUtil {

    private static final Logger logger = LoggerFactory.getLogger(AuthSecurityUtil.class);

    /**
     * Headers that describe the caller's own connection and body; the REST client sets its own.
     */
    private static final String[] CONNECTION_HEADERS = {
        "host", "content-length", "content-type", "accept", "connection", "transfer-encoding"
    };

    private AuthSecurityUtil() {
    }

    /**
     * Forwards the caller's request headers on the REST client, so that the called service sees
     * the same tokens and client details. Entries with a null name or value and the connection
     * headers (Host, Content-Length, Content-Type, Accept, Connection, Transfer-Encoding) are not
     * forwarded. The security handler and extra map are not consulted; the context only names the
     * calling flow in the log.
     *
     * @param client the client of the outbound call
     * @param headers the caller's request headers; null adds nothing
     * @param securityHandler the caller's security handler
     * @param context the calling flow, e.g. "SECURITY"
     * @param extra additional values, may be null
     */
    public static void addRequestHeadersForRestClient(WebClient client, Map<String, String> headers,
            SecurityHandler securityHandler, String context, Map<String, Object> extra) {
        if (client == null || headers == null) {
            return;
        }
        int count = 0;
        for (Map.Entry<String, String> header : headers.entrySet()) {
            String name = header.getKey();
            String value = header.getValue();
            // Null names or values are skipped rather than passed on, so one bad entry does not
            // stop the rest from being forwarded.
            if (name == null || value == null || isConnectionHeader(name)) {
                continue;
            }
            // Headers go out in the map's iteration order, with their names in their original
            // case.
            client.header(name, value);
            count++;
        }
        // Uses placeholders, so the message is only formatted when DEBUG is enabled for this
        // logger.
        logger.debug("{}: forwarded {} request header(s)", context, count);
    }

    private static boolean isConnectionHeader(String name) {
        for (String connectionHeader : CONNECTION_HEADERS) {
            // Trims the name and ignores case, so " Content-Type" and "HOST" are both held back,
            // while "Content-Encoding" is forwarded.
            if (connectionHeader.equalsIgnoreCase(name.trim())) {
                return true;
            }
        }
        return false;
    }
}
