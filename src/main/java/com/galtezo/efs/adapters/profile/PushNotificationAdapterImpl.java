/*
 * Sends one push notification by turning a message's JSON memo into an alert/badge payload and
 * posting it over HTTPS to an endpoint built from configuration, with the message recipient
 * appended as a path segment. sendMessage drives the work: it builds the URL, creates a fresh
 * WebClient for each call, applies timeouts and TLS to it, adds Basic authorization and JSON
 * content-type headers, then posts the payload produced by generateMessageFormat. Only a 201
 * Created reply counts as success, and its body is returned; any other status or failure reaches
 * the caller as a ProfileException with code 2. The retry getters only expose counts for callers
 * to act on.
 */
package com.galtezo.efs.adapters.profile;

import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import com.galtezo.beans.messages.Message;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.galtezo.efs.adapters.profile.interfaces.PushNotificationAdapter;
import com.sap.banking.common.encoding.interfaces.EncodingHandler;
import com.sap.banking.configuration.services.beans.ConfigurationProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang.StringUtils;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class PushNotificationAdapterImpl implements PushNotificationAdapter {

	private static Logger _logger = LoggerFactory.getLogger(PushNotificationAdapterImpl.class);

	@Autowired
	private EncodingHandler encodingHandler; 
	
	/**
	 * Only the getter and setter touch this field; addRequestHeaders builds its own local
	 * credential value on every call.
	 */
	private String		authorization;

	@Autowired
	@Qualifier("commonAdapterConfigProp")
	private ConfigurationProperties commonAdapterConfigProp;
	
	private static final String DATA = "data";
	private static final String BADGE = "badge";
	private static final String ALERT = "alert";
	private static final String MESSAGE_TYPE = "messageType";
	
	/**
	 * Defaults to 3 and can be changed through setRetryCount, while maxRetries stays at 10 with no
	 * setter; sendMessage itself never retries.
	 */
	private int retryCount = 3;
	private int maxRetries = 10;

	/**
	 * Filled once by the static initializer with the Jackson JAX-RS provider and handed to every
	 * WebClient so the JSONObject body is written as JSON.
	 */
	private static List<Object> providers = new ArrayList<Object>();

	static {
		JacksonJaxbJsonProvider provider = new JacksonJaxbJsonProvider();
		providers.add(provider);
	}
	
	/**
	 * Generate Push Notification Message Format
	 */
	private JSONObject generateMessageFormat(Message message) {
		final String thisMethod = "PushNotificationAdapterImpl.generateMessageFormat";
		String memo = message.getMemo();

		Map<String, String> jsonMapAlert = new HashMap<String, String>();

		try {
			JSONParser parser = new JSONParser();
			// The memo must be a JSON object; a syntax error is caught below, but a non-object
			// value fails this cast and escapes to sendMessage's catch.
			JSONObject json = (JSONObject) parser.parse(memo);

			String data = null;
			if (json.get(DATA) != null) {
				// String.valueOf accepts numbers as well as strings, so a memo of
				// {"data":"Hi","badge":5} yields {"alert":"Hi","badge":"5"}.
				data = String.valueOf(json.get(DATA));
			}

			String badge = null;
			if (json.get(BADGE) != null) {
				badge = String.valueOf(json.get(BADGE));
			}

			// Blank or missing values are omitted, so a memo with neither key produces an empty
			// JSON object {}.
			if (StringUtils.isNotBlank(data)) {
				jsonMapAlert.put(ALERT, data);
			}
			if (StringUtils.isNotBlank(badge)) {
				jsonMapAlert.put(BADGE, badge);
			}

			JSONObject jsonSimpleObject = new JSONObject();
			jsonSimpleObject.putAll(jsonMapAlert);

			return jsonSimpleObject;
		} catch (ParseException e) {
			_logger.error(thisMethod, e);
		}
		// Reached only after a parse error; sendMessage then posts a null body.
		return null;
	}

	/**
	 * Send Push Notification Message
	 */
	@Override
	public String sendMessage(Message message) throws ProfileException {
		final String thisMethod = "PushNotificationAdapterImpl.sendMessage";
		WebClient client = null;
		Response response = null;
		try {
			String url = commonAdapterConfigProp.get("push.notification.url");
			String host = commonAdapterConfigProp.get("push.notification.host");
			String port = commonAdapterConfigProp.get("push.notification.port");
			String generatedURL = "https://" + host + ":" + port + url;

			// A new client per call keeps the headers and conduit settings applied below from
			// carrying over between sends.
			client = WebClient.create(generatedURL, providers).path(message.getTo()).accept(MediaType.APPLICATION_JSON);
			setWebClientConfigProperties(client);
			addRequestHeaders(client);

			JSONObject json = generateMessageFormat(message);

			response = client.post(json);
			// A missing response returns null rather than raising an error.
			if (response == null)
				return null;

			// Any status other than 201, including 200, is treated as a failure and carries the
			// reason phrase in the exception text.
			if (response.getStatus() != Status.CREATED.getStatusCode()) {
				ProfileException exc = new ProfileException(thisMethod, 2,
								"Push Notification Result - bad format [" + response.getStatusInfo().getReasonPhrase() + "].");
				_logger.error(thisMethod, exc);
				throw exc;
			}
			String result = response.readEntity(String.class);
			_logger.debug("Push Notification sent to " + message.getTo());

			return result;
		} catch (Exception e) {
			// ProfileExceptions are rethrown unchanged so the status error built above is not
			// wrapped a second time.
			if (e instanceof ProfileException) {
				throw (ProfileException) e;
			} else {
				ProfileException cException = new ProfileException(2, e);
				_logger.error(thisMethod, cException);
				throw cException;
			}
		}
	}

	/**
	 * Sets the client configuration overrides
	 */
	private void setWebClientConfigProperties(WebClient client) {

		HTTPConduit conduit = (HTTPConduit) WebClient.getConfig(client).getConduit();

		HTTPClientPolicy httpClientPolicy = new HTTPClientPolicy();
		// 3*60*1000 is 180000 ms, three minutes, used for both the connect and the receive
		// timeout.
		httpClientPolicy.setConnectionTimeout(3*60*1000);
		httpClientPolicy.setReceiveTimeout(3*60*1000);
		conduit.setClient(httpClientPolicy);
		
		TLSClientParameters tlsParams = new TLSClientParameters();
		// Replaces the conduit's TLS parameters for this client before any request is sent.
		tlsParams.setSecureSocketProtocol("TLS");
		conduit.setTlsClientParameters(tlsParams);
		
		

	}
	
	private void addRequestHeaders(WebClient client) throws Exception {
		// The user and password from configuration are joined as user:password and encoded by the
		// injected EncodingHandler; header() adds rather than replaces, which is fine because each
		// client is new.
		String authorization = encodingHandler.encodeString(commonAdapterConfigProp.get("push.notification.authorization.user") + ":"
								+ commonAdapterConfigProp.get("push.notification.authorization.password"));
		client.header("Authorization", "Basic " + authorization);
		client.header("Content-Type", MediaType.APPLICATION_JSON);
	}

	@Override
	public int getRetryCount() {
		return retryCount;
	}

	@Override
	public int getMaxRetries() {
		return maxRetries;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public String getAuthorization() {
		return authorization;
	}

	public void setAuthorization(String authorization) {
		this.authorization = authorization;
	}
}
