/*
 * Reports cluster facts from two sources. The multi-cluster flag comes from the injected
 * configuration properties, and isMCEMode and toString build on it. The cluster name, local
 * address and local node identifier come from the Hazelcast instance supplied through
 * setHzInstance. Each of those methods checks for a null instance and throws a plain Exception, so
 * the setter must run before they are called.
 */
package com.sap.banking.common.cluster.services;

import com.hazelcast.core.HazelcastInstance;
import com.sap.banking.common.cluster.interfaces.ClusterService;
import com.sap.banking.configuration.services.beans.ConfigurationProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class ClusterServiceImpl implements ClusterService {
	protected HazelcastInstance hzInstance;
	
	@Autowired
	@Qualifier("clusterConfigProperties")
	private ConfigurationProperties configProperties;

	//Logger
	private Logger logger = LoggerFactory.getLogger(ClusterServiceImpl.class);
	
	/**
	 * @see com.sap.banking.common.cluster.interfaces.ClusterService#getisMultiClusterEnabled()
	 */
	public boolean getisMultiClusterEnabled() throws Exception {
		// String.valueOf turns a missing value into "null", which Boolean.valueOf reads as false;
		// only "true" in any letter case gives true.
		return Boolean.valueOf(String.valueOf(configProperties.get("distributednotification.multiclustersupport.enable")));
	}

	/**
	 * @return the hzInstance
	 */
	public HazelcastInstance getHzInstance() {
		return hzInstance;
	}

	/**
	 * @param hzInstance the hzInstance to set
	 */
	public void setHzInstance(HazelcastInstance hzInstance) {
		this.hzInstance = hzInstance;
	}
	
	public void init() throws Exception{
	}
	
	
	@Override
	public boolean isMCEMode() {
		// Starts as true, so a failed configuration read leaves multi-cluster mode on rather than
		// off.
		boolean mceMode = true; 
		try{
			mceMode = this.getisMultiClusterEnabled();
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
	return mceMode;	
	}
	
	@Override
	public String getCurrentClusterName() throws Exception{
		String clusterName = null;
		if(hzInstance == null){
			throw new Exception("Hazelcast instance cannot be null");
		}
		
		if(hzInstance.getConfig().getGroupConfig() == null){
			throw new Exception("Hazelcast group config cannot be null");
		}
		
		clusterName = hzInstance.getConfig().getGroupConfig().getName();
		// Names that are blank after trimming are rejected too; for example, "  " trims to length
		// 0 and throws.
		if(clusterName == null || clusterName.trim().length() <=0){
			throw new Exception("Hazelcast group name cannot be null");
		}
		return clusterName;
	}

	@Override
	public String getLocalNodeIPAddress() throws Exception {
		if(hzInstance == null){
			throw new Exception("Hazelcast instance cannot be null");
		}
		return hzInstance.getCluster().getLocalMember().getSocketAddress().getAddress().getHostAddress();
	}

	@Override
	public String getLocalNodeIdentifier() throws Exception {
		StringBuilder localNodeIdentifier = null;
		if(hzInstance == null){
			throw new Exception("Hazelcast instance cannot be null");
		}
		localNodeIdentifier = new StringBuilder();
		// Builds "address:port" from the local member's socket; the address call repeats the null
		// check done above.
		localNodeIdentifier.append(this.getLocalNodeIPAddress());
		localNodeIdentifier.append(":");
		localNodeIdentifier.append(hzInstance.getCluster().getLocalMember().getSocketAddress().getPort());
		return localNodeIdentifier.toString();
	}
	
	@Override
	public String toString() {
		try {
			return "ClusterServiceImpl [isMultiClusterEnabled=" + this.getisMultiClusterEnabled() + "]";
		} catch (Exception e) {
			// Any failure reading the flag yields an empty string instead of an exception from
			// toString.
			return "";
		}
	}

	/**
	 * @return the configProperties
	 */
	public ConfigurationProperties getConfigProperties() {
		return configProperties;
	}

	/**
	 * @param configProperties the configProperties to set
	 */
	public void setConfigProperties(ConfigurationProperties configProperties) {
		this.configProperties = configProperties;
	}

}
