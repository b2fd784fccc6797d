/*
 * Sends push notifications through a plugin endpoint: for a profile it fetches the user's push
 * tokens and posts one payload per token, and when no tokens are found but a topic name is given
 * it posts a single payload addressed to that topic. generateMessageFormat builds the payloads
 * from the message parameters and the memo's badge; sendMessage posts each one, inspects every 200
 * reply's success count and per-result errors, and throws ProfileException code 2 if any error was
 * collected. One WebClient is kept in a static field and reused across calls and instances, so all
 * of sendMessage runs under a class-level lock and headers are replaced instead of added. The
 * return value is the list of raw reply bodies as a string.
 */
package com.galtezo.efs.adapters.profile;

import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import com.galtezo.beans.messages.Message;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.galtezo.efs.adapters.profile.interfaces.CustomerAdapter;
import com.galtezo.efs.adapters.profile.interfaces.PushNotificationAdapter;
import com.sap.banking.common.encoding.interfaces.EncodingHandler;
import com.sap.banking.configuration.services.beans.ConfigurationProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class PushNotificationPluginAdapterImpl implements PushNotificationAdapter {

	private static Logger _logger = LoggerFactory.getLogger(PushNotificationPluginAdapterImpl.class);

	@Autowired
	private EncodingHandler encodingHandler;

	/**
	 * Only the getter and setter use this field; the request header is read from configuration in
	 * addRequestHeaders.
	 */
	private String authorization;

	@Autowired
	@Qualifier("commonAdapterConfigProp")
	private ConfigurationProperties commonAdapterConfigProp;

	@Autowired
	@Qualifier("customerAdapterRef")
	private CustomerAdapter customerAdapter;

	/**
	 * sendMessage never retries; these counts are exposed for callers, with retryCount adjustable
	 * and maxRetries fixed at 10.
	 */
	private int retryCount = 3;
	private int maxRetries = 10;

	private static final String TITLE = "title";
	private static final String NOTIFICATION = "notification";
	private static final String DATA = "data";
	private static final String BADGE = "badge";
	private static final String CLICK_ACTION = "click_action";
	private static final String TO = "to";
	private static final String BODY = "body";
	private static final String SUCCESS = "success";
	private static final String RESULTS = "results";
	private static final String ERROR = "error";
	private static final String PROFILE_ID = "PROFILE_ID";
	private static final String ALL_CUSTOMERS = "ALL_CUSTOMERS";
	
	private static List<Object> providers = new ArrayList<Object>();
	/**
	 * Created lazily on the first send with the URL configured at that moment; later sends reuse
	 * it, so a changed URL setting is not picked up.
	 */
	private static WebClient client = null;
	static {
		JacksonJaxbJsonProvider provider = new JacksonJaxbJsonProvider();
		providers.add(provider);
	}

	/**
	 * Send Push Notification Message
	 */
	@Override
	public String sendMessage(Message message) throws ProfileException {
		final String thisMethod = "PushNotificationPluginAdapterImpl.sendMessage";
		Response response = null;
		try {
			// The lock guards the shared static client, whose conduit and headers are rewritten on
			// every call; it also serializes the network posts, so concurrent sends wait for each
			// other.
			synchronized (PushNotificationPluginAdapterImpl.class) {
			String url = commonAdapterConfigProp.get("push.notification.plugin.url");
			String host = commonAdapterConfigProp.get("push.notification.plugin.host");
			String port = commonAdapterConfigProp.get("push.notification.plugin.port");
			String generatedURL = "https://" + host + ":" + port + url;

			if (client == null) {
				client = WebClient.create(generatedURL, providers).accept(MediaType.APPLICATION_JSON);
			}
			// Timeouts and TLS are reapplied on each call even though the client object is reused.
			setWebClientConfigProperties(client);
			addRequestHeaders(client);

			List<JSONObject> jsonList = generateMessageFormat(message);

			ListIterator<JSONObject> iterator = jsonList.listIterator();
			List<String> resultList = new ArrayList<>();
			List<String> errorList = new ArrayList<>();
			String error = null;
			// With no tokens and no topic the list is empty, nothing is posted and the method
			// returns "[]".
			if (!jsonList.isEmpty()) {
				while (iterator.hasNext()) {
					response = client.post(iterator.next());
					// A null response is skipped without recording anything.
					if (response != null) {

						// A non-200 reply records its reason phrase and the loop continues with
						// the remaining payloads.
						if (response.getStatus() != Status.OK.getStatusCode()) {
							error = response.getStatusInfo().getReasonPhrase();
							errorList.add(error);
						} else {
							String result = response.readEntity(String.class);
							
							JSONParser parser = new JSONParser();
							JSONObject jsonResult = (JSONObject) parser.parse(result);
							// json-simple parses integers as Long; a missing or zero success count
							// adds the error field of each results entry, e.g.
							// {"success":0,"results":[{"error":"E"}]} adds "E", and an entry
							// without an error adds null.
							Long success = (Long)jsonResult.get(SUCCESS);
							JSONArray resultsArray = (JSONArray)jsonResult.get(RESULTS);
							if (success == null || success <=0 ) {
								for (int j = 0; j < resultsArray.size(); j++) {
									JSONObject jsonError = (JSONObject) resultsArray.get(j);
									error = (String) jsonError.get(ERROR);
									errorList.add(error);
								}
							}
							// The body is kept even when its success count was zero.
							resultList.add(result);
						}
					}
				}
				// Checked only after every payload was posted, so one failed token makes the whole
				// call throw even if others succeeded, and the collected bodies are not returned.
				if (errorList != null && errorList.size() > 0) {
					ProfileException exc = new ProfileException(thisMethod, 2,
							"Push Notification failed to user " + message.getTo() + " Push Notification Result - bad format ["
									+ errorList.toString() + "].");
					_logger.error(thisMethod, exc);
					throw exc;

				}
			}
			if (!resultList.isEmpty()) {
				_logger.debug("Push Notification sent to " + message.getTo());
			}
			// List.toString joins the bodies, e.g. two replies give "[body1, body2]".
			return resultList.toString();
			}
		} catch (Exception e) {
			// ProfileExceptions are rethrown unwrapped; other exceptions, such as parse or cast
			// failures, become ProfileException code 2.
			if (e instanceof ProfileException) {
				_logger.error(thisMethod, e);
				throw (ProfileException) e;
			} else {
				ProfileException cException = new ProfileException(2, e);
				_logger.error(thisMethod, cException);
				throw cException;
			}
		}
	}

	/**
	 * Generate Push Notification Message Format
	 */
	private List<JSONObject> generateMessageFormat(Message message) {
		final String thisMethod = "PushNotificationPluginAdapterImpl.generateMessageFormat";
		// The parameters map must be present and hold PROFILE_ID as an Integer; a missing value
		// fails on unboxing.
		Map<String, Object> map = message.getParameters();
		String memo = message.getMemo();
		List<JSONObject> list = new ArrayList<>();

		int profileID = (int) map.get(PROFILE_ID);
		Map<String, String> jsonMapNotification = null;
		Map<String, Object> jsonMap = null;
		boolean isTopic = false;
		String topicName = null;
		List<String> pushTokens = null;
		
		// Tokens are fetched only for positive profile IDs; a lookup failure is logged and treated
		// like having no tokens.
		if (profileID > 0) {
			try {
				pushTokens = customerAdapter.getPushTokens(profileID, null);
			} catch(ProfileException e) {
				_logger.error(thisMethod, e);
			}
		}
		
		// A topic is used only when no tokens were found, and a blank or missing TOPIC_NAME leaves
		// both branches below producing nothing.
		if (pushTokens == null || pushTokens.size() == 0) {
			topicName = (String) map.get("TOPIC_NAME");
			if (topicName != null && !topicName.trim().isEmpty()) {
				isTopic = true;
			}
		}

		String data = null;
		String badge = null;
		JSONParser parser = new JSONParser();
		JSONObject json;
		try {
			// The badge must be a JSON string here, since a numeric badge fails the cast; after a
			// parse error badge stays null and is left out.
			json = (JSONObject) parser.parse(memo);
			data = (String) json.get(DATA);
			badge = (String) json.get(BADGE);
		} catch (ParseException e) {
			_logger.error(thisMethod, e);
		}

		// Topic mode yields exactly one payload, whatever number of devices subscribe.
		if (isTopic) {
			jsonMap = new HashMap<>();
			
			@SuppressWarnings("unchecked")
			Map<String, String> jsonMapNotificationInput = (Map<String, String>) map.get(NOTIFICATION);
			jsonMapNotification = new HashMap<>();
			if (jsonMapNotificationInput.get(TITLE) != null && !"".equals(jsonMapNotificationInput.get(TITLE))) {
				jsonMapNotification.put(TITLE, jsonMapNotificationInput.get(TITLE));
			}
			if (jsonMapNotificationInput.get(BODY) != null && !"".equals(jsonMapNotificationInput.get(BODY))) {
				jsonMapNotification.put(BODY, jsonMapNotificationInput.get(BODY));
			}
			if (jsonMapNotificationInput.get(CLICK_ACTION) != null && !"".equals(jsonMapNotificationInput.get(CLICK_ACTION))) {
				jsonMapNotification.put(CLICK_ACTION, jsonMapNotificationInput.get(CLICK_ACTION));
			}
			// The memo's badge goes inside the notification object, not at the top level.
			if (badge != null && !"".equals(badge)) {
				jsonMapNotification.put(BADGE, badge);
			}
			jsonMap.put(NOTIFICATION, jsonMapNotification);
			
			@SuppressWarnings("unchecked")
			Map<String, Object> jsonMapDataInput = new HashMap<String, Object>();
			// The data parameter is passed through unchanged and added only when present.
			jsonMapDataInput = (Map<String, Object>) map.get(DATA);
			if (jsonMapDataInput != null) {
				jsonMap.put(DATA, jsonMapDataInput);
			}
			// The topic name is trimmed, so TOPIC_NAME " news " becomes "to": "/topics/news".
			jsonMap.put(TO, "/topics/" + topicName.trim());
			JSONObject jsonSimpleObject = new JSONObject();
			jsonSimpleObject.putAll(jsonMap);

			list.add(jsonSimpleObject);
		} else {
			// Every token gets the same notification and data content; only the "to" value
			// differs, so n tokens give n payloads.
			for (int i = 0; pushTokens != null && i < pushTokens.size(); i++) {
				jsonMap = new HashMap<>();
	
				@SuppressWarnings("unchecked")
				Map<String, String> jsonMapNotificationInput = (Map<String, String>) map.get(NOTIFICATION);
				jsonMapNotification = new HashMap<>();
				if (jsonMapNotificationInput.get(TITLE) != null && !"".equals(jsonMapNotificationInput.get(TITLE))) {
					jsonMapNotification.put(TITLE, jsonMapNotificationInput.get(TITLE));
				}
				if (jsonMapNotificationInput.get(BODY) != null && !"".equals(jsonMapNotificationInput.get(BODY))) {
					jsonMapNotification.put(BODY, jsonMapNotificationInput.get(BODY));
				}
				if (jsonMapNotificationInput.get(CLICK_ACTION) != null && !"".equals(jsonMapNotificationInput.get(CLICK_ACTION))) {
					jsonMapNotification.put(CLICK_ACTION, jsonMapNotificationInput.get(CLICK_ACTION));
				}
				if (badge != null && !"".equals(badge)) {
					jsonMapNotification.put(BADGE, badge);
				}
				jsonMap.put(NOTIFICATION, jsonMapNotification);
				
				@SuppressWarnings("unchecked")
				Map<String, Object> jsonMapDataInput = new HashMap<String, Object>();
				jsonMapDataInput = (Map<String, Object>) map.get(DATA);
				if (jsonMapDataInput != null) {
					jsonMap.put(DATA, jsonMapDataInput);
				}
				jsonMap.put(TO, pushTokens.get(i));
				JSONObject jsonSimpleObject = new JSONObject();
				jsonSimpleObject.putAll(jsonMap);
				list.add(jsonSimpleObject);
			}
		}
		return list;
	}

	private void setWebClientConfigProperties(WebClient client) {
		HTTPConduit conduit = (HTTPConduit) WebClient.getConfig(client).getConduit();
		HTTPClientPolicy httpClientPolicy = new HTTPClientPolicy();
		// 3 * 60 * 1000 is 180000 ms, three minutes, for both connect and receive.
		httpClientPolicy.setConnectionTimeout(3 * 60 * 1000);
		httpClientPolicy.setReceiveTimeout(3 * 60 * 1000);
		conduit.setClient(httpClientPolicy);

		TLSClientParameters tlsParams = new TLSClientParameters();
		tlsParams.setSecureSocketProtocol("TLS");
		conduit.setTlsClientParameters(tlsParams);
	}

	private void addRequestHeaders(WebClient client) throws Exception {
		// The configured server key is sent verbatim as the Authorization value, with no scheme
		// prefix added.
		String authorization = commonAdapterConfigProp.get("push.plugin.console.server.key");
		// replaceHeader keeps the reused client from gathering a duplicate header on each call.
		client.replaceHeader("Authorization", authorization);
		client.replaceHeader("Content-Type", MediaType.APPLICATION_JSON);
	}

	@Override
	public int getRetryCount() {
		return retryCount;
	}

	@Override
	public int getMaxRetries() {
		return maxRetries;
	}

	/**
	 * Only changes the value reported by getRetryCount; nothing in this class reads it.
	 */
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
