package com.sap.banking.common.auditlog;

import com.galtezo.beans.SecureUser;
import com.galtezo.beans.affiliatebank.AffiliateBank;
import com.galtezo.beans.affiliatebank.AffiliateBanks;
import com.galtezo.beans.bankemployee.BankEmployee;
import com.galtezo.beans.bankemployee.BankEmployees;
import com.galtezo.beans.business.Business;
import com.galtezo.beans.common.Currency;
import com.galtezo.beans.systemadmin.DRKey;
import com.galtezo.beans.systemadmin.DRSetting;
import com.galtezo.beans.user.BusinessEmployee;
import com.galtezo.beans.user.BusinessEmployees;
import com.galtezo.beans.user.User;
import com.galtezo.beans.user.Users;
import com.galtezo.csil.CSILException;
import com.galtezo.csil.beans.entitlements.EntitlementGroup;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMembers;
import com.galtezo.csil.beans.entitlements.EntitlementGroups;
import com.galtezo.efs.adapters.audit.interfaces.AuditAdapter;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementsSetting;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.galtezo.efs.adapters.profile.interfaces.AffiliateBankAdapter;
import com.galtezo.efs.adapters.profile.interfaces.BankEmployeeAdapter;
import com.galtezo.efs.adapters.profile.interfaces.BusinessAdapter;
import com.galtezo.efs.adapters.profile.interfaces.CustomerAdapter;
import com.galtezo.efs.adapters.profile.util.Profile;
import com.galtezo.services.entitlements.interfaces.EntitlementsAdminService;
import com.galtezo.services.entitlements.interfaces.EntitlementsProfileService;
import com.galtezo.systemadmin.adapter.interfaces.SystemAdminAdapter;
import com.galtezo.systemadmin.util.SystemAdminUtil;
import com.galtezo.util.ILocalizable;
import com.galtezo.util.beans.LocalizableString;
import com.galtezo.util.logging.AuditLog;
import com.galtezo.util.logging.AuditLogRecord;
import com.galtezo.util.logging.DebugLog;
import com.galtezo.util.logging.TrackingIDGenerator;
import com.sap.banking.common.auditlog.interfaces.AuditLogService;
import com.sap.banking.common.cache.exceptions.CacheServiceException;
import com.sap.banking.common.cache.interfaces.ICacheService;
import com.sap.banking.common.constants.CacheConstants;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Writes audit entries, deletes audit entries past their retention period, and preloads audit
 * entries into a cache. Every session-based overload dereferences sUser, so it must not be null.
 */
public class AuditLogServiceImpl implements AuditLogService {

	@Autowired
	@Qualifier(value = "auditAdapterImpl")
	private AuditAdapter auditAdapterImpl;

	@Autowired
	@Qualifier(value = "systemAdminAdapterImpl")
	private SystemAdminAdapter systemAdminAdapter;

	@Autowired
	@Qualifier(value = "businessAdapterImpl")
	private BusinessAdapter businessAdapter;

	@Autowired
	@Qualifier(value = "entitlementsAdminServiceRef")
	private EntitlementsAdminService entitlementsAdminService;

	@Autowired
	@Qualifier(value = "entitlementsProfileServiceRef")
	private EntitlementsProfileService entitlementsProfileService;
	@Autowired
	@Qualifier(value = "affiliateBankAdapterImpl")
	private AffiliateBankAdapter affiliateBankAdapterImpl;

	@Autowired
	@Qualifier(value = "bankEmployeeAdapterImpl")
	private BankEmployeeAdapter bankEmployeeAdapterImpl;

	@Autowired
	@Qualifier(value = "entitlementsSettingImplRef")
	private EntitlementsSetting entitlementsSetting;

	@Autowired
	@Qualifier(value = "customerAdapterRef")
	private CustomerAdapter customerAdapter;

	@Autowired
	private ICacheService cacheService;

	/**
	 * All cache reads and writes in this class use this one cache ID.
	 */
	private static String cacheId = CacheConstants.CUSTOMER_ACTIVITY;

	/**
	 * Audits the log record in the LogTable.
	 * 
	 * @param sUser
	 *            The user in session info.
	 * @param description
	 *            The description
	 * @param trackingID
	 *            The tracking ID.
	 * @param tranID
	 *            The transaction type ID.
	 * @param amount
	 *            The amount.
	 * @param currencyCode
	 *            The currency code
	 * @param srvrTid
	 *            The Server Transaction ID.
	 */
	public void audit(SecureUser sUser, String description, String trackingID, int tranID, BigDecimal amount, String currencyCode, String srvrTid) {
		// The business ID is taken from the session user.
		audit(sUser, description, sUser.getBusinessID(), trackingID, tranID, amount, currencyCode, srvrTid);
	}

	/**
	 * Audits the log record in the LogTable.
	 * 
	 * @param sUser
	 *            The user in session info.
	 * @param msg
	 *            The resource string.
	 * @param trackingID
	 *            The tracking ID.
	 * @param tranID
	 *            The transaction type ID.
	 * @param amount
	 *            The amount.
	 * @param currencyCode
	 *            The currency code
	 * @param srvrTid
	 *            The Server Transaction ID.
	 */
	public void audit(SecureUser sUser, ILocalizable msg, String trackingID, int tranID, BigDecimal amount, String currencyCode, String srvrTid) {
		audit(sUser, msg, sUser.getBusinessID(), trackingID, tranID, amount, currencyCode, srvrTid);
	}

	/**
	 * Audits the log record in the LogTable.
	 * 
	 * @param sUser
	 *            The user in session info.
	 * @param description
	 *            The description that this audit will log.
	 * @param businessID
	 *            The business ID.
	 * @param trackingID
	 *            The tracking ID.
	 * @param tranID
	 *            The transaction type ID.
	 * @param amount
	 *            The amount.
	 * @param currencyCode
	 *            The currency code
	 * @param srvrTid
	 *            The Server Transaction ID.
	 */
	public void audit(SecureUser sUser, String description, int businessID, String trackingID, int tranID, BigDecimal amount, String currencyCode, String srvrTid) {
		// The plain description is wrapped as a LocalizableString so that text and resource
		// messages share one logging path.
		audit(sUser, new LocalizableString("dummy", description, null), businessID, trackingID, tranID, amount, currencyCode,
				srvrTid);
	}

	/**
	 * Audits the log record in the LogTable.
	 * 
	 * @param sUser
	 *            The user in session info.
	 * @param msg
	 *            A resource string that this audit will log.
	 * @param businessID
	 *            The business ID.
	 * @param trackingID
	 *            The tracking ID.
	 * @param tranID
	 *            The transaction type ID.
	 * @param amount
	 *            The amount.
	 * @param currencyCode
	 *            The currency code
	 * @param srvrTid
	 *            The Server Transaction ID.
	 */
	public void audit(SecureUser sUser, ILocalizable msg, int businessID, String trackingID, int tranID, BigDecimal amount, String currencyCode, String srvrTid) {

		String userId = null;
		String agentId = null;
		String agentType = null;
		int primaryUserID = sUser.getPrimaryUserID();

		// With user type 2, the session user is recorded as the agent, with its own type, and the
		// user ID is empty.
		if (sUser.getUserType() == 2) {
			userId = "";
			agentId = String.valueOf(sUser.getProfileID());
			agentType = String.valueOf(sUser.getUserType());
		} else {
			userId = String.valueOf(sUser.getProfileID());
			// For other users, an agent with a positive profile ID is logged by ID and type.
			// Otherwise only the agent's user name is logged and the agent type stays null. With
			// no agent, both agent fields are null.
			if (sUser.getAgent() != null) {
				if (sUser.getAgent().getProfileID() > 0) {
					agentId = String.valueOf(sUser.getAgent().getProfileID());
					agentType = String.valueOf(sUser.getAgent().getUserType());
				} else {
					agentId = sUser.getAgent().getUserName();
				}
			}

		}
		AuditLog.log(userId, primaryUserID, agentId, agentType, msg, trackingID, tranID, businessID, amount, currencyCode,
				srvrTid);
		
	}

	/**
	 * Audit log entry considering Cross directory business
	 * 
	 * @param sUser
	 *            The user in session info
	 * @param msg
	 *            The resource string.
	 * @param modifyUserID
	 *            The modified business user id
	 * @param businessID
	 *            The business ID.
	 * @param trackingID
	 *            The tracking ID
	 * @param tranID
	 *            The transaction type ID
	 * @param amount
	 *            The amount
	 * @param currencyCode
	 *            The currency code
	 * @param srvrTid
	 *            The server transaction ID
	 */
	public void audit(SecureUser sUser, ILocalizable msg, String modifyUserID, int businessID, String trackingID, int tranID,
			BigDecimal amount, String currencyCode, String srvrTid) {

		String userId = null;
		String agentId = null;
		String agentType = null;
		int primaryUserID = sUser.getPrimaryUserID();

		if (sUser.getUserType() == 2) {
			// Only for user type 2 does a non-empty modifyUserID become the logged user. Other
			// user types ignore it and log their own profile ID.
			if (modifyUserID != null && !"".equalsIgnoreCase(modifyUserID)) {
				userId = modifyUserID;
			} else {
				userId = "";
			}
			agentId = String.valueOf(sUser.getProfileID());
			agentType = String.valueOf(sUser.getUserType());
		} else {
			userId = String.valueOf(sUser.getProfileID());
			if (sUser.getAgent() != null) {
				if (sUser.getAgent().getProfileID() > 0) {
					agentId = String.valueOf(sUser.getAgent().getProfileID());
					agentType = String.valueOf(sUser.getAgent().getUserType());
				} else {
					agentId = sUser.getAgent().getUserName();
				}
			}

		}
		AuditLog.log(userId, primaryUserID, agentId, agentType, msg, trackingID, tranID, businessID, amount, currencyCode,
				srvrTid);

	}

	/**
	 * Audits the log record in the LogTable.
	 * 
	 * @param sUser
	 *            The user in session info.
	 * @param description
	 *            The description.
	 * @param trackingID
	 *            The tracking ID.
	 * @param tranID
	 *            The transaction ID.
	 */
	public void audit(SecureUser sUser, String description, String trackingID, int tranID) {
		audit(sUser, description, trackingID, tranID, null, null, null);
	}

	/**
	 * Audits the log record in the LogTable.
	 * 
	 * @param sUser
	 *            The user in session info.
	 * @param msg
	 *            The resource string.
	 * @param trackingID
	 *            The tracking ID.
	 * @param tranID
	 *            The transaction ID.
	 */
	public void audit(SecureUser sUser, ILocalizable msg, String trackingID, int tranID) {
		audit(sUser, msg, trackingID, tranID, null, null, null);
	}

	public void audit(SecureUser sUser, String modifyUserID, ILocalizable msg, String trackingID, int tranID) {
		audit(sUser, msg, modifyUserID, sUser.getBusinessID(), trackingID, tranID, null, null, null);
	}
	
	/**
	 * Audits the log record in the LogTable.
	 * 
	 * @param sUser
	 *            The user in session info.
	 * @param description
	 *            The description that this audit will log.
	 * @param businessID
	 *            The business ID.
	 * @param trackingID
	 *            The tracking ID.
	 * @param tranID
	 *            The transaction ID.
	 */
	public void audit(SecureUser sUser, String description, int businessID, String trackingID, int tranID) {
		audit(sUser, description, businessID, trackingID, tranID, null, null, null);
	}

	/**
	 * Audits the log record in the LogTable.
	 * 
	 * @param sUser
	 *            The user in session info.
	 * @param msg
	 *            The resource string that this audit will log.
	 * @param businessID
	 *            The business ID.
	 * @param trackingID
	 *            The tracking ID.
	 * @param tranID
	 *            The transaction ID.
	 */
	public void audit(SecureUser sUser, ILocalizable msg, int businessID, String trackingID, int tranID) {
		audit(sUser, msg, businessID, trackingID, tranID, null, null, null);
	}

	public void audit(SecureUser sUser, ILocalizable msg, String businessUserID, int businessID, String trackingID, int tranID) {
		audit(sUser, msg, businessUserID, businessID, trackingID, tranID, null, null, null);
	}
	
	/**
	 * Audits the log record in the LogTable.
	 * 
	 * @param sUser
	 *            The user in session info.
	 * @param description
	 *            The description that this audit will log.
	 * @param businessID
	 *            The business ID.
	 * @param trackingID
	 *            The tracking ID.
	 * @param tranID
	 *            The transaction ID.
	 */
	public void audit(SecureUser sUser, String description, String businessID, String trackingID, int tranID) {
		audit(sUser, new LocalizableString("dummy", description, null), businessID, trackingID, tranID);
	}

	/**
	 * Audits the log record in the LogTable.
	 * 
	 * @param sUser
	 *            The user in session info.
	 * @param msg
	 *            The resource string that this audit will log.
	 * @param businessID
	 *            The business ID.
	 * @param trackingID
	 *            The tracking ID.
	 * @param tranID
	 *            The transaction ID.
	 */
	public void audit(SecureUser sUser, ILocalizable msg, String businessID, String trackingID, int tranID) {
		// A null business ID falls back to the session user's business ID. A non-numeric one makes
		// parseInt throw NumberFormatException.
		if (businessID == null) {
			audit(sUser, msg, trackingID, tranID, null, null, null);
		} else {
			audit(sUser, msg, Integer.parseInt(businessID), trackingID, tranID, null, null, null);
		}
	}

	/**
	 * Audits the log record in the LogTable.
	 * 
	 * @param sUser
	 *            The user in session info.
	 * @param description
	 *            The description that this audit will log.
	 * @param trackingID
	 *            The tracking ID.
	 * @param tranID
	 *            The transaction ID.
	 * @param srvrTid
	 *            The Server Transaction ID.
	 */
	public void audit(SecureUser sUser, String description, String trackingID, int tranID, String srvrTid) {
		audit(sUser, description, trackingID, tranID, null, null, srvrTid);
	}

	/**
	 * Audits the log record in the LogTable.
	 * 
	 * @param sUser
	 *            The user in session info.
	 * @param msg
	 *            The resource string that this audit will log.
	 * @param trackingID
	 *            The tracking ID.
	 * @param tranID
	 *            The transaction ID.
	 * @param srvrTid
	 *            The Server Transaction ID.
	 */
	public void audit(SecureUser sUser, ILocalizable msg, String trackingID, int tranID, String srvrTid) {
		audit(sUser, msg, trackingID, tranID, null, null, srvrTid);
	}

	/**
	 * Audits the log record in the LogTable.
	 * 
	 * @param sUser
	 *            The user in session info.
	 * @param description
	 *            The description that this audit will log.
	 * @param trackingID
	 *            The tracking ID.
	 * @param tranID
	 *            The transaction ID.
	 * @param amount
	 *            The amount.
	 * @param currencyCode
	 *            The currency code
	 */
	public void audit(SecureUser sUser, String description, String trackingID, int tranID, BigDecimal amount, String currencyCode) {
		audit(sUser, description, trackingID, tranID, amount, currencyCode, null);
	}

	/**
	 * Audits the log record in the LogTable.
	 * 
	 * @param sUser
	 *            The user in session info.
	 * @param msg
	 *            The resource string that this audit will log.
	 * @param trackingID
	 *            The tracking ID.
	 * @param tranID
	 *            The transaction ID.
	 * @param amount
	 *            The amount.
	 * @param currencyCode
	 *            The currency code
	 */
	public void audit(SecureUser sUser, ILocalizable msg, String trackingID, int tranID, BigDecimal amount, String currencyCode) {
		audit(sUser, msg, trackingID, tranID, amount, currencyCode, null);
	}

	/**
	 * Audits the log record in the LogTable.
	 * 
	 * @param sUser
	 *            The user in session info
	 * @param description
	 *            The description.
	 * @param trackingID
	 *            The tracking ID.
	 * @param tranID
	 *            The transaction ID.
	 * @param currency
	 *            The currency.
	 */
	public void audit(SecureUser sUser, String description, String trackingID, int tranID, Currency currency) {
		audit(sUser, description, trackingID, tranID, currency, null);
	}

	/**
	 * Audits the log record in the LogTable.
	 * 
	 * @param sUser
	 *            The user in session info.
	 * @param msg
	 *            The resource string that this audit will log.
	 * @param trackingID
	 *            The tracking ID.
	 * @param tranID
	 *            The transaction ID.
	 * @param currency
	 *            The currency.
	 */
	public void audit(SecureUser sUser, ILocalizable msg, String trackingID, int tranID, Currency currency) {
		audit(sUser, msg, trackingID, tranID, currency, null);
	}

	/**
	 * Audits the log record in the LogTable.
	 * 
	 * @param sUser
	 *            The user in session info.
	 * @param description
	 *            The description that this audit will log.
	 * @param trackingID
	 *            The tracking ID.
	 * @param tranID
	 *            The transaction ID.
	 * @param currency
	 *            The currency.
	 * @param srvrTid
	 *            The Server Transaction ID.
	 */
	public void audit(SecureUser sUser, String description, String trackingID, int tranID, Currency currency, String srvrTid) {
		audit(sUser, new LocalizableString("dummy", description, null), trackingID, tranID, currency, srvrTid);
	}

	/**
	 * Audits the log record in the LogTable.
	 * 
	 * @param sUser
	 *            The user in session info.
	 * @param msg
	 *            The resource string that this audit will log.
	 * @param trackingID
	 *            The tracking ID.
	 * @param tranID
	 *            The transaction ID.
	 * @param currency
	 *            The currency.
	 * @param srvrTid
	 *            The Server Transaction ID.
	 */
	public void audit(SecureUser sUser, ILocalizable msg, String trackingID, int tranID, Currency currency, String srvrTid) {
		BigDecimal amount = null;
		String currencyCode = null;

		// A null currency logs no amount and no currency code.
		if (currency != null) {
			amount = currency.getAmountValue();
			currencyCode = currency.getCurrencyCode();
		}

		audit(sUser, msg, trackingID, tranID, amount, currencyCode, srvrTid);
	}

	/**
	 * Audits the log record in the LogTable.
	 * 
	 * @param member
	 *            The entitlement group member. It provides the user information.
	 * @param description
	 *            The description of the audit.
	 * @param trackingID
	 *            The tracking ID.
	 * @param tranType
	 *            The transaction type ID.
	 */
	public void audit(EntitlementGroupMember member, String description, String trackingID, int tranType) {
		// User, agent and business all come from the member, not from a session user.
		AuditLog.log(member.getId(), member.getAgentID(), member.getAgentType(), description, trackingID, tranType,
				member.getBusinessID());
	}

	/**
	 * Audits the log record in the LogTable.
	 * 
	 * @param member
	 *            The entitlement group member. It provides the user information.
	 * @param msg
	 *            The resource string of the audit.
	 * @param trackingID
	 *            The tracking ID.
	 * @param tranType
	 *            The transaction type ID.
	 */
	public void audit(EntitlementGroupMember member, ILocalizable msg, String trackingID, int tranType) {
		AuditLog.log(member.getId(), member.getAgentID(), member.getAgentType(), msg, trackingID, tranType, member.getBusinessID());
	}

	/**
	 * Fills in the user, agent and business of the record from the session user and logs it.
	 * 
	 * @param sUser
	 *            The user in session info.
	 * @param record
	 *            The audit log record that will be logged.
	 */
	public void audit(SecureUser sUser, AuditLogRecord record) {
		String userId = null;
		String agentId = null;
		String agentType = null;

		if (sUser.getUserType() == 2) {
			userId = "";
			agentId = String.valueOf(sUser.getProfileID());
			agentType = String.valueOf(sUser.getUserType());
		} else {
			userId = String.valueOf(sUser.getProfileID());
			if (sUser.getAgent() != null) {
				if (sUser.getAgent().getProfileID() > 0) {
					agentId = String.valueOf(sUser.getAgent().getProfileID());
					agentType = String.valueOf(sUser.getAgent().getUserType());
				} else {
					agentId = sUser.getAgent().getUserName();
				}
			}
		}

		// These four setters overwrite any user, agent or business values the caller already put
		// on the record.
		record.setUserID(userId);
		record.setAgentID(agentId);
		record.setAgentType(agentType);
		record.setBusinessID(sUser.getBusinessID());
		AuditLog.log(record);
	}

	/**
	 * Logs the given audit log record.
	 * 
	 * @param record
	 *            The audit log record that will be logged.
	 */
	public void audit(AuditLogRecord record) {
		// The record is logged exactly as given, with no session data filled in.
		AuditLog.log(record);
	}

	/**
	 * Audit a tran with tran type AUDIT_ENTITLEMENT_FAULT.
	 * 
	 * @param sUser
	 *            The user in session info.
	 * @param msg
	 *            The resource string that this audit will log.
	 * @param trackingID
	 *            The tracking ID.
	 */
	public void logEntitlementFault(SecureUser sUser, ILocalizable msg, String trackingID) {
		audit(sUser, msg, trackingID, 2401);
	}

	/**
	 * Get a tracking ID.
	 * 
	 * @return A tracking ID.
	 */
	public String getTrackingID() {
		// Each call returns the generator's next ID.
		return TrackingIDGenerator.GetNextID();
	}

	public void cleanupBankAuditLog(SecureUser sUser, int ageInDays, HashMap extra) throws CSILException {

		try {
			if (ageInDays >= 0) {
				// A non-negative age applies one retention period to every bank employee audit
				// entry and passes no ID list. A negative age switches to the per-bank settings
				// read below.
				auditAdapterImpl.cleanupBankAuditLog(ageInDays, null);
			} else {
				HashMap systemLevelDRSettings = null;
				HashMap bankLevelDRSettings = null;
				// Variables needed for the per-bank retention day settings.
				DRKey tempKey = null;
				DRSetting tempSetting = null;
				String dataClass = " ";

				systemLevelDRSettings = systemAdminAdapter.getDataRetentionSettings(0, 0, null);
				AffiliateBanks banks = affiliateBankAdapterImpl.getAffiliateBankNames(sUser);
				ArrayList levelSettings = null;
				HashMap overriddenDRSettings = null;
				for(final Iterator bankItr = banks.iterator(); bankItr.hasNext();) {
					final AffiliateBank bank = (AffiliateBank)bankItr.next();

					bankLevelDRSettings = systemAdminAdapter.getDataRetentionSettings(1, bank.getAffiliateBankID(), null);
					levelSettings = new ArrayList(5);
					levelSettings.add(0, bankLevelDRSettings);
					// Both adds go to index 0, so the second goes in front of the first and the
					// list reads [system, bank].
					levelSettings.add(0, systemLevelDRSettings);
					overriddenDRSettings = SystemAdminUtil.getOverriddenDataRetentionSettings(levelSettings, null);
					// Get the per-bank settings (for now we just have Bank Employee Audit Logs)
					tempKey = new DRKey();
					tempKey.setDataType("BankEmployeeAuditLog");
					tempKey.setDataClass(dataClass);
					// The lookup key is the data type "BankEmployeeAuditLog" with a single-space
					// data class.
					tempSetting = (DRSetting) overriddenDRSettings.get(tempKey);
					final BankEmployee employee = new BankEmployee(sUser.getLocale());
					// Employees whose affiliate bank ID is either this bank's ID or "0" are
					// matched.
					ArrayList affiliateBankIds = new ArrayList();
					affiliateBankIds.add(String.valueOf(bank.getAffiliateBankID()));
					affiliateBankIds.add("0");
					employee.setAffiliateBankIds(affiliateBankIds);
					// The employee list is fetched even when no setting was resolved, and an empty
					// ID list is still passed on when the bank has no employees.
					final BankEmployees employees = bankEmployeeAdapterImpl.getBankEmployeeList(sUser, employee);
					List employeeIds = new ArrayList();
					if(employees != null && employees.size()>0){
						for(int i=0; i<employees.size(); i++) {
							BankEmployee tempEmp = (BankEmployee)employees.get(i);
							employeeIds.add(tempEmp.getId());

						}
					}
					// When no retention setting is resolved for this bank, nothing is cleaned for
					// it.
					if (tempSetting != null) {
						auditAdapterImpl.cleanupBankAuditLog(tempSetting.getRetentionDays(), employeeIds);
					}
				}
			}
		} catch (Exception e) {
			// Any failure ends the whole run with CSILException(-1009, -3). Cleanups already
			// issued for earlier banks are neither undone nor revisited.
			DebugLog.log(Level.INFO, this.getClass().getName() + "Error while Bank employee data cleanup");
			throw new CSILException(-1009, -3);
		}
	}

	public void cleanupCustomerAuditLog(SecureUser sUser, int ageInDays, HashMap extra) throws CSILException {
		try {
			if (ageInDays >= 0) {
				// A non-negative age applies one retention period to every customer audit entry,
				// with no ID list and business ID -1. A negative age switches to per-business and
				// per-user settings.
				auditAdapterImpl.cleanupCustomerAuditLog(ageInDays, null, -1);
			} else {
				HashMap systemLevelDRSettings = null;
				HashMap bankLevelDRSettings = null;
				HashMap marketLevelDRSettings = null;
				HashMap packageLevelDRSettings = null;
				HashMap businessLevelDRSettings = null;
				EntitlementGroups marketSegments = null;
				// Variables needed for the per-bank retention day settings.
				DRKey tempKey = null;
				DRSetting tempSetting = null;
				String dataClass = " ";

				systemLevelDRSettings = systemAdminAdapter.getDataRetentionSettings(0, 0, null);
				marketSegments = entitlementsAdminService.getEntitlementGroupsByType(sUser, "MarketSegment", extra);
				// for each market segment, fetch the list of services packages belonging to it
				for(final Iterator msItr = marketSegments.iterator(); msItr.hasNext();) {
					EntitlementGroup currMktSeg = (EntitlementGroup)msItr.next();
					EntitlementGroups servicesPackages = entitlementsAdminService.getChildrenByGroupType(sUser,
						currMktSeg.getGroupId(), "ServicesPackage", extra);

					marketLevelDRSettings = systemAdminAdapter.getDataRetentionSettings(2, currMktSeg.getGroupId(), null);
					// For each service package belonging to the market segment, fetch the list
					// of business admin groups belonging to it, get the list of users belonging
					// to the business admin groups and get the per-business data retention settings
					// if the per business data retention settings null use the service package level settings
					for(final Iterator spItr = servicesPackages.iterator(); spItr.hasNext();) {
						EntitlementGroup currSvcPkg = (EntitlementGroup)spItr.next();
						EntitlementGroups busAdminGroups = entitlementsAdminService.getChildrenByGroupType(sUser,
							currSvcPkg.getGroupId(), "BusinessAdmin", extra);
						// Consumer users are gathered once per services package and are cleaned
						// after all of that package's businesses.
						Users usersInServicePkg = getUsersByServicesPackage(sUser, currSvcPkg.getGroupId(), extra);

						packageLevelDRSettings = systemAdminAdapter.getDataRetentionSettings(3, currSvcPkg.getGroupId(), null);

						for(final Iterator baItr = busAdminGroups.iterator(); baItr.hasNext();) {
							EntitlementGroup currBusAdminGroup = (EntitlementGroup)baItr.next();
							EntitlementGroupMembers businesses = entitlementsAdminService.getMembersForCleanup(sUser,
								currBusAdminGroup.getGroupId(), "BUSINESS", extra);
							// for each business in in the business admin group fetch per-business
							// retention day settings.
							for(final Iterator busItr = businesses.iterator(); busItr.hasNext();) {
								EntitlementGroupMember currBusEntGrpMember = (EntitlementGroupMember)busItr.next();
								int currBusId = -1;
								Business currBus = null;
								ArrayList levelSettings = null;
								HashMap overriddenDRSettings = null;

								try {
									// A member ID that is not an integer becomes -1. The business
									// lookup then decides, and a null business skips this member.
									currBusId = Integer.parseInt(currBusEntGrpMember.getId());
								} catch (Exception e) {
									currBusId = -1;
								}
								currBus = businessAdapter.getBusiness(currBusId);
								if (currBus != null) {
									businessLevelDRSettings = systemAdminAdapter.getDataRetentionSettings(4, currBus.getIdValue(), null);
									List directoryIds = new ArrayList();
									final BusinessEmployee employee = new BusinessEmployee();

									employee.setBusinessId(currBusId);
									employee.put("BANK_ID", currBus.getBankId());
									employee.setAccountStatus(String.valueOf(-1));
									// The row limit comes from extra, so when max rows are in
									// force, only that many employee IDs reach the cleanup.
									final BusinessEmployees businessEmployees = customerAdapter.getBusinessEmployees(sUser, employee, Profile.useMaxRows(extra), Profile.getMaxRowCount(extra),extra);
									if (businessEmployees != null && !businessEmployees.isEmpty()) {
										for (int i=0; i<businessEmployees.size(); i++) {
											BusinessEmployee businessEmployee = (BusinessEmployee)businessEmployees.get(i);
										    directoryIds.add(businessEmployee.getId());
										}
									}
									bankLevelDRSettings = systemAdminAdapter.getDataRetentionSettings(1, currBus.getAffiliateBankID(), null);
									levelSettings = new ArrayList(5);
									levelSettings.add(0, businessLevelDRSettings);
									levelSettings.add(0, packageLevelDRSettings);
									levelSettings.add(0, marketLevelDRSettings);
									levelSettings.add(0, bankLevelDRSettings);
									// Each add(0, ...) inserts at the front of the list, so after
									// these five calls the helper receives system, bank, market,
									// package, business, which is the reverse of the order written
									// here. Reordering these lines reorders the levels.
									levelSettings.add(0, systemLevelDRSettings);
									overriddenDRSettings = SystemAdminUtil.getOverriddenDataRetentionSettings(levelSettings, null);
									// Get the per-bankID settings (for now we just have Customer AuditLogs)
									tempKey = new DRKey();
									// The lookup key is the data type "CustomerAuditLog" with a
									// single-space data class. The user path below builds the same
									// key.
									tempKey.setDataType("CustomerAuditLog");
									tempKey.setDataClass(dataClass);
									tempSetting = (DRSetting)overriddenDRSettings.get(tempKey);
									if (tempSetting != null) {
										// This cleanup is scoped to the business's employee IDs
										// and to the business's own ID.
										auditAdapterImpl.cleanupCustomerAuditLog(tempSetting.getRetentionDays(), directoryIds, currBus.getIdValue());
									}
								}
							}
						}

						for(final Iterator usersItr = usersInServicePkg.iterator(); usersItr.hasNext();) {
							User userInServPkg = (User)usersItr.next();
							int currConId = -1;
							int affiliate_bank_id = -1;
							ArrayList levelSettings = null;
							HashMap overriddenDRSettings = null;

							try {
								currConId = Integer.parseInt(userInServPkg.getId());
								affiliate_bank_id = userInServPkg.getAffiliateBankID();
							} catch (Exception e) {
								currConId = -1;
								affiliate_bank_id = -1;
							}
							// Users whose ID does not parse, or whose ID or affiliate bank ID is
							// negative, are skipped.
							if (currConId >= 0 && affiliate_bank_id >= 0) {
								bankLevelDRSettings = systemAdminAdapter.getDataRetentionSettings(1, affiliate_bank_id, extra);
								levelSettings = new ArrayList(5);
								// This uses the same front insertion as the business path but has
								// no business level, giving system, bank, market, package. Here
								// extra is passed to the bank lookup and the helper; the business
								// path passes null.
								levelSettings.add(0, packageLevelDRSettings);
								levelSettings.add(0, marketLevelDRSettings);
								levelSettings.add(0, bankLevelDRSettings);
								levelSettings.add(0, systemLevelDRSettings);
								overriddenDRSettings = SystemAdminUtil.getOverriddenDataRetentionSettings(levelSettings, extra);
								// Get the per-bankID settings (for now we just have Customer AuditLogs)
								tempKey = new DRKey();
								tempKey.setDataType("CustomerAuditLog");
								tempKey.setDataClass(dataClass);
								tempSetting = (DRSetting)overriddenDRSettings.get(tempKey);
								List directoryIds = new ArrayList();
								directoryIds.add(Integer.valueOf(currConId));
								if (tempSetting != null) {
									// Each user is cleaned separately, with a one-element ID list
									// and business ID -1.
									auditAdapterImpl.cleanupCustomerAuditLog(tempSetting.getRetentionDays(), directoryIds, -1);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure ends the whole run with CSILException(-1009, -3). Businesses and users
			// already cleaned stay cleaned, and later ones are not reached.
			DebugLog.log(Level.INFO, this.getClass().getName() + "Error while Customer AuditLog data cleanup");
			throw new CSILException(-1009, -3);
		}
	}

	private Users getUsersByServicesPackage(SecureUser sUser, int servicesPackageId, HashMap extra) {
		Users retUsers = new Users(Locale.getDefault());
		// A services package ID of 0 returns every user of the session user's bank, each set to
		// the session locale. A profile failure is logged and an empty list is returned.
		if (servicesPackageId == 0) {
			User user = new User();
			user.setBankId(sUser.getBankID());
			try {
				retUsers = customerAdapter.getUserList(user, Profile.useMaxRows(extra), Profile.getMaxRowCount(extra));
				for(int i=0; i<retUsers.size(); i++) {

					((User)(retUsers.get(i))).setLocale(sUser.getLocale());
				}

			} catch (ProfileException pe) {
				DebugLog.log(Level.INFO, this.getClass().getName() + "WARNING: Exception thrown from getUsersByServicesPackage" + pe.getMessage());
			}
		} else {
			EntitlementGroups entGroups = new EntitlementGroups();
			try {
				entGroups = entitlementsAdminService.getChildrenByGroupType(sUser, servicesPackageId, "ConsumerAdmin", extra);
				if(entGroups == null) {
					entGroups = new EntitlementGroups();
				}
				// Profile groups are added only when profile-based entitlement is enabled, so the
				// loop below may see both group types.
				if(entitlementsSetting.isEnableProfileBasedEntitlement()) {

					EntitlementGroups consumerProfiles =  entitlementsAdminService.getChildrenByGroupType(sUser, servicesPackageId, "ConsumerProfile", extra);
					entGroups.addAll(consumerProfiles);
				}
			}catch (EntitlementException ce) {
				DebugLog.log(Level.INFO, this.getClass().getName() + "WARNING: Exception thrown from getUsersByServicesPackage" + ce.getMessage());
			}

			for(final Iterator entGroupsIterator = entGroups.iterator(); entGroupsIterator.hasNext();) {
				EntitlementGroup adminGroup = (EntitlementGroup)entGroupsIterator.next();
				// Each group is read in its own try block, so a failure in one group is logged and
				// the remaining groups are still read.
				try {
					if("ConsumerAdmin".equalsIgnoreCase(adminGroup.getEntGroupType())) {

						EntitlementGroups consumerGroups = entitlementsAdminService.getChildrenByGroupType(sUser, adminGroup.getGroupId(), "USER", extra);
						for(final Iterator cgItr = consumerGroups.iterator(); cgItr.hasNext();) {
							EntitlementGroup currConsumerGroup = (EntitlementGroup)cgItr.next();
							EntitlementGroupMembers members = entitlementsAdminService.getMembersForCleanup(sUser, currConsumerGroup.getGroupId(), "USER", extra);
							populateServicePkgUsers(sUser,retUsers,members,extra);

						}
					} else if("ConsumerProfile".equalsIgnoreCase(adminGroup.getEntGroupType())) {

						EntitlementGroupMembers members = entitlementsProfileService.getMembersForEntitlementProfile(Integer.toString(adminGroup.getGroupId()));

						populateServicePkgUsers(sUser,retUsers,members,extra);

					}
				} catch (EntitlementException ce) {
					DebugLog.log(Level.INFO, this.getClass().getName() + "WARNING: Exception thrown from getUsersByServicesPackage" + ce.getMessage());

				} catch (Exception ex) {
					DebugLog.log(Level.INFO, this.getClass().getName() + "WARNING: Exception thrown from getUsersByServicesPackage" + ex.getMessage());
				}
			}
		}
		return retUsers;
	}

	/**
	 * Looks up the members' users and appends them, followed by each user's secondary users, to
	 * retUsers. A null or empty member list adds nothing.
	 */
	private void populateServicePkgUsers(SecureUser sUser, Users retUsers, EntitlementGroupMembers members,
				HashMap extra ) throws com.galtezo.efs.adapters.profile.exception.ProfileException {

		if (members != null && !members.isEmpty()) {
			ArrayList<String> userIds=new ArrayList<String>();
			for (Object memberObj:members) {
				EntitlementGroupMember member=(EntitlementGroupMember)memberObj;
				userIds.add(member.getId());
			}

			Users users = customerAdapter.getUsersByIds(sUser, userIds);

			if (users!=null && !users.isEmpty()) {
				// Primary users are added first, then each one's secondary users. A user reached
				// through several groups appears several times in retUsers.
				retUsers.addAll(users);

				for (Iterator iterator = users.iterator(); iterator.hasNext();) {

					User userObj= (User)iterator.next();
						retUsers.addAll(customerAdapter.getSecondaryUsers(sUser, userObj, extra));

				}
			}
		}
	}


	/**
	 * Writes a start marker, every audit entry from the last noOfMonths, and then an end marker to
	 * the cache. The return value counts the entries only.
	 */
	public int loadAuditLogToCache(SecureUser sUser, int noOfMonths, HashMap extra) throws CSILException{
		int noOfRecords=0;
		List<AuditLogRecord> auditLogRecords = auditAdapterImpl.getAuditEntries(sUser, noOfMonths);
		AuditLogRecord auditStartLog = new AuditLogRecord();
		// The start marker's cache key is "00000|0".
		auditStartLog.setTranID("00000");
		auditStartLog.setTranType(0);
		auditStartLog.setUserID("0");
		auditStartLog.setChannel("web");
		writeRecord(auditStartLog);

		for(AuditLogRecord auditLogRecord : auditLogRecords) {
			writeRecord(auditLogRecord);
		}

		AuditLogRecord auditEndLog = new AuditLogRecord();
		// The end marker's cache key is "99999|99999". Both markers are written even when no
		// entries come back.
		auditEndLog.setTranID("99999");
		auditEndLog.setTranType(99999);
		auditEndLog.setUserID("0");
		auditEndLog.setChannel("web");
		writeRecord(auditEndLog);
		// The two markers are not counted, so an empty result returns 0.
		if (auditLogRecords != null &&!auditLogRecords.isEmpty()) {
			noOfRecords=auditLogRecords.size();
			System.out.println("Total Number of records added to "+cacheId+"="+noOfRecords);
		}
		return noOfRecords;
	}

	private void writeRecord(final AuditLogRecord auditLogRecord) {
		String key=null;
		try {
			// When the cache is disabled, nothing is stored. Null records and records without a
			// tran ID are skipped.
			if (cacheService.isEnabled(cacheId)) {
				if (auditLogRecord != null && auditLogRecord.getTranID() != null) {
					// For example, tranID "12345" with tranType 3 gives the key "12345|3". Records
					// that share both values share a key.
					key = auditLogRecord.getTranID() + "|" + auditLogRecord.getTranType();
					cacheService.put(cacheId, key, auditLogRecord);
					System.out.println("Key:" + key + " added to " + cacheId);
				}
			}
		}catch (CacheServiceException ce) {
			DebugLog.log(Level.INFO, this.getClass().getName() + "ERROR: Unable to add the audit log record in the cache." + ce.getMessage());
		}catch (Exception e) {
			DebugLog.log(Level.INFO, this.getClass().getName() + "ERROR: Unable to add the audit log record in the cache." + e.getMessage());
		}
	}
}
