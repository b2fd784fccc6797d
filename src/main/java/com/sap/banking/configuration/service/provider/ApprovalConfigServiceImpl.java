/*
 * Holds approval-related feature flags in memory and lets them be changed at runtime from a map of
 * configuration properties. updateConfiguration is the entry point: it reads each known key,
 * parses the values that are present as booleans and applies them through the matching setters.
 * Keys that are absent leave their flag at its current value. The getters and is-methods then
 * expose the current flags, and the field initial values act as defaults until the first update
 * arrives.
 */
package com.sap.banking.configuration.service.provider;

import com.sap.banking.configuration.services.ApprovalConfigServices;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* ApprovalConfigurationServiceProvider
*/

public class ApprovalConfigServiceImpl implements ApprovalConfigServices
{
	protected static Logger logger=LoggerFactory.getLogger(ApprovalConfigServiceImpl.class);
	/**
	 * requiresApproval starts off, and the next five flags start on.
	 */
	private boolean requiresApproval=false;
	private boolean dualApproval=true;
	private boolean perAccountApprovalSupport=true;
	private boolean multiApprovalWorkflowSupport=true;
	private boolean realTimeStallCheck=true;
	private boolean fullCoverageCheck=true;
	/**
	 * Keeps the Java default of false until an update sets it.
	 */
	private boolean isApprovalItemRealtimeUpdateEnable;
	/**
	 * Counts the non-empty updates received and is used only in the warning log line.
	 */
	private long updateCount;

	@Override
	public boolean getRequiresApproval()
	{
		 return requiresApproval;
	}

	public boolean getDualApproval()
	{
		 return dualApproval;
	}

	public boolean getPerAccountApprovalSupport()
	{
		return perAccountApprovalSupport;
	}

	public boolean getMultiApprovalWorkflowSupport()
	{
		return multiApprovalWorkflowSupport;
	}
	
	public void setRequiresApproval(boolean requiresApproval)
	{
		this.requiresApproval = requiresApproval;
	}

	public void setDualApproval(boolean dualApproval)
	{
		this.dualApproval = dualApproval;
	}

	public void setPerAccountApprovalSupport(boolean perAccountApprovalSupport)
	{
		this.perAccountApprovalSupport = perAccountApprovalSupport;
	}

	public void setMultiApprovalWorkflowSupport(boolean multiApprovalWorkflowSupport)
	{
		this.multiApprovalWorkflowSupport = multiApprovalWorkflowSupport;
	}

	public void updateConfiguration(Map<String, ?> properties) {

		// An empty map is logged here and still processed below. That changes nothing, because
		// every lookup returns null. Only a null map returns early.
		if(properties!=null && !properties.isEmpty()){
			
			try{
				
				updateCount++;
				logger.warn("CONFIGURATION UPDATE#"+updateCount+" :Approval");
				
			}catch(Exception e){
				updateCount=0;
			}
			
			logger.info("ConfigurationUpdate Received: {}",properties);
			
		}else{
			
			logger.warn("##OCB_CONFIG## --- EMPTY ConfigurationUpdate Received for Approval --- ##OCB_CONFIG## ");
			
			if(properties == null){
				return;
			}
		}
		
		// Every value must be a String, because the cast throws ClassCastException for any other
		// type. A missing key leaves the flag unchanged. Boolean.parseBoolean ignores case and
		// treats anything except "true" as false, so "TRUE" turns the flag on and "yes" or "1"
		// turns it off.
		if(((String) properties.get("approvals.requiresApproval")) != null)
		{
			setRequiresApproval(Boolean.parseBoolean(""+properties.get("approvals.requiresApproval")));
		}
		
		if(((String) properties.get("approvals.dualApproval")) != null)
		{
			setDualApproval(Boolean.parseBoolean(""+properties.get("approvals.dualApproval")));
		}
		
		if(((String) properties.get("per.account.approval.support")) != null)
		{
			setPerAccountApprovalSupport(Boolean.parseBoolean(""+properties.get("per.account.approval.support")));
		}
		
		if(((String) properties.get("multi.approval.workflow.support")) != null)
		{
			setMultiApprovalWorkflowSupport(Boolean.parseBoolean(""+properties.get("multi.approval.workflow.support")));
		}
		
		if(((String) properties.get("runtime.stall.check")) != null)
		{
			// The "runtime.stall.check" key sets the realTimeStallCheck field through
			// setRunTimeStallCheck.
			setRunTimeStallCheck(Boolean.parseBoolean(""+properties.get("runtime.stall.check")));
		}
		
		if(((String) properties.get("full.coverage.check")) != null)
		{
			setFullCoverageCheck(Boolean.parseBoolean(""+properties.get("full.coverage.check")));
		}
		
		if(((String) properties.get("approval.items.cache.realtime.updates")) != null)
		{
			// The "approval.items.cache.realtime.updates" key sets the flag that
			// isApprovalItemRealtimeUpdateEnable reports.
			enableApprovalItemRealtimeUpdate(Boolean.parseBoolean(""+properties.get("approval.items.cache.realtime.updates")));
		}
		
		// Logs the resulting value of all seven flags, including those this update did not touch.
		logger.info("Approval Configuration updated successfully! approvals.requiresApproval={}",getRequiresApproval());
		logger.info("Approval Configuration updated successfully! approvals.dualApproval={}",getDualApproval());
		
		logger.info("Approval Configuration updated successfully! per.account.approval.support={}",getPerAccountApprovalSupport());
		logger.info("Approval Configuration updated successfully! multi.approval.workflow.support={}",getMultiApprovalWorkflowSupport());
		

		logger.info("Approval Configuration updated successfully! runtime.stall.check={}",isRunTimeStallCheck());
		logger.info("Approval Configuration updated successfully! full.coverage.check={}",isFullCoverageCheck());
		logger.info("Approval Configuration updated successfully! approval.items.cache.realtime.updates={}",isApprovalItemRealtimeUpdateEnable());
		
	}

	public boolean isRunTimeStallCheck() {
		return realTimeStallCheck;
	}

	public void setRunTimeStallCheck(boolean realTimeStallCheck) {
		this.realTimeStallCheck = realTimeStallCheck;
	}

	public boolean isFullCoverageCheck() {
		return fullCoverageCheck;
	}

	public void setFullCoverageCheck(boolean fullCoverageCheck) {
		this.fullCoverageCheck = fullCoverageCheck;
	}

	public boolean isApprovalItemRealtimeUpdateEnable() {
		return isApprovalItemRealtimeUpdateEnable;
	}

	public void enableApprovalItemRealtimeUpdate(boolean isApprovalItemRealtimeUpdateEnable) {
		this.isApprovalItemRealtimeUpdateEnable = isApprovalItemRealtimeUpdateEnable;
	}
	
	
}
