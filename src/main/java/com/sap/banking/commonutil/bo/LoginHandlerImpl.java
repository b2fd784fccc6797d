/*
 * Logs users in and out against a remote authentication service by posting JSON to its
 * OBOSecureUsers resource over TLS, and turns the replies into session data. Connection and
 * service-account settings live in fields that updateConfiguration fills from a property map, so
 * it has to have set the URL before any call that builds a WebClient. login returns a plain map,
 * while oboLogin and authenticateOCB build a SecureUser through populateSecureUser and
 * populateUserLocale, driven by the injected property-name lists, and copy the TokenKey and
 * x-csrf-token response headers into it. oboLogOut later sends the SecureUser's map entries back
 * as request headers.
 */
package com.sap.banking.commonutil.bo;

import com.galtezo.beans.SecureUser;
import com.galtezo.beans.user.UserLocale;
import com.galtezo.csil.beans.entitlements.EntitlementGroup;
import com.galtezo.services.entitlements.interfaces.EntitlementsAdminService;
import com.sap.banking.authentication.security.interfaces.SecurityHandler;
import com.sap.banking.authentication.security.util.AuthSecurityUtil;
import com.sap.banking.common.bo.interfaces.LoginHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.helpers.IOUtils;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Stateful bean: the configured settings and agentProfileId are instance fields shared by every
 * call, so a configuration update or an authenticateOCB call changes what later calls send.
 */
public class LoginHandlerImpl implements LoginHandler {

	private static final Logger logger = LoggerFactory.getLogger(LoginHandlerImpl.class);
	/**
	 * Property keys that updateConfiguration looks up in its map; a key that is absent or maps to
	 * null leaves the matching field unchanged.
	 */
	private static final String ODATA_AUTHENTICATION_URL ="odata.authentication.url";
	private static final String OBO_USERNAME ="obo.user.name";
	private static final String OBO_APPTYPE ="obo.app.type";
	private static final String OBO_CHANNEL_TYPE = "obo.channel.type"; 
	private static final String OCB_USERNAME ="ocb.user.name";
	private static final String OCB_PWD ="ocb.password";
	private static final String OBO_PROFILE_NAME = "obo.default.profile.name";
	
	/**
	 * 
	 * This is the entitlement group type for OBO Login
	 */
	private static final String  OBO_PROFILE_GROUP_TYPE = "OBOProfile";
	
	/**
	 * 
	 * This is the service bureau id used with OBO Login
	 */
	private static final int  SERVICE_BUREAU_ID = 1000;
	
	/**
	 * Settings filled only by updateConfiguration; each stays null until its key first arrives
	 * with a non-null value.
	 */
	private String odataAuthenticationUrl;
	private String oboUserName;
	private String oboAppType;
	private String oboChannelType;
	private String ocbUserName;
	private String ocbPassword;
	private String agentProfileName;
	/**
	 * Written by authenticateOCB on each call with the group id it resolved, so it holds the value
	 * from the most recent call.
	 */
	private String agentProfileId;
	

	
	/**
	 * Property names that populateSecureUser maps onto typed SecureUser setters; a response
	 * property missing from this list is stored as a custom entry with put instead.
	 */
	@Autowired 
	@Qualifier("secureUserProperties")
	private List<String> secureUserProperties; 
 
	public void setSecureUserProperties(List<String> secureUserProperties) { 
		this.secureUserProperties = secureUserProperties; 
	} 

	public List<String> getSecureUserProperties() { 
		return this.secureUserProperties; 
	} 
 
	/**
	 * Property names accepted inside the nested UserLocale object; names not listed are dropped
	 * rather than stored.
	 */
	@Autowired 
	@Qualifier("userLocaleProperties")
	private List<String> userLocaleProperties; 
 
	public void setUserLocaleProperties(List<String> userLocaleProperties) { 
		this.userLocaleProperties = userLocaleProperties; 
	} 

	public  List<String> getUserLocaleProperties() { 
		return this.userLocaleProperties; 
	} 
    /**
     * Used only by authenticateOCB to turn an agent profile name into its entitlement group id.
     */
    @Autowired
	@Qualifier("entitlementsAdminServiceRef")
	private EntitlementsAdminService entitlementAdminService;
    
	/**
	 * Passed through to AuthSecurityUtil when caller-supplied headers are added to a request.
	 */
	@Autowired
	SecurityHandler securityHandler;
	
	/**
	 * Counts non-empty configuration updates, used only to number the warning log line.
	 */
	private long updateCount;
	 
	/**
	 * Posts the user's own name and password, with the app type and channel type, to
	 * OBOSecureUsers with action=login. Returns the signed-in user's Id and the session's TokenKey
	 * and x-csrf-token headers, or null when the server refuses the login.
	 */
	@Override
	public Map<String, String> login(String userId, String password, String appType, String channelType) {
		// Stays null unless some top-level value in the reply is an object with a non-blank string
		// Id.
		Map<String, String> result = null;
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("UserName", userId);
		map.put("Password", password);
		map.put("AppType", appType);
		map.put("ChannelType", channelType);
		
		JSONObject jsonObject = new JSONObject();
		jsonObject.putAll(map);
		
		// Each call builds a new client, so no connection state is kept between logins.
		WebClient client = WebClient.create(this.getOdataAuthenticationUrl())
				.path("OBOSecureUsers")
				.accept("application/json");
		client.header("Content-Type", "application/json");
		client.query("action", "login");
		setWebClientConfigProperties(client);
		
		Response response = client.post(jsonObject.toJSONString());
		
		// A body that is not a JSON object, including an unparsable one, becomes an empty object,
		// so the loop does nothing and null is returned instead of an exception.
		Object parsedRes = JSONValue.parse(response.readEntity(String.class));
		JSONObject jsonObjectRes = (parsedRes instanceof JSONObject) ? (JSONObject) parsedRes : new JSONObject();
		// Every matching value replaces the result, so with several candidates the one iterated
		// last wins. Example: a body of {"d":{"Id":"42"}} gives Id=42 plus the two header values,
		// which are null when the server sends no such header.
		for( Object value : jsonObjectRes.values() ) {
			Object idObject = (value instanceof JSONObject) ? ((JSONObject) value).get("Id") : null;
			String id = (idObject instanceof String) ? (String) idObject : null;
			if( StringUtils.isNotBlank(id) ) {
				result = new HashMap<String, String>();
				result.put("Id", id);
				result.put("TokenKey", response.getHeaderString("TokenKey"));
				result.put("x-csrf-token", response.getHeaderString("x-csrf-token"));
			}
		}
		return result;
	}

	/**
	 * Signs in the configured service account for the named user, passing the caller's headers
	 * through AuthSecurityUtil. Returns a SecureUser filled from the reply plus its session
	 * headers, or null when the body is not a stream or has no non-blank Id. The request carries
	 * the value of getOcbPassword as its password.
	 */
	@Override
	public SecureUser oboLogin(String userName, Map<String, String> headers) throws Exception {
		SecureUser secureUser = null;
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("UserName", this.getOboUserName());
		map.put("AppType", this.getOboAppType());
		map.put("Password", this.getOcbPassword());
		map.put("ChannelType", this.getOboChannelType());
		map.put("OboUserName", userName);
		
		JSONObject jsonObject = new JSONObject();
		jsonObject.putAll(map);
		String json = jsonObject.toJSONString();
		
		WebClient client = 
						WebClient
								.create(this.getOdataAuthenticationUrl())
								.path("OBOSecureUsers")
								.accept("application/json");
		
		client.header("Content-Type", "application/json");
		client.query("action","OBOLogin");
		if( null != headers ) {
			addRequestHeaders(client, headers);
		}
		setWebClientConfigProperties(client);
		
		Response response = client.post(json);
		
		// The body is only read when the entity is a raw InputStream; any other entity type leaves
		// secureUser null.
		Object entity = response.getEntity();
		if (entity instanceof InputStream) {
			
			InputStream is = (InputStream) entity;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			IOUtils.copy(is, bos); 
			byte[] bytes = bos.toByteArray();
			// Decodes with the platform default charset.
			String responseBody = new String(bytes);
			
			try {
				is.close();
			} catch (Exception e) {}
			try {
				bos.close();
			} catch (Exception e) {}
			
			JSONParser jsonParser = new JSONParser();
			// Throws a ParseException for malformed JSON and a ClassCastException when the top
			// level is not an object; both propagate to the caller.
			JSONObject jsonObjectRes = (JSONObject) jsonParser.parse(responseBody);	
			jsonObjectRes.values();
			
			Set<Map.Entry<Object,Object>> odataResponseEntrySet = jsonObjectRes.entrySet();
			for( Map.Entry<Object,Object> odataResponseEntry : odataResponseEntrySet ) {
				Set<Map.Entry<Object,Object>> dataEntrySet = jsonObjectRes.entrySet();
				for( Map.Entry<Object,Object> dataEntry : dataEntrySet ) {
					Object entryValue = odataResponseEntry.getValue();
					// Every top-level value has to be a JSON object, since the cast throws on
					// anything else.
					JSONObject secureUserJsonObject = (JSONObject) entryValue;
					String id = (String) secureUserJsonObject.get("Id");
					// A blank or whitespace-only Id counts as no user, so a reply without an Id
					// yields null.
					if( (null != id) && ( 0 < id.trim().length() )) {
						
						secureUser = new SecureUser();
						secureUser.setId(id);
						
						populateSecureUser(secureUser, secureUserJsonObject);
						
						MultivaluedMap<String, Object> responseHeaders = response.getHeaders();
						if( null != responseHeaders){
							Map<String ,List<Object>> headersMap = responseHeaders;
							Set<Map.Entry<String,List<Object>>> headerEntrySet = headersMap.entrySet();
							for( Map.Entry<String,List<Object>> headerEntry : headerEntrySet ) {
								String headerKey = headerEntry.getKey();
								// Header names are compared exactly, and only the first value of
								// each is kept in the SecureUser map.
								if( ("TokenKey".equals(headerKey)) || ("x-csrf-token".equals(headerKey) ) ) {
									List<Object> values  = headerEntry.getValue();
									String headerValue = (String)values.get(0);
									secureUser.put(headerKey, headerValue);
								} 
							}
						}
					}
				}
			}
		}
		
		return secureUser;
	}
	
	/**
	 * Asks the service to end the session named by the user's UserName. Every entry that
	 * secureUser.getMap() returns is sent as a request header, which is how the stored session
	 * headers reach the server. Unlike the login calls it does not apply the timeout and TLS
	 * settings, and a secureUser of null fails at the first line.
	 */
	@Override
	public void oboLogOut(SecureUser secureUser) throws Exception {
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("UserName", secureUser.getUserName());
				
		JSONObject jsonObject = new JSONObject();
		jsonObject.putAll(map);
		String json = jsonObject.toJSONString();
		
		WebClient client = WebClient.create(this.getOdataAuthenticationUrl())
				.path("OBOSecureUsers")
				.accept("application/json");
		
		client.header("Content-Type", "application/json");
		
		Map headers = secureUser.getMap();
		Set<Map.Entry<String,String>> headerEntrySet = headers.entrySet();
		for( Map.Entry<String,String> headerEntry : headerEntrySet ) {
			client.header(headerEntry.getKey(), headerEntry.getValue());
		}
		
		client.query("action", "logout");
		
		Response response = client.post(json);
		
		// The reply body is drained and both streams closed; nothing from it is returned.
		Object entity = response.getEntity();
		if (entity instanceof InputStream) {
			
			InputStream is = (InputStream) entity;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			IOUtils.copy(is, bos); 
			byte[] bytes = bos.toByteArray();
			
			try {
				is.close();
			} catch (Exception e) {}
			
			try {
				bos.close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Has to run before post. Sets both the connect and receive timeouts to 3 * 60 * 1000 = 180000
	 * ms, and asks for the TLS protocol for the socket.
	 */
	private void setWebClientConfigProperties(WebClient client) {
		
		//--- Start - 3 minute timeout for login action
		HTTPConduit conduit = (HTTPConduit) WebClient.getConfig(client).getConduit();
		HTTPClientPolicy httpClientPolicy = new HTTPClientPolicy();
		httpClientPolicy.setConnectionTimeout(3 * 60 *1000);
		httpClientPolicy.setReceiveTimeout(3 * 60 *1000);
		conduit.setClient(httpClientPolicy);
		//--- End
		
		TLSClientParameters tlsParams = new TLSClientParameters();
		tlsParams.setSecureSocketProtocol("TLS");
		conduit.setTlsClientParameters(tlsParams);
	}

	/**
	 * Applies the caller's headers through the shared security utility, tagged with the SECURITY
	 * category.
	 */
	private void addRequestHeaders(WebClient client, Map<String, String> headers) {

		AuthSecurityUtil.addRequestHeadersForRestClient(client, headers, securityHandler, "SECURITY", null);
	}
	
	/**
	 * Walks every property of the user object and skips JSON nulls. A listed name with a matching
	 * branch calls its setter, a listed name without one is ignored, and an unlisted name is
	 * copied into the SecureUser map as a custom value. The String and Boolean branches cast
	 * directly, so a value of another JSON type throws ClassCastException.
	 */
	private void populateSecureUser(SecureUser secureUser, JSONObject secureUserJsonObject) {
		
		Set<Map.Entry<Object,Object>> jsonEntries = secureUserJsonObject.entrySet();
		for( Map.Entry<Object,Object> jsonEntry : jsonEntries ) {
			
			Object propertyObject = jsonEntry.getKey();
			String propertyName = (String) propertyObject;
			Object object = jsonEntry.getValue();
			
			if( (null != object) ) {
				
				// For a property such as {"BankID":"0100"} with BankID listed, setBankID receives
				// "0100"; with it unlisted, put("BankID","0100") stores it as a custom entry.
				if( secureUserProperties.contains(propertyName) ) {
					
					if( "AffiliateID".equals(propertyName) ) {
						secureUser.setAffiliateID((String)object);
						continue;
					}
					if( "AppType".equals(propertyName) ) {
						secureUser.setAppType((String)object);
						continue;
					}
					if( "BankID".equals(propertyName) ) {
						secureUser.setBankID((String)object);
						continue;
					}
					if( "BaseCurrency".equals(propertyName) ) {
						secureUser.setBaseCurrency((String)object);
						continue;
					}
					if( "BusinessCIF".equals(propertyName) ) {
						secureUser.setBusinessCIF((String)object);
						continue;
					}
					if( "BusinessCustId".equals(propertyName) ) {
						secureUser.setBusinessCustId((String)object);
						continue;
					}
					if( "BusinessID".equals(propertyName) ) {
						// Not sure if this is string, long or integer in the JSON object. Converting it to a string.
						secureUser.setBusinessID(getString(object));
						continue;
					}
					if( "ChannelType".equals(propertyName) ) {
						secureUser.setChannelType((String)object);
						continue;
					}	
					if( "CurrentMfaType".equals(propertyName) ) {
						secureUser.setCurrentMfaType((String)object);
						continue;
					}
					if( "EntitlementID".equals(propertyName) ) {
						// Not sure if this is string, long or integer in the JSON object. Converting it to a string.
						secureUser.setEntitlementID(getString(object));
						continue;
					}
					if( "NeedToAcceptTerms".equals(propertyName) ) {
						secureUser.setNeedToAcceptTerms((Boolean)object);
						continue;
					}
					if( "CarrierTermsAccepted".equals(propertyName) ) {
						secureUser.setCarrierTermsAccepted((Boolean)object);
						continue;
					}
					if( "UserProfileID".equals(propertyName) ) {
						// Not sure if this is string, long or integer in the JSON object. Converting it to a string.
						secureUser.setProfileID(getString(object));
						continue;
					}
					if( "SmallBusinessUser".equals(propertyName) ) {
						secureUser.setSmallBusinessUser((Boolean)object);
						continue;
					}
					if( "UserName".equals(propertyName) ) {
						secureUser.setUserName((String)object);
						continue;
					}
					if( "UserType".equals(propertyName) ) {
						secureUser.setUserType(getString(object));
						continue;
					}
					if( "BPWFIID".equals(propertyName) ) {
						secureUser.setBPWFIID((String)object);
						continue;
					}
					if( "DeviceId".equals(propertyName) ) {
						secureUser.setDeviceId((String)object);
						continue;
					}
					// The new UserLocale is attached before it is filled, so the SecureUser holds
					// it even when no locale property is accepted.
					if( "UserLocale".equals(propertyName) ) {
						JSONObject userLocaleJsonObject = (JSONObject) object;
						UserLocale userLocale = new UserLocale();
						secureUser.setUserLocale(userLocale);
						populateUserLocale(userLocale, userLocaleJsonObject);
					}
					
				} else {
					/** Custom property that will be populated in the
					 * security object as well.
					 */
					secureUser.put(propertyName, object);
				}	
			}
		}
		
		for( String propertyName : secureUserProperties )  {
			
			Object object = secureUserJsonObject.get(propertyName);
			
			if( (null != object) && secureUserProperties.contains(propertyName) ) {
			}
		}

		
	}
	
	/**
	 * Makes id-like values usable whether the JSON held a number or text. Integral numbers from
	 * the json-simple parser arrive as Long, so 1001 becomes "1001". A String is returned
	 * unchanged, and any other type such as Double or Boolean, or null, yields null.
	 */
	private String getString( Object object ) {
		
		String result = null;
		
		if( object instanceof Long ) {
			Long longObject = (Long) object;
			result = longObject.toString();
		} else if( object instanceof Integer ) {
			Integer integerObject = (Integer) object;
			result = integerObject.toString();
		} else if( object instanceof String ) {
			result = (String) object;
		} 
		
		return result;
	}
	
	/**
	 * Only names in userLocaleProperties with non-null values are applied; everything else in the
	 * nested object is discarded.
	 */
	private void populateUserLocale(UserLocale userLocale, JSONObject userLocaleJsonObject) {
		
		Set<Map.Entry<Object,Object>> jsonEntries = userLocaleJsonObject.entrySet();
		for( Map.Entry<Object,Object> jsonEntry : jsonEntries ) {
			
			Object propertyObject = jsonEntry.getKey();
			String propertyName = (String) propertyObject;
			Object object = jsonEntry.getValue();
			
			if( (null != object) && userLocaleProperties.contains(propertyName) ) {
			
				if( "Country".equals(propertyName) ) {
					userLocale.setCountry((String)object);
					continue;
				}
				if( "DateFormat".equals(propertyName) ) {
					userLocale.setDateFormat((String)object);
					continue;
				}
				if( "DateFormatName".equals(propertyName) ) {
					userLocale.setDateFormatName((String)object);
					continue;
				}
				if( "DateTimeFormat".equals(propertyName) ) {
					userLocale.setDateTimeFormat((String)object);
					continue;
				}
				if( "DateTimeFormatName".equals(propertyName) ) {
					userLocale.setDateTimeFormatName((String)object);
					continue;
				}
				if( "Language".equals(propertyName) ) {
					userLocale.setLanguage((String)object);
					continue;
				}
				// The locale arrives as a comma-separated language and country pair rather than a
				// Locale tag.
				if( "Locale".equals(propertyName) ) {
					userLocale.setLocale(stringToLocale((String)object));
					continue;
				}
				if( "LocaleName".equals(propertyName) ) {
					userLocale.setLocaleName((String)object);
					continue;
				}
				if( "TimeFormat".equals(propertyName) ) {
					userLocale.setTimeFormat((String)object);
					continue;
				}
				if( "TimeFormatName".equals(propertyName) ) {
					userLocale.setTimeFormatName((String)object);
					continue;
				}
				if( "ZoneFormat".equals(propertyName) ) {
					userLocale.setZoneFormat((String)object);
					continue;
				}
				if( "ZoneFormatName".equals(propertyName) ) {
					userLocale.setZoneFormatName((String)object);
				} 
			}	
		}
		
	}
	
	/**
	 * Splits on commas only, taking at most two tokens and ignoring the rest. Example: "en,US"
	 * gives Locale("en","US"), "en" gives Locale("en",""), and an empty string gives
	 * Locale("","").
	 */
	private Locale stringToLocale(String s) {
	    StringTokenizer tempStringTokenizer = new StringTokenizer(s,",");
	    String l = "";
	    String c = "";  
	    if (tempStringTokenizer.hasMoreTokens()) {
	        l = tempStringTokenizer.nextElement().toString();
	    }             
	    if (tempStringTokenizer.hasMoreTokens()) {
	        c = tempStringTokenizer.nextElement().toString();
	    }
	    return new Locale(l,c);
	}
	
	public String getOdataAuthenticationUrl() {
		return odataAuthenticationUrl;
	}

	private void setOdataAuthenticationUrl(String odataAuthenticationUrl) {
		this.odataAuthenticationUrl = odataAuthenticationUrl;
	}

	private String getOboUserName() {
		return oboUserName;
	}

	private void setOboUserName(String oboUserName) {
		this.oboUserName = oboUserName;
	}

	private String getOboAppType() {
		return oboAppType;
	}

	private  void setOboAppType(String oboAppType) {
		this.oboAppType = oboAppType;
	}
	
	private String getOboChannelType() {
		return oboChannelType;
	}

	private  void setOboChannelType(String oboChannelType) {
		this.oboChannelType = oboChannelType;
	}

	private void setOcbUserName(String ocbUserName) {
		this.ocbUserName = ocbUserName;
		
	}

	private void setOcbPassword(String ocbPassword) {
		this.ocbPassword = ocbPassword;
		
	}
	
	private void setAgentProfileName(String agentProfileName) {
		this.agentProfileName = agentProfileName;
		
	}	
	
	private void setAgentProfileId(String agentProfileId) {
		this.agentProfileId = agentProfileId;
		
	}
	

	/**
	 * Applies a partial update: only keys present with non-null values change their fields, so
	 * earlier settings survive an update that omits them. A null or empty map leaves every setting
	 * as it was.
	 */
	@Override
	public void updateConfiguration(java.util.Map<String, ?> properties) {
		try {
			if (null != properties && !properties.isEmpty()) {
				updateCount++; // next update
				logger.warn("CONFIGURATION UPDATE#" + updateCount + " :On Behalf of(OBO)");
			}
		} catch (Exception e) {
			updateCount = 0;// Wrap around to zero
		}
		if (null != properties && !properties.isEmpty()) {
			logger.info("ConfigurationUpdate Received: {}", properties.keySet());
		} else {
			logger.warn("##OCB_CONFIG## --- EMPTY ConfigurationUpdate Received for OBO --- ##OCB_CONFIG##");
			// A null update is read as an empty one, so every setting keeps its value.
			properties = java.util.Collections.emptyMap();
		}

		// Values have to be Strings, because the cast throws ClassCastException for any other type
		// before the value is appended to an empty string.
		if ((String) properties.get(ODATA_AUTHENTICATION_URL) != null) {
			setOdataAuthenticationUrl(properties.get(ODATA_AUTHENTICATION_URL) + "");
		}
		if ((String) properties.get(OBO_USERNAME) != null) {
			setOboUserName(properties.get(OBO_USERNAME) + "");
		}
		if ((String) properties.get(OBO_CHANNEL_TYPE) != null) {
			setOboChannelType(properties.get(OBO_CHANNEL_TYPE) + "");
		}
		if ((String) properties.get(OCB_USERNAME) != null) {
			setOcbUserName(properties.get(OCB_USERNAME) + "");
		}
		if ((String) properties.get(OCB_PWD) != null) {
			setOcbPassword(properties.get(OCB_PWD) + "");
		}
		if ((String) properties.get(OBO_APPTYPE) != null) {
			setOboAppType(properties.get(OBO_APPTYPE) + "");
		}
		if ((String) properties.get(OBO_CHANNEL_TYPE) != null) {
			setOboChannelType(properties.get(OBO_CHANNEL_TYPE) + "");
		}
		if ((String) properties.get(OBO_PROFILE_NAME) != null) {
			setAgentProfileName(properties.get(OBO_PROFILE_NAME) + "");
		}
		// Logs only the URL, so the password and user names never reach the log from here.
		logger.info("OBO Configuration updated successfully! odata.authentication.url={}", getOdataAuthenticationUrl());
}
	
	/**
	 * Signs in the configured account on behalf of oboUserName with an agent profile. A blank
	 * profileName falls back to the configured default. The profile is looked up as an OBOProfile
	 * entitlement group under service bureau 1000, so a lookup that returns null ends in a
	 * NullPointerException. The reply is parsed exactly as in oboLogin.
	 */
	@Override
	public SecureUser authenticateOCB( String oboUserName, String profileName, Map<String, String> headers, Map<String, Object> extra ) throws Exception {
		
		SecureUser secureUser = null;
		
		String agentProfileName = StringUtils.isNotBlank(profileName) ? profileName : this.getAgentProfileName();
		
		EntitlementGroup agentEntitlementGrp =   entitlementAdminService.getEntitlementGroupByNameAndSvcBureau(agentProfileName, OBO_PROFILE_GROUP_TYPE, SERVICE_BUREAU_ID);
		// The numeric group id travels to the service as a string and is also kept in
		// agentProfileId.
		String agentProfileId = String.valueOf(agentEntitlementGrp.getGroupId());
		this.setAgentProfileId(agentProfileId);
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("UserName", this.getOcbUserName());
		map.put("Password", this.getOcbPassword());
		map.put("AppType", this.getOboAppType());
		map.put("ChannelType", this.getOboChannelType());
		map.put("OboUserName", oboUserName);
		map.put("AgentProfileId", agentProfileId);


		JSONObject jsonObject = new JSONObject();
		jsonObject.putAll(map);
		String json = jsonObject.toJSONString();
		
		WebClient client = 
						WebClient
								.create(this.getOdataAuthenticationUrl())
								.path("OBOSecureUsers")
								.accept("application/json");
		
		client.header("Content-Type", "application/json");
		client.query("action","OBOLogin");
		// The caller's headers are applied first. x-ocb-referrer is then set to INTERNAL when no
		// headers were given, or when the map holds no non-blank value under the key INTERNAL.
		if( null != headers ) {
			String appReferrerHeader = headers.get("INTERNAL");
			addRequestHeaders(client, headers);
			if (StringUtils.isBlank(appReferrerHeader)) {
				client.header("x-ocb-referrer", "INTERNAL");
			}
		}else{
			client.header("x-ocb-referrer", "INTERNAL");
		}
		setWebClientConfigProperties(client);
		
		Response response = client.post(json);
		
		Object entity = response.getEntity();
		if (entity instanceof InputStream) {
			
			InputStream is = (InputStream) entity;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			IOUtils.copy(is, bos); 
			byte[] bytes = bos.toByteArray();
			String responseBody = new String(bytes);
			
			try {
				is.close();
			} catch (Exception e) {}
			try {
				bos.close();
			} catch (Exception e) {}
			
			JSONParser jsonParser = new JSONParser();
			JSONObject jsonObjectRes = (JSONObject) jsonParser.parse(responseBody);	
			jsonObjectRes.values();
			
			Set<Map.Entry<Object,Object>> odataResponseEntrySet = jsonObjectRes.entrySet();
			for( Map.Entry<Object,Object> odataResponseEntry : odataResponseEntrySet ) {
				Set<Map.Entry<Object,Object>> dataEntrySet = jsonObjectRes.entrySet();
				for( Map.Entry<Object,Object> dataEntry : dataEntrySet ) {
					Object entryValue = odataResponseEntry.getValue();
					JSONObject secureUserJsonObject = (JSONObject) entryValue;
					String id = (String) secureUserJsonObject.get("Id");
					if( (null != id) && ( 0 < id.trim().length() )) {
						
						secureUser = new SecureUser();
						secureUser.setId(id);
						
						populateSecureUser(secureUser, secureUserJsonObject);
						
						MultivaluedMap<String, Object> responseHeaders = response.getHeaders();
						if( null != responseHeaders){
							Map<String ,List<Object>> headersMap = responseHeaders;
							Set<Map.Entry<String,List<Object>>> headerEntrySet = headersMap.entrySet();
							for( Map.Entry<String,List<Object>> headerEntry : headerEntrySet ) {
								String headerKey = headerEntry.getKey();
								if( ("TokenKey".equals(headerKey)) || ("x-csrf-token".equals(headerKey) ) ) {
									List<Object> values  = headerEntry.getValue();
									String headerValue = (String)values.get(0);
									secureUser.put(headerKey, headerValue);
								}
							}
						}
					}
				}
			}
		} 
		
		return secureUser;
	}
	
	@Override
	public String getOcbUserName() {
		return this.ocbUserName;
	}
	
	@Override
	public String getOcbPassword() {
		return this.ocbPassword;
	}
	
	/**
	 * Returns the configured account name that oboLogin sends as UserName.
	 */
	@Override
	public String getAgentUserName() {
		return this.oboUserName;
	}
	
	/**
	 * Returns the configured default profile name that authenticateOCB uses when the caller's name
	 * is blank.
	 */
	@Override
	public String getAgentProfileName() {
		return this.agentProfileName;
	}
	
	
	
	
}
