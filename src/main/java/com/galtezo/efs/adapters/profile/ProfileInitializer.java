/*
 * Holds back database profile setup until encryption configuration arrives. updateConfiguration
 * merges a non-empty map into a shared Properties object, sets a flag and releases a one-shot
 * latch. If no update has arrived yet, initialize reads connection details from the data source
 * handler and waits on that latch for a timeout. It then passes the properties and the global
 * settings to Profile. Setup goes ahead even when the wait times out; only an error is logged.
 */
package com.galtezo.efs.adapters.profile;

import com.galtezo.efs.adapters.interfaces.ConnectionPoolDataSourceHandler;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.galtezo.efs.adapters.profile.util.Profile;
import com.sap.banking.initializers.interfaces.Initializer;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;

public class ProfileInitializer {
	
	/**
	 * Fallback wait in seconds, used when the system property is missing or not an integer.
	 */
	private static final int DEFAULT_LATCH_TIME_OUT = 5;
	private int latchTimeOut;

	private static final Logger logger = LoggerFactory.getLogger(ProfileInitializer.class);
	
	   
    private ConnectionPoolDataSourceHandler dataSourceHandller;
	@Autowired
    @DependsOn("dataSourceHandller")
	public void setDataSourceHandller(
			ConnectionPoolDataSourceHandler dataSourceHandller) {
		this.dataSourceHandller = dataSourceHandller;
	}
	
	      @Autowired
	      private Initializer globalInitializer;
	   
	       private long updateCount;
	       /**
	        * Count of one, so the first non-empty update releases any waiting initialize call, and
	        * later countDown calls have no effect.
	        */
	       private CountDownLatch initializationLatch = new CountDownLatch(1);
	       private boolean isConfigUpdated;
	       private Properties commonEncryptionConfigProp = new Properties();
	      public void initialize() throws ProfileException {
	             String poolName = dataSourceHandller.getPoolName();
	             String dbType = dataSourceHandller.getDbType();
	             String dbName = dataSourceHandller.getDbName();
	             String user = dataSourceHandller.getUser();
	         
	         // wait for the encryption configuration to arrive before initializing the profile
	         if(!isConfigUpdated) {
	           logger.warn("ProfileInitializer is not initialized waiting for {} seconds for it to be initialized", getLatchTimeOut());
	           try {
	             // await returns false on timeout, and execution continues to the profile setup
	             // either way.
	             if(initializationLatch.await(getLatchTimeOut(), TimeUnit.SECONDS)){
	               logger.info("ProfileInitializer.initialize");
	             }
	           } catch(InterruptedException ie) {                            
	           } finally {
	             // The flag is checked again to tell a timeout or interrupt apart from a received
	             // update.
	             if(!isConfigUpdated){
	               logger.error("Error in initializing the configuration properties. Stacktrace details as follows.-", Thread.currentThread()
	                                  .getStackTrace());
	             }
	           }
	         }

	         try {
	               HashMap settings = globalInitializer.getSettings();
	               // The shared properties are handed to Profile before its initialize call runs.
	               Profile.setCommonEncryptionConfigProp(commonEncryptionConfigProp);
	               Profile.initialize(poolName, dbType, dbName, user, settings);
	         }
	         catch (Throwable e) {
	             logger.error("Profile.ok:"+e.toString());
	             // The error is logged, then rethrown unchanged, so callers still see the failure.
	             throw (e);
	         }
	      }
	      
	      public void updateConfiguration(Map<String, ?> properties) {
	    	  
			// A null or empty map leaves the flag and latch untouched, so a waiting initialize
			// keeps waiting.
			if (properties != null && !properties.isEmpty()) {

				try {
					updateCount = updateCount + 1;
					logger.warn("CONFIGURATION UPDATE#" + updateCount + " :ProfileInializer Encryption");
				} catch (Exception e) {
					updateCount = 0L;
				}
				logger.info("ConfigurationUpdate Received: {} entries", properties.size());
				setCommonEncryptionConfigProp(properties);
				isConfigUpdated = true;
				initializationLatch.countDown();

			} else
				logger.warn("##OCB_CONFIG## --- EMPTY ConfigurationUpdate Received for ProfileInializer  --- ##OCB_CONFIG##");

		       // Logged for empty updates too.
		       logger.info("ProfileInializer Encryption Configuration updated successfully");

	    }
	    
	      public Properties getCommonEncryptionConfigProp() {
		    return commonEncryptionConfigProp;
			    }

	    public void setCommonEncryptionConfigProp(Map<String, ?> properties) {
	    // Merges rather than replaces: a later update overwrites matching keys and keeps the
	    // others.
	    commonEncryptionConfigProp.putAll(properties);
	   }
	   
	   /**
	    * The property is read again on each call, for example "10" gives 10 seconds. If it is
	    * absent, parseInt throws on null and 5 is used.
	    */
	   private int getLatchTimeOut() {
	          try {
	          latchTimeOut = Integer.parseInt(System
	                                        .getProperty("com.sap.banking.countdown.latch.timeout"));
	          } catch(Exception e) {
	          latchTimeOut = DEFAULT_LATCH_TIME_OUT;
	          }
	          return latchTimeOut;
	   }

}
