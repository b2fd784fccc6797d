/*
 * Holds entitlement and approval settings that a caller pushes in through updateConfiguration as a
 * map of string properties. Most getters first call serviceInitialized, which blocks on a one-shot
 * latch until the first update arrives or a timeout passes, then throws EntitlementException if no
 * update came. The OBO and username case-sensitivity flags are instead read from the injected
 * commonProperties on every call. The migration flag and the register agent are returned without
 * waiting. Keys absent from an update leave earlier values in place.
 */
package com.galtezo.efs.adapters.entitlements;

import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementsSetting;
import com.sap.banking.configuration.services.beans.ConfigurationProperties;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class EntitlementsSettingImpl implements EntitlementsSetting {

    protected Logger logger = LoggerFactory.getLogger(EntitlementsSettingImpl.class);
    private boolean isPropogateCrossRestriction;
    private boolean isEnableProfileBasedEntitlement;
    private boolean isRequiresApproval;
    private boolean isEnableORBOBO;
    private boolean isCaseSensitiveUserName;
    private boolean isEnableMigrationToProfileBased;
    /**
     * Starts true, so cross-channel propagation stays on until an update carries its key.
     */
    private boolean isPropogateCrossChannelRestriction = true;
    private boolean generateUserEntGroupName = false;
	private String limitBaseCurrency;
	private String _registerAgent;

	@Autowired
	@Qualifier("commonProperties")
	private ConfigurationProperties commonProperties;
	/**
	 * Counts non-empty updates and only feeds the log line.
	 */
	private long updateCount;

	/**
	 * Counted down by every updateConfiguration call, but only the first has an effect, since the
	 * count is then zero.
	 */
	private CountDownLatch initializationLatch = new CountDownLatch(1);
	private int latchTimeOut;
	private static final int DEFAULT_LATCH_TIME_OUT = 5;
	/**
	 * serviceInitialized checks this both before waiting and after the wait ends.
	 */
	private boolean initialized = false;

	@Override
	public boolean isPropogateCrossRestriction() throws EntitlementException {
		serviceInitialized();
		return isPropogateCrossRestriction;
	}

	@Override
	public boolean isEnableProfileBasedEntitlement() throws EntitlementException {
		serviceInitialized();
		return isEnableProfileBasedEntitlement;
	}

	public boolean isRequiresApproval() throws EntitlementException {
		serviceInitialized();
		return isRequiresApproval;
	}

	/**
	 * Reads the property on each call instead of waiting for an update; any failure of the lookup
	 * becomes EntitlementException 100109, and the field is overwritten each time.
	 */
	public boolean isEnableORBOBO() throws EntitlementException {
		try
		{
			isEnableORBOBO = commonProperties.getBoolean("orb.obo.enabled");
		}
		catch(Exception e)
		{
			throw new EntitlementException(100109, e);
		}
		return isEnableORBOBO;
	}
	
	@Override
	public boolean isCaseSensitiveUserName() throws EntitlementException {
		try
		{
			isCaseSensitiveUserName = commonProperties.getBoolean("username.case.sensitive");
		}
		catch(Exception e)
		{
			throw new EntitlementException(100109, e);
		}
		return isCaseSensitiveUserName;
	}
	
	@Override
	public boolean isGenerateUserEntGroupName() throws EntitlementException {
		serviceInitialized();
		return generateUserEntGroupName;
	}

	@Override
	public String getLimitBaseCurrency() throws EntitlementException {
		serviceInitialized();
		return limitBaseCurrency;
	}
		
	public boolean isPropogateCrossChannelRestriction() throws EntitlementException {
		serviceInitialized();
		return isPropogateCrossChannelRestriction;
	}

	public ConfigurationProperties getProperties() throws EntitlementException {
		serviceInitialized();
		return commonProperties;
	}

	/**
	 * Does not wait for initialization, so before the first update it returns false.
	 */
	public boolean isEnableMigrationToProfileBased() {
		return isEnableMigrationToProfileBased;
	}
	
	/**
	 * Before the first update, toString makes this wait up to the latch timeout and then log an
	 * empty line.
	 */
	public void initialize()
	{
		logger.info(" ########### EntitlementsSetting Properties  value Start  #############");
		logger.info(this.toString());
		logger.info(" ########### EntitlementsSetting Properties  value END  #############");
	}

	@Override
	public String toString() 
	{
		String str ="";
		try
		{
			// These getters go through serviceInitialized or a property lookup; an
			// EntitlementException from any of them is caught and leaves the string empty.
			str =  "EntitlementsSettingImpl [_propogateCrossRestriction=" + isPropogateCrossRestriction() + ", _enableProfileBasedEntitlement="
				+ isEnableProfileBasedEntitlement() + ", _requiresApproval=" + isRequiresApproval() + ", _enableORBOBO=" + isEnableORBOBO()
				+ ", caseSensitiveUserName=" + isCaseSensitiveUserName() + ", _enableMigrationToProfileBased=" + isEnableMigrationToProfileBased() + "]";
		}
		catch (Exception e)
		{
		}
		return str;
	}
	
	public void updateConfiguration(Map<String,?> properties)
	{
		// A null or empty map applies no key but still marks the settings initialized below.
		if(properties == null || properties.isEmpty())
		{
			logger.warn("##OCB_CONFIG## --- EMPTY ConfigurationUpdate Received for  Entitlement --- ##OCB_CONFIG##");
			// A null update is read as an empty one, so every setting keeps its value.
			properties = Collections.emptyMap();
		}
		else 
		{
			try
			{
				updateCount+=1;
				logger.warn("CONFIGURATION UPDATE#" + updateCount + " :Entitlement");
			}
			catch(Exception e)
			{
				updateCount=0;
			}
			logger.info("ConfigurationUpdate Received: {}",properties);
		}
		
		// A key is applied only when present; Boolean.parseBoolean yields true only for "true" in
		// any case, so "yes" or "1" sets false.
		if(( (String) properties.get("entitlements.propagate.cross.restrictions")) != null)
		{
			setPropogateCrossRestriction(Boolean.parseBoolean(""+properties.get("entitlements.propagate.cross.restrictions")));
		}
		if(( (String) properties.get("entitlements.propagate.crosschannel.restrictions")) != null)
		{
			setPropogateCrossChannelRestriction(Boolean.parseBoolean(""+properties.get("entitlements.propagate.crosschannel.restrictions")));
		}
		if(( (String) properties.get("entitlements.enable.entitlement.profile")) != null)
		{
			setEnableProfileBasedEntitlement(Boolean.parseBoolean(""+properties.get("entitlements.enable.entitlement.profile")));
		}
		if(( (String) properties.get("approvals.requiresApproval")) != null)
		{
			setRequiresApproval(Boolean.parseBoolean(""+properties.get("approvals.requiresApproval")));
		}
		if(( (String) properties.get("entitlements.generate.user.entgroup.name")) != null)
		{
			setGenerateUserEntGroupName(Boolean.parseBoolean(""+properties.get("entitlements.generate.user.entgroup.name")));
		}

		if(( (String) properties.get("entitlements.migrate.to.profile.based.entitlements")) != null)
		{
			setEnableMigrationToProfileBased(Boolean.parseBoolean(""+properties.get("entitlements.migrate.to.profile.based.entitlements")));
		}
		if(((String) properties.get("entitlements.limit.base.currency"))!= null){
			setLimitBaseCurrency("" + properties.get("entitlements.limit.base.currency"));
		}
		
		// get representative agent name for obo
		if(((String) properties.get("obo.user.name"))!= null){
			setRegisterAgent((String)properties.get("obo.user.name"));
		}	
		
		// signal that the object is now initialized
		initialized = true;
		// initialized is set before countDown, so a thread woken by the latch passes the second
		// check in serviceInitialized instead of throwing.
		initializationLatch.countDown();
		logger.info("EntitlementsSettingImpl Configuration updated successfully - {}", this.toString());
	}

	private void setPropogateCrossRestriction(boolean isPropogateCrossRestriction) {
		this.isPropogateCrossRestriction = isPropogateCrossRestriction;
	}
	
	private void setEnableProfileBasedEntitlement(boolean isEnableProfileBasedEntitlement) {
		this.isEnableProfileBasedEntitlement = isEnableProfileBasedEntitlement;
	}
	
	private void setRequiresApproval(boolean isRequiresApproval) {
		this.isRequiresApproval = isRequiresApproval;
	}
	
	private void setEnableORBOBO(boolean isEnableORBOBO) {
		this.isEnableORBOBO = isEnableORBOBO;
	}
	
	private void setCaseSensitiveUserName(boolean isCaseSensitiveUserName) {
		this.isCaseSensitiveUserName = isCaseSensitiveUserName;
	}
	
	private void setEnableMigrationToProfileBased(boolean isEnableMigrationToProfileBased)
	{
		this.isEnableMigrationToProfileBased = isEnableMigrationToProfileBased;
	}
	
	private void setLimitBaseCurrency(String limitBaseCurrency)
	{
		this.limitBaseCurrency = limitBaseCurrency;
	}
	
	private void setPropogateCrossChannelRestriction(boolean isPropogateCrossChannelRestriction)
	{
		this.isPropogateCrossChannelRestriction = isPropogateCrossChannelRestriction;
	}
	
	private void setGenerateUserEntGroupName(boolean generateUserEntGroupName)
	{
		this.generateUserEntGroupName = generateUserEntGroupName;
	}

	public String getRegisterAgent() {
		return _registerAgent;
	}

	public void setRegisterAgent(String _registerAgent) {
		this._registerAgent = _registerAgent;
	}
	
	/**
	 * Re-reads the system property on each call; an unset or non-numeric value makes parseInt
	 * throw and falls back to 5 seconds, while "12" gives 12.
	 */
	private int getLatchTimeOut() {
		try
		{
			latchTimeOut =  Integer.parseInt(System.getProperty("com.sap.banking.countdown.latch.timeout"));
			logger.info("countdown latch time {}", latchTimeOut);
		}
		catch (Exception e)
		{
			latchTimeOut =  DEFAULT_LATCH_TIME_OUT;
		}
		return latchTimeOut;
	}

	/**
	 * Skips the wait once initialized; otherwise waits up to getLatchTimeOut seconds, ending early
	 * on interrupt without rethrowing, and then throws EntitlementException 100109 if no update
	 * has arrived.
	 */
	private void serviceInitialized() throws EntitlementException
	{
		try 
		{
			if(!initialized)
			{
				initializationLatch.await(getLatchTimeOut(), TimeUnit.SECONDS);
			}
		}
		catch(InterruptedException e)
		{
		}
		if(!initialized)
		{
			throw new EntitlementException("EntitlementsSettingImpl.serviceInitialized()",100109, "Configuration Properties not initialized");
		}
	}

}
