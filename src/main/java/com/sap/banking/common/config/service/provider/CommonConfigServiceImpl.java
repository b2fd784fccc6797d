/*
 * Serves read-only application settings from three injected sources: the commonProperties and
 * commonAdapterConfigProp ConfigurationProperties beans, and the ocbconfigPropConfig
 * java.util.Properties. Each getter looks up its key on every call, so nothing is cached here and
 * each call reflects what the source holds at that moment. Getters turn the raw strings into
 * booleans, ints, trimmed URLs or defaults. Some answers are built on other getters of this class,
 * such as the storage-type checks on getDocumentStorageType and the web service URL on
 * getApplicationType. Most setters reject changes with UnsupportedOperationException, and
 * setProperties is the one that replaces a source.
 */
package com.sap.banking.common.config.service.provider;

import com.sap.banking.configuration.services.CommonConfigService;
import com.sap.banking.configuration.services.beans.ConfigurationProperties;
import com.sap.banking.io.constants.StorageType;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class CommonConfigServiceImpl implements CommonConfigService {

    /**
     * Primary source, read by most getters and replaceable through setProperties.
     */
    @Autowired
    @Qualifier("commonProperties")
    private ConfigurationProperties properties;
    
    /**
     * Plain Properties source for the deployment mode, the application name and type, and the
     * read-only node flag.
     */
    @Autowired
	@Qualifier("ocbconfigPropConfig")
	protected Properties ocbconfigPropConfigRef;
    
    /**
     * Consulted only for the push notification server address.
     */
    @Autowired
    @Qualifier("commonAdapterConfigProp")
    private ConfigurationProperties commonAdapterConfigProp; 
            
	@Override
	public void setPushNotificationServer(String pushNotificationServer) {
		throw new UnsupportedOperationException("Setting pushNotificationServer is not supported");
	}

	@Override
	public String getPushNotificationServer() throws Exception {
		return commonAdapterConfigProp.get("push.notification.server");
	}

	@Override
	public boolean getConsumerShowRecurringModel() throws Exception {
		// Boolean.valueOf yields true only for "true" in any letter case, so a missing key or any
		// other text gives false.
		return Boolean.valueOf(properties.get("consumer.show.recurring.model"));
	}

	@Override
	public void setConsumerShowRecurringModel(boolean consumerShowRecurringModel) {
		throw new UnsupportedOperationException("Setting consumerShowRecurringModel is not supported");
	}

	@Override
	public void setEnableBasicHttpAuthentication(boolean enableBasicAuthentication) {
		throw new UnsupportedOperationException("Setting enableBasicAuthentication is not supported");
	}

	@Override
	public boolean isEnableBasicHttpAuthentication() throws Exception {
		return Boolean.valueOf(properties.get("enable.basic.http.authentication"));
	}

	@Override
	public boolean isClearUserActiveSessionsOnConcurrentLogin() throws Exception {
		return Boolean.valueOf(properties.get("restrict.concurrentLogin.allowOverridingOfActiveSessions"));
	}

	@Override
	public void setClearUserActiveSessionsOnConcurrentLogin(boolean clearUserActiveSessionsOnConcurrentLogin) {
		throw new UnsupportedOperationException("Setting clearUserActiveSessionsOnConcurrentLogin is not supported");
	}

	@Override
	public String getDocumentStorageType() throws Exception {
		return properties.get("document.storage.type");
	}

	@Override
	public boolean isRepositoryBasedStorageType() throws Exception {
		// A null or unmatched storage type yields false, and the match against
		// StorageType.REPOSITORY's value ignores letter case.
		boolean repositoryBasedStorage = false;
		String storageType = getDocumentStorageType();
		if (storageType != null && storageType.equalsIgnoreCase(StorageType.REPOSITORY.getValue())) {
			repositoryBasedStorage = true;
		}
		return repositoryBasedStorage;
	}
	
	@Override
    public void setDocumentStorageType(){
    	throw new UnsupportedOperationException("Setting Document Storage Type is not supported");
    }

	@Override
	public String getDocumentRepositoryURL() throws Exception {
		String URL_SEPERATOR = "/";
		// Removes a single trailing slash so callers can append paths: "repo/" becomes "repo", but
		// "repo//" only becomes "repo/", and null passes through unchanged.
		String documentURL = properties.get("document.repository.url");
		if (documentURL != null && documentURL.endsWith(URL_SEPERATOR)) {
			int length = documentURL.length();
			documentURL = documentURL.substring(0, length - 1);
		}
		return documentURL;
	}
	
	public String getDeploymentMode(){
		// Returns null when the key is absent, as Properties.getProperty does.
		return ocbconfigPropConfigRef.getProperty("deployment.mode");
	}
	
	public void setDeploymentMode(String deploymentMode){
		//setter not supported
	}
	
	public String getApplicationName() {
		return ocbconfigPropConfigRef.getProperty("ocb.applicationname");
	}
	
	public void setApplicationName(String applicationName) {
		//setter not supported
	}
	
	public int getJdbcBatchSize() throws Exception {
		// Whatever getInt throws is passed on to the caller, unlike the port and reminder getters,
		// which fall back to 0.
		return properties.getInt("jdbc.batchsize");
	}
	public void setJdbcBatchSize(int jdbcBatchSize) {
		throw new UnsupportedOperationException("Setting jdbcBatchSize is not supported");
	}
	
	@Override
	public String toString() {
	    // If any getter throws, the exception is discarded and the empty string is returned, not a
	    // partial description.
	    String str="";
	    try {
	        str= "CommonConfigServiceImpl [consumerShowRecurringModel="
	        + getConsumerShowRecurringModel() + ", enableBasicHttpAuthentication=" + isEnableBasicHttpAuthentication()
	        + ", clearUserActiveSessionsOnConcurrentLogin=" + isClearUserActiveSessionsOnConcurrentLogin()
	        + ", deploymentMode=" + getDeploymentMode() + "]";
	    } catch (Exception e) {
        }
        return str;
	}

	public ConfigurationProperties getProperties() {
		return properties;
	}

	public void setProperties(ConfigurationProperties properties) {
		this.properties = properties;
	}

	@Override
	public String getProxyServer() throws Exception {
		String proxyServer = properties.get("proxy.server");
		// Blank or whitespace-only values are reported as null, so callers need only a null check
		// to tell whether a proxy is configured.
		if (proxyServer != null && !proxyServer.trim().isEmpty())
			return proxyServer;
		return null;
	}

	@Override
	public int getProxyServerPort() {
		int proxyServerPort = 0;
		try {
			// Any exception from getInt and any negative value become 0, so "-8080" gives 0 while
			// "8080" gives 8080.
			proxyServerPort =  properties.getInt("proxy.server.port");
			if(proxyServerPort < 0)
				return 0;
		}
		catch (NumberFormatException e) {
			return 0;
		}
		catch (Exception e)
		{
			return 0;
		}
		return proxyServerPort;
	}

	@Override
	public int getProxyServerConnectionTimeout() throws Exception {
		int proxyServerConnectionTimepout = properties.getInt("proxy.server.connection.timeout");
		
		// Zero and negative timeouts both come back as 0, but failures from getInt are not caught
		// here and reach the caller.
		if(proxyServerConnectionTimepout>0)
			return proxyServerConnectionTimepout;
		
		return 0;
	}
	
	@Override
    public String getDocumentRepositoryTokenKey() throws Exception {
        return properties.get("document.repository.tokenkey");
    } 
	
	@Override
	public String getApplicationType() {
	    return ocbconfigPropConfigRef.getProperty("ocb.application.type");
	}

	@Override
	public boolean isStandardHttpCodeForODataExceptions() throws RuntimeException {
		return Boolean.valueOf(properties.get("standard.http.code.for.odata.exceptions"));
	}

	@Override
    public String getDocumentRepositoryAuthType() throws Exception
    {
		String authType = properties.get("document.repository.auth.type");
		
    	// A missing or blank auth type defaults to "Token".
    	if(authType==null || authType.trim().isEmpty())
    	{
    		authType = "Token";
    	}
    	
        return authType;
    }
	
	// Read & return all the configuration properties in java.util.Properties format  
	@Override
	public Properties getConfigurationProperties() throws Exception {
		// Exposes the whole commonProperties source as one Properties object, with the conversion
		// left to getPropertiesFromMap.
		return properties.getPropertiesFromMap();
	}

	@Override
	public boolean isNodeBasedStorageType() throws Exception {
		boolean nodeBasedStorage = false;
		String storageType = getDocumentStorageType();
		// Same case-insensitive test as isRepositoryBasedStorageType, made against
		// StorageType.NODE instead.
		if (storageType != null && storageType.equalsIgnoreCase(StorageType.NODE.getValue())) {
			nodeBasedStorage = true;
		}
		return nodeBasedStorage;
	}
	
	@Override
    public String getApplicationWebserviceUrl(String serviceUrl) throws Exception {
	    String seriveUrlToReturn = null;
	    // Builds the key from the application type and lowercases it, so type "Retail" reads
	    // "retail.ws.url" and a null type reads "null.ws.url".
	    String wsUrlPropertyName = getApplicationType() + ".ws.url";
	    if(StringUtils.isNotBlank(wsUrlPropertyName)){
	        wsUrlPropertyName = wsUrlPropertyName.toLowerCase();
	    }
	    String wsUrl = properties.get(wsUrlPropertyName);

	    // Returns null when either the base URL or serviceUrl is missing, and otherwise joins them
	    // with one slash: base "ws/" with "/pay" and base "ws" with "pay" both give "ws/pay".
	    if(wsUrl != null && serviceUrl != null) {
	        if(wsUrl.endsWith("/")){
	            if(serviceUrl.startsWith("/")){
	                seriveUrlToReturn = wsUrl + serviceUrl.replaceFirst("/", "");
	            }else{
	                seriveUrlToReturn = wsUrl + serviceUrl;
	            }
	        }else{
	            if(serviceUrl.startsWith("/")){
	                seriveUrlToReturn = wsUrl + serviceUrl;
	            }else{
	                seriveUrlToReturn = wsUrl + "/" + serviceUrl;
	            }
	        }
	    }
	    
	    return seriveUrlToReturn;
	}
	
	@Override
    public int getRemindMeLaterDelayPeriod() throws Exception {
	    int delayPeriod = 0;
        try {
            // Same fallback as getProxyServerPort: a negative value or any exception gives 0.
            delayPeriod =  properties.getInt("remindme.delay.period");
            if(delayPeriod < 0)
                return 0;
        }
        catch (NumberFormatException e) {
            return 0;
        }
        catch (Exception e)
        {
            return 0;
        }
        return delayPeriod;
    }
	
	@Override
    public int getRemindMeLaterMiniumLeadTime() throws Exception {
	    int LeadTime = 0;
        try {
            LeadTime =  properties.getInt("remindme.minimum.lead.time");
            if(LeadTime < 0)
                return 0;
        }
        catch (NumberFormatException e) {
            return 0;
        }
        catch (Exception e)
        {
            return 0;
        }
        return LeadTime;
    }

	@Override
	public int getDynamicCSRFMode() {
		String dcsrfModeString = properties.get("csrf.dynamiCSRF.mode");
		// A missing key gives 0, but a non-numeric value makes Integer.parseInt throw
		// NumberFormatException to the caller, and " 5" also fails because nothing is trimmed.
		return dcsrfModeString != null ? Integer.parseInt(dcsrfModeString) : 0;
	}

	@Override
	public int getDynamicCSRFInterval() {
		String dcsrfModeIntervalString = properties.get("csrf.dynamiCSRF.interval");
		return dcsrfModeIntervalString != null ? Integer.parseInt(dcsrfModeIntervalString) : 0;
	}

	@Override 
	public boolean isDynamicCSRFRefreshTokenValidationEnabled() {
		String dcsrfValidateRefreshtoken = properties.get("csrf.dynamiCSRF.validateRefreshToken");
		// Boolean.parseBoolean accepts only "true" ignoring case, and a missing key gives false.
		return dcsrfValidateRefreshtoken != null ? Boolean.parseBoolean(dcsrfValidateRefreshtoken) : false;
	}
	@Override
	public boolean isReadOnlyNode() {
		// Reads through Hashtable.get, so defaults are not consulted as getProperty would, and a
		// non-String entry makes the cast throw ClassCastException.
		String readOnly = (String) ocbconfigPropConfigRef.get("server.node.isreadonly");
		return readOnly != null ? Boolean.parseBoolean(readOnly)	: false;
	}

}
