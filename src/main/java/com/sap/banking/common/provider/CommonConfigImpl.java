/*
 * Resolves configuration values from two injected property sets. The common properties come first,
 * and the common adapter properties are used as a fallback. The backend type and the check for a
 * BaS backend read the banking.backend.type key from the common set only.
 */
package com.sap.banking.common.provider;

import com.galtezo.beans.util.StringUtil;
import com.sap.banking.common.bo.interfaces.CommonConfig;
import com.sap.banking.configuration.services.beans.ConfigurationProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class CommonConfigImpl implements CommonConfig {

	@Autowired
	@Qualifier("commonProperties")
	private ConfigurationProperties commonProperties;
	
	@Autowired
	@Qualifier("commonAdapterConfigProp")
	private ConfigurationProperties commonAdapterConfigProperties;
	
	@Override
	public String getConfigProperty(String property) throws Exception{
		
		// The fallback runs only when the common set returns null, so an empty string there is
		// returned and the adapter value is never consulted.
		String strProperty = commonProperties.get(property);
		if(strProperty == null) {
			strProperty = commonAdapterConfigProperties.get(property);
		}
		return strProperty;
		
	}
	public String getBankingBackendType() throws Exception{
		return commonProperties.get("banking.backend.type");
	}
	public boolean isBasBackendEnabled() throws Exception{
		boolean isBaSBackendEnabled= false;
		String backendType = commonProperties.get("banking.backend.type");
		// The comparison ignores case, so "BAS", "bas" and "c4b" all return true, while a null or
		// empty type returns false.
		if(StringUtil.isNotEmpty(backendType) && (backendType.equalsIgnoreCase("bas") || backendType.equalsIgnoreCase("C4B"))){
			isBaSBackendEnabled = true;
		}
		return isBaSBackendEnabled;
	}
	public ConfigurationProperties getCommonProperties() {
		return commonProperties;
	}

	public void setCommonProperties(ConfigurationProperties commonProperties) {
		this.commonProperties = commonProperties;
	}
}
