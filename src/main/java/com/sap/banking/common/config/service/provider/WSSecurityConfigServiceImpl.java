/*
 * Exposes web service security settings read from the commonSecurityProperties source: a token, a
 * user name, and connection and receive timeouts, each returned as the raw string for its key on
 * every call. The setters for those four values throw UnsupportedOperationException, while
 * encryptTransportData is held in memory and can be set freely.
 */
package com.sap.banking.common.config.service.provider;

import com.sap.banking.configuration.services.WSSecurityConfigService;
import com.sap.banking.configuration.services.beans.ConfigurationProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class WSSecurityConfigServiceImpl implements WSSecurityConfigService{
	
    
    @Autowired 
    @Qualifier("commonSecurityProperties")
    private ConfigurationProperties properties; 
    
	@Override
	public String getNswsToken() throws Exception {
		return properties.get("ns.ws.token");
	}

	@Override
	public void setNswsToken(String nswsToken) {
		throw new UnsupportedOperationException("Setting nswsToken is not supported");
	}

	@Override
	public String getUserName() throws Exception {
		return properties.get("user.name");
	}

	@Override
	public void setUserName(String userName) {
		throw new UnsupportedOperationException("Setting nswsToken is not supported");
	}
	
    /**
     * Not backed by any property: it starts false and keeps whatever setEncryptTransportData last
     * stored on this instance.
     */
    private boolean encryptTransportData;

    public boolean getEncryptTransportData() {
        return encryptTransportData;
    }

    public void setEncryptTransportData(boolean encryptTransportData) {
        this.encryptTransportData = encryptTransportData;
    }

	@Override
	public String getConnectionTimeout() throws Exception {
		// Returned as text with no parsing, so callers must convert and check the timeout
		// themselves.
		return properties.get("connection.timeout");
	}

	@Override
	public void setConnectionTimeout(String connectionTimeout) {
		throw new UnsupportedOperationException("Setting nswsToken is not supported");
		
	}

	@Override
	public String getReceiveTimeout() throws Exception {
		return properties.get("receive.timeout");
	}

	@Override
	public void setReceiveTimeout(String receiveTimeout) {
		throw new UnsupportedOperationException("Setting nswsToken is not supported");

	}
	
	@Override
	public String toString() {
	    // Any exception from a getter is swallowed, and the empty string is returned.
	    String str="";
	    try {
	        str= "WSSecurityConfigServiceImpl [nswsToken="
                + getNswsToken() + ", userName=" + getUserName()
                + ", encryptTransportData=" + getEncryptTransportData()
                + ", connectionTimeout=" + getConnectionTimeout() + ", receiveTimeout="
                + getReceiveTimeout() + "]";
        } catch (Exception e) {
        }
	    return str;
    }

	public ConfigurationProperties getProperties() {
		return properties;
	}

	/**
	 * Replaces the source that every property getter above reads.
	 */
	public void setProperties(ConfigurationProperties properties) {
		this.properties = properties;
	}	
}
