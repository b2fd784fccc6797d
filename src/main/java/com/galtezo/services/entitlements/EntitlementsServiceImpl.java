package com.galtezo.services.entitlements;

import com.galtezo.accountgroups.adapter.interfaces.AccountGroupAdapter;
import com.galtezo.beans.requiresapproval.RequiresApprovalBean;
import com.galtezo.csil.beans.entitlements.Entitlement;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.Limits;
import com.galtezo.csil.beans.entitlements.MultiEntitlement;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementCachedAdapter;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementsSetting;
import com.galtezo.services.entitlements.interfaces.EntitlementsAdminService;
import com.galtezo.services.entitlements.interfaces.EntitlementsChannelService;
import com.galtezo.services.entitlements.interfaces.EntitlementsProfileService;
import com.galtezo.services.entitlements.interfaces.EntitlementsReportService;
import com.galtezo.services.entitlements.interfaces.EntitlementsService;
import com.galtezo.util.beans.accountgroups.BusinessAccountGroupException;
import com.galtezo.util.entitlements.interfaces.ParentEntitlementsCache;
import com.galtezo.util.logging.DebugLog;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Most methods forward to the cached entitlement adapter. The logic kept in this class covers
 * account checks against account groups, expansion of an entitlement into its parent chain, and
 * consumer and submitter limit checks whose results are combined.
 */
public class EntitlementsServiceImpl implements EntitlementsService
{
	/**
	 * Every collaborator is injected by qualifier name, so each bean name must match the name
	 * configured for the container.
	 */
	@Autowired
	@Qualifier("entitlementCachedAdapterImpl")
    private EntitlementCachedAdapter _eadapter;
    
	/**
	 * This field has package access, unlike the private fields around it. It is used by the
	 * parent-chain checks.
	 */
	@Autowired
	@Qualifier("parentEntitlementsCacheRef")
	ParentEntitlementsCache cache;

	/**
	 * This adapter is consulted only when an account-group map is not supplied.
	 */
	@Autowired
	@Qualifier("accountGroupAdapterRef")
	private AccountGroupAdapter accountGroupAdapter;
	
    @Autowired
    @Qualifier("entitlementsReportServiceRef")
    private EntitlementsReportService entitlementsReportService;
	 
    @Autowired
    @Qualifier("entitlementsChannelServiceRef")
    private EntitlementsChannelService entitlementsChannelService;
    
    @Autowired
    @Qualifier("entitlementsProfileServiceRef")
    private EntitlementsProfileService entitlementsProfileService;
    
    /**
     * This service answers the entitlement system type that selects the PROFILE path in the
     * consumer checks.
     */
    @Autowired
    @Qualifier("entitlementsAdminServiceRef")
    private EntitlementsAdminService entitlementsAdminService;
    
	/**
	 * This setting supplies the base currency for overloads that take no currency code.
	 */
	@Autowired
	@Qualifier("entitlementsSettingImplRef")
	private EntitlementsSetting entitlementsSetting;

	/**
	 * Determines whether or not the specified EntitlementGroupMember has the
	 * given Entitlement, as determined by a lookup using the configured
	 * Entitlement Adapter.
	 *
	 * @param member <code>EntitlementGroupMember</code> to be tested
	 * @param ent <code>Entitlement</code> to be tested
	 * @return boolean indicating whether <code>ent</code>
	 * is granted to <code>member</code>
	 *
	 * @exception EntitlementException if an error occurs during the entitlement
	 * check
	 */
	@Override
	public boolean checkEntitlement(EntitlementGroupMember member, Entitlement ent) throws EntitlementException
	{
		final String thisMethod="Entitlements.checkEntitlement";

        return(_eadapter.checkEntitlement(member, ent));
	}
	
	public boolean checkEntitlementForChannel(String channel, Entitlement ent) throws EntitlementException
	{
		final String thisMethod="Entitlements.checkEntitlement";

        return(_eadapter.checkEntitlementForChannel(channel, ent));
	}
	
	public boolean checkEntitlementForChannel(int channlEntGroupId, Entitlement ent) throws EntitlementException
	{
        return(_eadapter.checkEntitlementForChannel(channlEntGroupId, ent));
	}	
	
    public boolean checkEntitlementUnsafe(EntitlementGroupMember member, Entitlement ent) throws EntitlementException
    {
        final String thisMethod="Entitlements.checkEntitlement";

        return(_eadapter.checkEntitlementUnsafe(member, ent));
    }

	/**
	 * Determines whether or not the specified EntitlementGroupMember has the
	 * given Entitlement, as determined by a lookup using the configured
	 * Entitlement Adapter.
	 *
	 * @param member <code>EntitlementGroupMember</code> to be tested
	 * @param multiEnt <code>MultiEntitlement</code> to be tested
	 * @return the <code>Entitlement</code> in multiEnt that is granted to
	 * <code>member</code>, or <code>null</code> if none of them is granted
	 *
	 * @exception EntitlementException if an error occurs during the entitlement
	 * check
	 */
	@Override
	public Entitlement checkEntitlement(EntitlementGroupMember member, MultiEntitlement multiEnt) throws EntitlementException
	{
		final String thisMethod="Entitlements.checkEntitlement";

        // The adapter returns one entitlement from multiEnt that is granted, or null.
        return(_eadapter.checkEntitlement(member, multiEnt));
	}

	/**
	 * Determines whether or not the specified entitlement group has the
	 * given Entitlement, as determined by a lookup using the configured
	 * Entitlement Adapter.
	 *
	 * @param groupId Entitlement Group ID of the group to be tested
	 * @param ent <code>Entitlement</code> to be tested
	 * @return boolean indicating whether <code>ent</code>
	 * is granted to <code>groupId</code>
	 *
	 * @exception EntitlementException if an error occurs during the entitlement
	 * check
	 */
	public boolean checkEntitlement(int groupId, Entitlement ent) throws EntitlementException
	{
		final String thisMethod="Entitlements.checkEntitlement";

        return(_eadapter.checkEntitlement(groupId, ent));
	}

	/**
	 * Determines whether or not the specified entitlement group has the
	 * given Entitlement, as determined by a lookup using the configured
	 * Entitlement Adapter.
	 *
	 * @param groupId Entitlement Group ID of the group to be tested
	 * @param multiEnt <code>MultiEntitlement</code> to be tested
	 * @return the <code>Entitlement</code> in multiEnt that is granted to
	 * <code>groupId</code>, or <code>null</code> if none of them are granted
	 *
	 * @exception EntitlementException if an error occurs during the entitlement
	 * check
	 */
	@Override
	public Entitlement checkEntitlement(int groupId, MultiEntitlement multiEnt) throws EntitlementException
	{
		final String thisMethod="Entitlements.checkEntitlement";

        // The adapter returns one entitlement from multiEnt that is granted to the group, or null.
        return(_eadapter.checkEntitlement(groupId, multiEnt));
	}

	/**
	 * Determines whether or not the specified Member has sufficient limits to
	 * perform a delete operation, as determined by a lookup using the
	 * configured Entitlement Adapter.
	 *
	 * @param user <code>EntitlementGroupMember</code> whose minimum and
	 *    maximum limits are to be checked
	 * @param ent <code>Entitlement</code> associated with the limits, whose
	 *    parent Operation dictates what type of Limits should be applied
	 * @param amount the amount under consideration for deletion
	 * @param transactionDate the date effective date of the transaction
	 *    under consideration
	 *
	 * @exception EntitlementException if an error occurs during the entitlement or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public void checkLimitsDelete(EntitlementGroupMember user, Entitlement ent, float amount, Date transactionDate) throws EntitlementException
	{
		final String thisMethod="Entitlements.checkLimitsDelete";

        // A float holds about seven significant digits, so 123456.78 is stored as 123456.78125. No
        // currency is attached on this path.
        _eadapter.checkLimitsDelete(user, ent, amount, transactionDate);
	}

    /**
	 * Determines whether or not the specified Member has sufficient limits to
	 * perform a delete operation, as determined by a lookup using the
	 * configured Entitlement Adapter.
	 *
	 * @param user <code>EntitlementGroupMember</code> whose minimum and
	 *    maximum limits are to be checked
	 * @param ent <code>Entitlement</code> associated with the limits, whose
	 *    parent Operation dictates what type of Limits should be applied
	 * @param amount the amount under consideration for deletion; this number must be scaled using the base currency
	 *   scale
	 * @param transactionDate the date effective date of the transaction
	 *    under consideration
	 *
	 * @exception EntitlementException if an error occurs during the entitlement or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
    public void checkLimitsDelete( EntitlementGroupMember user,
                                   Entitlement ent,
								   BigDecimal amount,
								   Date transactionDate) throws EntitlementException
    {

		// the passed in amount must consider the number of decimal places used by the limit base currency
		checkLimitsDelete(user, ent, amount, entitlementsSetting.getLimitBaseCurrency(), transactionDate);
    }

	/**
	 * Determines whether or not the specified Member has sufficient limits to
	 * perform a delete operation, as determined by a lookup using the
	 * configured Entitlement Adapter. The
	 * monetary amount to be processed is in the currency specified by
	 * <code>currencyCode</code>.
	 *
	 * @param user <code>EntitlementGroupMember</code> whose minimum and
	 *    maximum limits are to be checked
	 * @param ent <code>Entitlement</code> associated with the limits, whose
	 *    parent Operation dictates what type of Limits should be applied
	 * @param amount the amount under consideration for deletion; this number must be scaled using the base currency
	 *   scale
	 * @param currencyCode the currency code assigned to <code>amount</code>
	 * @param transactionDate the date effective date of the transaction
	 *    under consideration
	 *
	 * @exception EntitlementException if an error occurs during the entitlement or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public void checkLimitsDelete( EntitlementGroupMember user,
								   Entitlement ent,
								   BigDecimal amount,
								   String currencyCode,
								   Date transactionDate) throws EntitlementException
	{
		final String thisMethod = "Entitlements.checkLimitsDelete";

		_eadapter.checkLimitsDelete(user, ent, amount, currencyCode, transactionDate);
	}

	/**
	 * Determines whether or not the specified Member has sufficient limits to
	 * perform a delete operation. MultiEntitlement is a container for a list of Entitlements and a list
	 * of limit amounts. The <code>Limits</code> applied are of all of the Entitlements in the MultiEntitlement.
	 * The monetary amount to be processed is in the currency specified by
	 * <code>currencyCode</code>.
	 *
	 * @param user EntitlementGroupMember whose minimum and maximum limits are being checked
	 * @param multiEnt MultiEntitlement is a container for a list of Entitlements and their limit amounts.
	 * @param amount the amount under consideration for deletion; this number must be scaled using the base currency
	 *   scale
	 * @param currencyCode the currency code assigned to <code>amount</code>
	 * @param transactionDate the date effective date of the transaction
	 *    under consideration
	 *
	 * @exception EntitlementException if an error occurs during the entitlement or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public void checkLimitsDelete( EntitlementGroupMember user,
								   MultiEntitlement multiEnt,
								   BigDecimal amount,
								   String currencyCode,
								   Date transactionDate) throws EntitlementException
	{
		final String thisMethod = "Entitlements.checkLimitsDelete";

		_eadapter.checkLimitsDelete(user, multiEnt, amount, currencyCode, transactionDate);
	}

	/**
	 * Determines whether or not the specified Member has sufficient limits to
	 * perform a delete operation. MultiEntitlement is a container for a list of Entitlements and a list
	 * of limit amounts. The <code>Limits</code> applied are of all of the Entitlements in the MultiEntitlement.
	 * Amount is in the base currency specified by <code>EntitlementsSetting</code>
	 *
	 * @param user EntitlementGroupMember whose minimum and maximum limits are being checked
	 * @param multiEnt MultiEntitlement is a container for a list of Entitlements and their limit amounts.
	 * @param amount the amount under consideration for deletion; this number must be scaled using the base currency
	 *   scale
	 * @param transactionDate the date effective date of the transaction
	 *    under consideration
	 *
	 * @exception EntitlementException if an error occurs during the entitlement or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public void checkLimitsDelete( EntitlementGroupMember user,
								   MultiEntitlement multiEnt,
								   BigDecimal amount,
								   Date transactionDate) throws EntitlementException
	{
		// the passed in amount must consider the number of decimal places used by the limit base currency
		checkLimitsDelete(user, multiEnt, amount, entitlementsSetting.getLimitBaseCurrency(), transactionDate);
	}

    /**
	 * Determines whether or not the specified Member has sufficient limits to
	 * perform an add operation, as determined by a lookup using the
	 * configured Entitlement Adapter. <code>null</code> is returned if there
	 * are no limits associated with the Member for the given operation.
	 *
	 * @param user <code>EntitlementGroupMember</code> whose minimum and
	 *    maximum limits are to be checked
	 * @param ent <code>Entitlement</code> associated with the limits, whose
	 *    parent Operation dictates what type of Limits should be applied
	 * @param amount the amount under consideration for addition
	 * @param transactionDate the date of the transaction used for frequency
	 *    limit checking; use the current date for transactions effective
	 *    today
	 * @return updated <code>Limits</code> of the Member
	 *
	 * @exception EntitlementException if an error occurs during the entitlement or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public Limits checkLimitsAdd(EntitlementGroupMember user, Entitlement ent, float amount, Date transactionDate) throws EntitlementException
	{
		final String thisMethod="Entitlements.checkLimitsAdd";

        // The float amount reaches the adapter unchanged, with the same precision limit, for
        // example 123456.78 stored as 123456.78125.
        return(_eadapter.checkLimitsAdd(user, ent, amount, transactionDate));
	}

    /**
	 * Determines whether or not the specified Member has sufficient limits to
	 * perform an add operation, as determined by a lookup using the
	 * configured Entitlement Adapter. <code>null</code> is returned if there
	 * are no limits associated with the Member for the given operation.
	 *
	 * @param user <code>EntitlementGroupMember</code> whose minimum and
	 *    maximum limits are to be checked
	 * @param ent <code>Entitlement</code> associated with the limits, whose
	 *    parent Operation dictates what type of Limits should be applied
	 * @param amount the amount under consideration for addition; this number must be scaled using the base currency
	 *   scale
	 * @param transactionDate the date of the transaction used for frequency
	 *    limit checking; use the current date for transactions effective
	 *    today
	 * @return updated <code>Limits</code> of the Member
	 *
	 * @exception EntitlementException if an error occurs during the entitlement or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
    public Limits checkLimitsAdd(EntitlementGroupMember user, Entitlement ent, BigDecimal amount, Date transactionDate) throws EntitlementException
    {

    	// The base currency is fetched from entitlementsSetting on every call, not cached here,
    	// and the amount is treated as being in it.
    	return(checkLimitsAdd(user, ent, amount, entitlementsSetting.getLimitBaseCurrency(), transactionDate));
    }

	/**
	 * Determines whether or not the specified Member has sufficient limits to
	 * perform an add operation, as determined by a lookup using the
	 * configured Entitlement Adapter. <code>null</code> is returned if there
	 * are no limits associated with the Member for the given operation. The
	 * monetary amount to be processed is in the currency specified by
	 * <code>currencyCode</code>.
	 *
	 * @param user <code>EntitlementGroupMember</code> whose minimum and
	 *    maximum limits are to be checked
	 * @param ent <code>Entitlement</code> associated with the limits, whose
	 *    parent Operation dictates what type of Limits should be applied
	 * @param amount the amount under consideration for addition; this number must be scaled using the base currency
	 *   scale
	 * @param currencyCode the currency code assigned to <code>amount</code>
	 * @param transactionDate the date of the transaction used for frequency
	 *    limit checking; use the current date for transactions effective
	 *    today
	 * @return updated <code>Limits</code> of the Member
	 *
	 * @exception EntitlementException if an error occurs during the entitlement or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public Limits checkLimitsAdd(EntitlementGroupMember user, Entitlement ent, BigDecimal amount,
								 String currencyCode, Date transactionDate) throws EntitlementException
	{
		final String thisMethod = "Entitlements.checkLimitsAdd";

		return(_eadapter.checkLimitsAdd(user, ent, amount, currencyCode, transactionDate));

	}

	/**
	 * Determines whether or not the specified Member has sufficient limits to
	 * perform an add operation, as determined by a lookup using the
	 * configured Entitlement Adapter. <code>null</code> is returned if there
	 * are no limits associated with the Member for the given operation. The
	 * monetary amount to be processed is in the currency specified by
	 * <code>currencyCode</code>.
	 *
	 * @param user <code>EntitlementGroupMember</code> whose minimum and
	 *    maximum limits are to be checked
	 * @param multiEnt MultiEntitlement is a container for a list of Entitlements and their limit amounts.
	 * @param amount the amount under consideration for addition; this number must be scaled using the base currency
	 *   scale
	 * @param currencyCode the currency code assigned to <code>amount</code>
	 * @param transactionDate the date of the transaction used for frequency
	 *    limit checking; use the current date for transactions effective
	 *    today
	 * @return updated <code>Limits</code> of the Member
	 *
	 * @exception EntitlementException if an error occurs during the entitlement or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public Limits checkLimitsAdd( EntitlementGroupMember user,
								  MultiEntitlement multiEnt,
								  BigDecimal amount,
								  String currencyCode,
								  Date transactionDate) throws EntitlementException
	{
		final String thisMethod = "Entitlements.checkLimitsAdd";

		return(_eadapter.checkLimitsAdd(user, multiEnt, amount, currencyCode, transactionDate));
	}

	/**
	 * Determines whether or not the specified Member has sufficient limits to
	 * perform an add operation, as determined by a lookup using the
	 * configured Entitlement Adapter. <code>null</code> is returned if there
	 * are no limits associated with the Member for the given operation. The
	 * monetary amount is in the base currency specified by <code>EntitlementsSetting</code>
	 *
	 * @param user <code>EntitlementGroupMember</code> whose minimum and
	 *    maximum limits are to be checked
	 * @param multiEnt MultiEntitlement is a container for a list of Entitlements and their limit amounts.
	 * @param amount the amount under consideration for addition; this number must be scaled using the base currency
	 *   scale
	 * @param transactionDate the date of the transaction used for frequency
	 *    limit checking; use the current date for transactions effective
	 *    today
	 * @return updated <code>Limits</code> of the Member
	 *
	 * @exception EntitlementException if an error occurs during the entitlement or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public Limits checkLimitsAdd( EntitlementGroupMember user,
								  MultiEntitlement multiEnt,
								  BigDecimal amount,
								  Date transactionDate) throws EntitlementException
	{

    	// The base currency comes from entitlementsSetting on each call.
    	return(checkLimitsAdd(user, multiEnt, amount, entitlementsSetting.getLimitBaseCurrency(), transactionDate));
	}


	/**
	 * Determines whether or not the specified Member has sufficient limits to
	 * perform an edit operation, as determined by a lookup using the
	 * configured Entitlement Adapter. <code>null</code> is returned if there
	 * are no limits associated with the Member for the given operation.
	 *
	 * @param user <code>EntitlementGroupMember</code> whose minimum and
	 *    maximum limits are to be checked
	 * @param ent <code>Entitlement</code> associated with the limits, whose
	 *    parent Operation dictates what type of Limits should be applied
	 * @param oldAmount the old amount of the transaction
	 * @param newAmount the new amount of the transaction
	 * @param oldDate the old date of the transaction; use {@link Date Date} value
	 * of zero (or less) if irrelevant
	 * @param newDate the new date of the transaction
	 * @return updated <code>Limits</code> of the Member
	 *
	 * @exception EntitlementException if an error occurs during the entitlement or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public Limits checkLimitsEdit(EntitlementGroupMember user, Entitlement ent, float oldAmount, float newAmount, Date oldDate, Date newDate) throws EntitlementException
	{
		final String thisMethod="Entitlements.checkLimitsEdit";

        // Both float amounts reach the adapter unchanged and carry the same rounding as any float.
        return(_eadapter.checkLimitsEdit(user, ent, oldAmount, newAmount, oldDate, newDate));
	}

	/**
	 * Determines whether or not the specified Member has sufficient limits to
	 * perform an edit operation, as determined by a lookup using the
	 * configured Entitlement Adapter. This call is identical to <code>checkLimitsEdit</code>
	 * except that it allows extra precision in specifying the amounts being edited. The
	 * monetary amount is specified in the base currency defined by <code>EntitlementsSetting</code>.
	 *
	 * @param user <code>EntitlementGroupMember</code> whose minimum and
	 *    maximum limits are to be checked
	 * @param ent <code>Entitlement</code> associated with the limits, whose
	 *    parent Operation dictates what type of Limits should be applied
	 * @param oldAmount the old amount of the transaction; this number must be scaled using the base currency
	 *   scale
	 * @param newAmount the new amount of the transaction; this number must be scaled using the base currency
	 *   scale
	 * @param oldDate the old date of the transaction; use <code>null</code>
	 *    if irrelevant
	 * @param newDate the new date of the transaction
	 * @return updated <code>Limits</code> of the Member
	 *
	 * @exception EntitlementException if an error occurs during the entitlement or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
    public Limits checkLimitsEdit(EntitlementGroupMember user,
                                  Entitlement ent,
                                  BigDecimal oldAmount,
                                  BigDecimal newAmount,
                                  Date oldDate,
                                  Date newDate) throws EntitlementException
    {

        // Both the old and new amounts are taken to be in the base currency read from
        // entitlementsSetting on this call.
        return(checkLimitsEdit(user, ent, oldAmount, newAmount, entitlementsSetting.getLimitBaseCurrency(), oldDate, newDate));
    }

	/**
	 * Determines whether or not the specified Member has sufficient limits to
	 * perform an edit operation, as determined by a lookup using the
	 * configured Entitlement Adapter. <code>null</code> is returned if there
	 * are no limits associated with the Member for the given operation. The
	 * monetary amount is in the currency specified by <code>currencyCode</code>.
	 *
	 * @param user <code>EntitlementGroupMember</code> whose minimum and
	 *    maximum limits are to be checked
	 * @param ent <code>Entitlement</code> associated with the limits, whose
	 *    parent Operation dictates what type of Limits should be applied
	 * @param oldAmount the old amount of the transaction; this number must be scaled using the base currency
	 *   scale
	 * @param newAmount the new amount of the transaction; this number must be scaled using the base currency
	 *   scale
	 * @param currencyCode the currency code assigned to <code>newAmount</code> and
	 * <code>oldAmount</code>
	 * @param oldDate the old date of the transaction; use <code>null</code>
	 *    if irrelevant
	 * @param newDate the new date of the transaction
	 * @return updated <code>Limits</code> of the Member
	 *
	 * @exception EntitlementException if an error occurs during the entitlement or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public Limits checkLimitsEdit( EntitlementGroupMember user,
								   Entitlement ent,
								   BigDecimal oldAmount,
								   BigDecimal newAmount,
								   String currencyCode,
								   Date oldDate,
								   Date newDate) throws EntitlementException
	{
		final String thisMethod="Entitlements.checkLimitsEdit";

		return(_eadapter.checkLimitsEdit(user, ent, oldAmount, newAmount, currencyCode, oldDate, newDate));
	}


	/**
	 * Determines whether or not the specified Member has sufficient limits to
	 * perform an edit operation, as determined by a lookup using the
	 * configured Entitlement Adapter. <code>null</code> is returned if there
	 * are no limits associated with the Member for the given operation. The
	 * monetary amount is in the currency specified by <code>currencyCode</code>.
	 *
	 * @param user <code>EntitlementGroupMember</code> whose minimum and
	 *    maximum limits are to be checked
	 * @param multiEnt MultiEntitlement is a container for a list of Entitlements and their limit amounts.
	 * @param oldAmount the old amount of the transaction; this number must be scaled using the base currency
	 *   scale
	 * @param newAmount the new amount of the transaction; this number must be scaled using the base currency
	 *   scale
	 * @param currencyCode the currency code assigned to <code>newAmount</code> and
	 * <code>oldAmount</code>
	 * @param oldDate the old date of the transaction; use <code>null</code>
	 *    if irrelevant
	 * @param newDate the new date of the transaction
	 * @return updated <code>Limits</code> of the Member
	 *
	 * @exception EntitlementException if an error occurs during the entitlement or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public Limits checkLimitsEdit( EntitlementGroupMember user,
								   MultiEntitlement multiEnt,
								   BigDecimal oldAmount,
								   BigDecimal newAmount,
								   String currencyCode,
								   Date oldDate,
								   Date newDate) throws EntitlementException
	{
		final String thisMethod="Entitlements.checkLimitsEdit";

		return(_eadapter.checkLimitsEdit(user, multiEnt, oldAmount, newAmount, currencyCode, oldDate, newDate));
	}


	/**
	 * Determines whether or not the specified Member has sufficient limits to
	 * perform an edit operation, as determined by a lookup using the
	 * configured Entitlement Adapter. <code>null</code> is returned if there
	 * are no limits associated with the Member for the given operation. The
	 * monetary amount is specified by the financial institution's configured base currency.
	 *
	 * @param user <code>EntitlementGroupMember</code> whose minimum and
	 *    maximum limits are to be checked
	 * @param multiEnt MultiEntitlement is a container for a list of Entitlements and their limit amounts.
	 * @param oldAmount the old amount of the transaction; this number must be scaled using the base currency
	 *   scale
	 * @param newAmount the new amount of the transaction; this number must be scaled using the base currency
	 *   scale
	 * @param oldDate the old date of the transaction; use <code>null</code>
	 *    if irrelevant
	 * @param newDate the new date of the transaction
	 * @return updated <code>Limits</code> of the Member
	 *
	 * @exception EntitlementException if an error occurs during the entitlement or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public Limits checkLimitsEdit( EntitlementGroupMember user,
								   MultiEntitlement multiEnt,
								   BigDecimal oldAmount,
								   BigDecimal newAmount,
								   Date oldDate,
								   Date newDate) throws EntitlementException
	{
		// Both amounts are taken to be in the base currency read from entitlementsSetting on this
		// call.
		return(checkLimitsEdit(user, multiEnt, oldAmount, newAmount, entitlementsSetting.getLimitBaseCurrency(), oldDate, newDate));
	}


	/**
	 * Determines whether or not the specified EntitlementGroupMember has the
	 * given Entitlement, as determined by a lookup using the configured
	 * Entitlement Adapter. This method also checks the account object entitlement
	 * on every other Account object in multiEnt to see if the member has the
	 * entitlement on any.
	 *
	 * @param member <code>EntitlementGroupMember</code> to be tested
	 * @param businessId the directory id of group of this user
	 * @param multiEnt <code>MultiEntitlement</code> to be tested that must have
	 * 				   at most one Account object entitlement
	 * @return the <code>Entitlement</code> in multiEnt that is granted to
	 * <code>member</code>, or <code>null</code> if none of them is granted
	 *
	 * @exception EntitlementException if an error occurs during the entitlement
	 * check or if multiEnt has more than one account object entitlement
	 */
	public Entitlement checkAccountEntitlement( EntitlementGroupMember member,
												MultiEntitlement multiEnt,
												int businessId ) throws EntitlementException
	{
		// Member form: useMember is true, so -1 stands in for the group id. addInitAccess is true
		// here, while the AccountAndAccountGroup variants pass false.
		return( checkAccountEntitlement( member, -1, true, multiEnt, businessId, true ) );
	}



	/**
	 * Determines whether or not the specified EntitlementGroupMember has the
	 * given Entitlement, as determined by a lookup using the configured
	 * Entitlement Adapter. This method also checks the account object entitlement
	 * on every other Account object in multiEnt to see if the member has the
	 * entitlement on any.
	 *
	 * @param member <code>EntitlementGroupMember</code> to be tested
	 * @param businessId the directory id of group of this user
	 * @param multiEnt <code>MultiEntitlement</code> to be tested that must have
	 * 				   at most one Account object entitlement
	 * @param acctGrpInfo map of Account Ids to list of Account Group Ids. It contains information
	 * 					  about what groups the accounts belongs to.
	 * @return the <code>Entitlement</code> in multiEnt that is granted to
	 * <code>member</code>, or <code>null</code> if none of them is granted
	 *
	 * @exception EntitlementException if an error occurs during the entitlement
	 * check or if multiEnt has more than one account object entitlement
	 */
	public Entitlement checkAccountEntitlement( EntitlementGroupMember member,
												MultiEntitlement multiEnt,
												int businessId, Map<String, ArrayList<String>> acctGrpInfo ) throws EntitlementException
	{
		// This goes straight to the adapter with the caller's account-group map, using group -1,
		// useMember true and addInitAccess true.
		return _eadapter.checkAccountEntitlement( member, -1, true, multiEnt, businessId, true, acctGrpInfo );
	}


	/**
	 * Determines whether or not the specified entitlement group has the
	 * given Entitlement, as determined by a lookup using the configured
	 * Entitlement Adapter. This method also checks the account object entitlement
	 * on every other Account object in multiEnt to see if the member has the
	 * entitlement on any.
	 *
	 * @param groupId <code>entitlement group id</code> to be tested
	 * @param businessId the directory id of group of this user
	 * @param multiEnt <code>MultiEntitlement</code> to be tested that must have
	 * 				   at most one Account object entitlement
	 * @return the <code>Entitlement</code> in multiEnt that is granted to
	 * <code>member</code>, or <code>null</code> if none of them is granted
	 *
	 * @exception EntitlementException if an error occurs during the entitlement
	 * check or if multiEnt has more than one account object entitlement
	 */
	public Entitlement checkAccountEntitlement( int groupId,
												MultiEntitlement multiEnt,
												int businessId ) throws EntitlementException
	{
		// Group form: the member is null and useMember is false, so only groupId is tested;
		// addInitAccess is true.
		return( checkAccountEntitlement( null, groupId, false, multiEnt, businessId, true ) );
	}


	/**
	 * Determines whether or not the specified entitlement group has the
	 * given Entitlement or if the same entitlement is allowed for the
	 * account-groups key'd off the accounts of the given <CODE>multiEnt</CODE>
	 * MultiEntitlement
	 *
	 * @param groupId Entitlement Group ID of the group to be tested
	 * @param multiEnt <code>MultiEntitlement</code> to be tested
	 * @param businessId Business Id in which to look for account-groups.
     *
	 * @return the <code>Entitlement</code> in multiEnt that is granted to
	 * <code>groupId</code>, or <code>null</code> if none of them is granted for
	 * respective account and its account-group combinations
	 *
	 * @exception EntitlementException if an error occurs during the entitlement
	 * check
	 */
	public Entitlement checkAccountAndAccountGroupEntitlement( int groupId,
															   MultiEntitlement multiEnt,
															   int businessId ) throws EntitlementException {
		// Same arguments as the group form of checkAccountEntitlement except addInitAccess is
		// false.
		return checkAccountEntitlement(null, groupId, false, multiEnt, businessId, false);
	}

	/**
	 * Determines whether or not the specified EntitlementGroupMember has the
	 * given Entitlement or if the same entitlement is allowed for the
	 * account-groups key'd off the accounts of the given <CODE>multiEnt</CODE>
	 * MultiEntitlement
	 *
	 * @param member <code>EntitlementGroupMember</code> to be tested
	 * @param multiEnt <code>MultiEntitlement</code> to be tested
	 * @param businessId Business Id in which to look for account-groups.
     *
     * @return the <code>Entitlement</code> in multiEnt that is granted to
	 * <code>member</code>, or <code>null</code> if none of them is granted for
	 * respective account and its account-group combinations
	 *
	 * @exception EntitlementException if an error occurs during the entitlement
	 * check
	 */
	public Entitlement checkAccountAndAccountGroupEntitlement( EntitlementGroupMember member,
															  MultiEntitlement multiEnt,
															  int businessId ) throws EntitlementException
	{
		// Same arguments as the member form of checkAccountEntitlement except addInitAccess is
		// false.
		return checkAccountEntitlement(member, -1, true, multiEnt, businessId, false);
	}

	/**
	 * The account-group map is passed as null; all other arguments are forwarded unchanged.
	 */
	private Entitlement checkAccountEntitlement( EntitlementGroupMember member,
												 int groupId,
												 boolean useMember,
												 MultiEntitlement multiEnt,
												 int businessId, boolean addInitAccess ) throws EntitlementException
	{
		return _eadapter.checkAccountEntitlement(member, groupId, useMember, multiEnt, businessId, addInitAccess, null);
	}

	/**
	 * Core account check. It works on a copy of multiEnt, optionally adds Access to the
	 * operations, and asks which entitlement is granted. When that grant is on an Account inside a
	 * business, it also requires that at least one single operation is granted on the account and
	 * on every account group holding it. It returns the entitlement from the first check, or null.
	 */
	private Entitlement checkAccountEntitlement( EntitlementGroupMember member,
												 int groupId,
												 boolean useMember,
												 MultiEntitlement multiEnt,
												 int businessId,
                                                 boolean addInitAccess, Map<String, ArrayList<String>> acctGroupIds) throws EntitlementException
	{
		final String thisMethod = "EntitlementsUtil.checkAccountEntitlement";

		String[] types = multiEnt.getObjectTypes();
		String[] ids = multiEnt.getObjectIds();
		String[] ops = multiEnt.getOperations();

		// With no types and no ids there is no object to test, so the answer is null and no lookup
		// is made.
		if( types == null && ids == null )
		{
			return( null );
		}

		// One array present without the other, or mismatched lengths such as 2 types against 3
		// ids, is refused with code 29. Each type must pair with the id at the same index.
		if( types == null || ids == null   || types.length != ids.length )
		{
			throw new EntitlementException(thisMethod, 29);
		}

		// acctLoc stays -1 when no Account entry exists, and later steps use that to skip all
		// account-group work.
		int acctLoc = -1; // location of account object type
		// These are copies because the group loop below overwrites the account slot in newTypes
		// and newIds, and the caller's arrays must stay as they were.
		String[] newTypes = new String[types.length];
		String[] newIds = new String[ids.length];
		// newOps shares the caller's operation array until Access is appended. With addInitAccess
		// false it remains that same array, and it is only read from then on.
		String[] newOps = ops;
		for( int i=0; i < types.length; i++ )
		{
			newTypes[i] = types[i];
			newIds[i] = ids[i];
			// A null type is still copied into position i, but it can match neither Account nor
			// AccountGroup, so it passes through untouched.
			if( types[i] == null )
			{
				continue;
			}

			if( types[i].equals( "Account" ) )
			{
				// A second Account entry would make the account slot ambiguous, so it is refused
				// with code 30 and logged before the throw.
				if( acctLoc != -1 )
				{
					// there are more than one account object in the multiEntitlement
					EntitlementException ex = new EntitlementException(30);
					DebugLog.throwing( thisMethod, ex);
					throw ex;
				}
				acctLoc = i;
				// Without addInitAccess the requested operations are used as given; only the
				// account's position is recorded.
				if (!addInitAccess)
					continue;
				// the accounts must have entitlement to the operations requested
				// use the operations plus the access operation to see if the user
				// has any of those on the account object
				newOps = new String[ops == null ? 1 : ops.length+1];

				// Worked example: ops {"View","Edit"} becomes {"View","Edit","Access"}, and null
				// ops becomes {"Access"} alone.
				if( ops != null )
				{
					System.arraycopy( ops, 0, newOps, 0, ops.length );
				}

				newOps[newOps.length-1] = "Access";	// always check Access to accounts
			}
			else if( types[i].equals( "AccountGroup" ) )
			{
				// account group objects are not accepted in the multiEntitlement
				EntitlementException ex = new EntitlementException(31);
				// The group step below writes account-group ids into the account's own slot, so a
				// caller-supplied AccountGroup entry is refused with code 31.
				DebugLog.throwing( thisMethod, ex);
				throw ex;
			}
		}

		// must leave the original entitlement unchanged since it may be used later
		MultiEntitlement multiEnt2 = new MultiEntitlement();
		// setObjects and setOperations are called again after every change to these arrays below,
		// so the checks see current values whether multiEnt2 keeps the arrays or copies them.
		multiEnt2.setObjects( newTypes, newIds );
		multiEnt2.setOperations( newOps );
		Entitlement ent;
		// useMember picks which subject is tested, and the other argument is ignored. The wrappers
		// pass a null member with a group id, or -1 with a member.
		if( useMember )
		{
			ent = checkEntitlement( member, multiEnt2 );
		}
		else
		{
			ent = checkEntitlement( groupId, multiEnt2 );
		}
		// Nothing in the request is granted, so the result is null and no account-group lookup
		// happens.
		if( ent == null )
		{
			return( null );
		}
		// A grant on an object other than Account stands by itself; account groups only matter
		// when the grant is on an Account.
		if( !ent.getObjectType().equals( "Account" ) )
		{
			return( ent );
		}

		// at this point the entitlement is restricted to an account and it needs to be
		// checked if it applies to any account group that the account is in

		if( acctLoc == -1 )
		{
			// The request had no Account entry, so there is no account whose groups could be
			// looked up.
			return( ent );
		}

		// A null account id cannot be matched to groups, so the account-level grant is kept.
		if( ids[acctLoc] == null )
		{
			return( ent );
		}

		if( businessId == 0 ) // this account is not within an business, so entitlement is just that of the account
		{
			return( ent );
		}
		// The adapter takes a list; here it holds only the one account id.
		ArrayList accounts = new ArrayList();
		accounts.add( ids[acctLoc] );
		ArrayList groupIds = null;
		// A map from the caller replaces the adapter lookup. An account id missing from that map
		// gives null, and the account then keeps its grant with no group check. Only when no map
		// is given is accountGroupAdapter queried.
		if (acctGroupIds == null) {
		    try
	        {
	            // A failure here becomes an EntitlementException with code 32 that wraps the cause
	            // and is logged before it is thrown.
	            groupIds = accountGroupAdapter.getAccountGroupIds(businessId, accounts, new HashMap<>());
	        }
	        catch (BusinessAccountGroupException be)
	        {
	            EntitlementException ex = new EntitlementException(
	                be, thisMethod, 32);
	            DebugLog.throwing( thisMethod, ex);
	            throw ex;
	        }
		} else {
		    // The map is keyed by account id and yields the list of account-group ids for that
		    // account.
		    groupIds = acctGroupIds.get(ids[acctLoc]);
		}

		// An account that belongs to no group keeps its account-level grant.
		if( (groupIds == null) || (groupIds.size() == 0) )
		{
			return( ent );
		}

		// check the entitlement on the account group, seeing if it is granted for
		// this account is some group. The following is done to avoid creating
		// a MultiEntitlement for checking the entitlement on the account
		String[] singleOp = new String[1];
		// Each operation is tried on its own. One operation must be granted on the account and on
		// all of its groups; a grant made of different operations on different groups does not
		// count. Example: groups {"G1","G2"}, ops {"View","Access"}. View is granted on the
		// account and G1 but not G2, so the loop moves on to Access. Access is granted on the
		// account, G1 and G2, so ent is returned.
		for (int i=0;i<newOps.length;i++)
		{
			// singleOp is one reused array, and setOperations is called on each pass to keep
			// multiEnt2 holding the current operation.
			singleOp[0] = newOps[i];
			multiEnt2.setOperations( singleOp );
			Entitlement ent2;

			// check for the account
			newTypes[acctLoc] = "Account";
			// The account id goes back into its slot because the previous operation's pass left
			// the last group id there.
			newIds[acctLoc] = ids[acctLoc];
			multiEnt2.setObjects( newTypes, newIds );
			// The account must pass with this single operation before its groups are tried.
			if( useMember )
			{
				ent2 = checkEntitlement( member, multiEnt2 );
			}
			else
			{
				ent2 = checkEntitlement( groupId, multiEnt2 );
			}
			// This operation is not granted on the account itself, so none of its groups are
			// checked for it.
			if( ent2 == null )
			{
				continue;
			}
			// check for all the account groups
			newTypes[acctLoc] = "AccountGroup";
			// From here the account slot holds the AccountGroup type and each group id in turn.
			// All other positions keep the caller's types and ids, so the rest of the request is
			// checked unchanged.
			for( Iterator it = groupIds.iterator(); it.hasNext(); )
			{
				newIds[acctLoc] = (String)it.next();
				multiEnt2.setObjects( newTypes, newIds );
				if( useMember )
				{
					ent2 = checkEntitlement( member, multiEnt2 );
				}
				else
				{
					ent2 = checkEntitlement( groupId, multiEnt2 );
				}
				if( ent2 == null )
				{
					// One group refusing ends this operation. ent2 stays null, so the test after
					// the loop fails and the next operation is tried.
					break;
				}
			}
			// ent2 is non-null here only when the account and every group granted this operation.
			if( ent2 != null )
			{
				// This returns ent from the first check, not ent2, so a caller gets the same
				// entitlement whether or not account groups were consulted.
				return( ent );
			}
		}
		// no operation is granted on the account together with all of its account groups
		return null;

	}

	/**
	 * For a given entitlement, this method traverses up the parent entitlement chain.
	 * If any entitlement in this parent chain is enabled to the user, the granted
	 * entitlement is returned; <code>null</code> is returned otherwise.
	 */
	@Override
	public Entitlement checkEntitlementAndParents(EntitlementGroupMember gMemb, Entitlement e) throws EntitlementException
	{
		// The single entitlement is wrapped as a one-entry MultiEntitlement so its parent chain
		// can be appended; e itself is not changed here.
		MultiEntitlement mE = new MultiEntitlement();
		mE.setOperations( new String []{ e.getOperationName() } );
		mE.setObjects( new String []{ e.getObjectType()}, new String[] { e.getObjectId() } );
		// The cache's result replaces mE and may be a different object from the one built above.
		mE = cache.appendParentEntitlements( mE );

		// The granted entitlement returned may be a parent of e rather than e itself.
		return checkEntitlement( gMemb, mE );
	}

	/**
	 * For a given entitlement, this method traverses up the parent entitlement chain.
	 * If any entitlement in this parent chain is enabled to the group, the granted
	 * entitlement is returned; <code>null</code> is returned otherwise.
	 */
	@Override
	public Entitlement checkEntitlementAndParents(int groupId, Entitlement e) throws EntitlementException
	{
		// This is the same parent-chain expansion as the member form, tested against the
		// entitlement group instead.
		MultiEntitlement mE = new MultiEntitlement();
		mE.setOperations( new String []{ e.getOperationName() } );
		mE.setObjects( new String []{ e.getObjectType()}, new String[] { e.getObjectId() } );
		mE = cache.appendParentEntitlements( mE );

		// The result may be a parent of e rather than e itself.
		return checkEntitlement( groupId, mE );
	}
	
	public boolean checkEntitlementForParentBusinessGroup(int groupId, String channel, Entitlement e) throws EntitlementException
	{
		return _eadapter.checkEntitlementForParentBusinessGroup(groupId, channel, e);
	}

	/**
	 * Determines whether or not the entitlement group of the consumer
	 * has minLimit less or higher than the targeted max limit as specified
	 * in the entitlement group of the submitter.
	 * We specify the limits for two members and get the most restrictive one to process further.
	 * If any of these max limit or min limit exceeds, we throw an EntitlementException.
	 * There is no frequency limit for consumer.
	 * If the same entitlement group is used for both consumer and submitter, we only specify one
	 * EntitlementGroupMember as parameter and check for its limits.
	 *
	 * @param profileID Profile ID of the consumer member
	 * @param submitterID Profile ID of the submitter member
	 * @param ent <code>Entitlement</code> associated with the limits
	 * @param amount the amount under consideration for addition
	 * @param transactionDate the date of the transaction
	 *    under consideration
	 * @return Most restrictive limits that the user should follow
	 *
	 * @exception EntitlementException if an error occurs during the entitlement check or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public Limits checkLimitsAddConsumer(int profileID, int submitterID, Entitlement ent, BigDecimal amount, Date transactionDate) throws EntitlementException {
		// The consumer is built as a USER member of subtype "1", and getMember is called on this
		// object. The same object is reused for the submitter with only the id changed, so any
		// state getMember set for the consumer carries into the submitter's check.
		EntitlementGroupMember member = new EntitlementGroupMember();
		member.setId(String.valueOf(profileID));
		member.setMemberType("USER");
		member.setMemberSubType("1");
                _eadapter.getMember(member);
	    
                //first flow
                Limits primaryLimits = _eadapter.checkLimitsAdd(member, ent, amount, transactionDate);
                // With equal ids only one check runs, and the adapter's Limits come back as they
                // are, without merging. The consumer is always checked first; if that check
                // throws, the submitter is never checked.
                if (profileID == submitterID) {
                    return primaryLimits;
                }
                //second flow
                member.setId(String.valueOf(submitterID));
                // The submitter is checked with the consumer's member object, re-keyed only by id.
                Limits secondaryLimits = _eadapter.checkLimitsAdd(member, ent, amount, transactionDate);

                // The result holds the consumer's entries plus any of the submitter's that differ.
                return mergeLimits(primaryLimits, secondaryLimits);
        }

        /**
	 * Determines whether or not the entitlement group of the consumer
	 * has minLimit less or higher than the targeted max limit as specified
	 * in the entitlement group of the submitter.
	 * We specify the limits for two members and get the most restrictive one to process further.
	 * If any of these max limit or min limit exceeds, we throw an EntitlementException.
	 * There is no frequency limit for consumer.
	 * If the same entitlement group is used for both consumer and submitter, we only specify one
	 * EntitlementGroupMember as parameter and check for its limits.
	 *
	 * @param profileID Profile ID of the consumer member
	 * @param submitterID Profile ID of the submitter member
	 * @param multiEnt <code>MultiEntitlement</code> associated with the limits
	 * @param amount the amount under consideration for addition
	 * @param transactionDate the date of the transaction
	 *    under consideration
	 * @return Most restrictive limits that the user should follow
	 *
	 * @exception EntitlementException if an error occurs during the entitlement check or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public Limits checkLimitsAddConsumer(int profileID, int submitterID, MultiEntitlement multiEnt, BigDecimal amount, Date transactionDate) throws EntitlementException {
		// Same two-step flow as the single-entitlement version, applied to every entitlement in
		// multiEnt. getMember is always called here, and no channel is set.
		EntitlementGroupMember member = new EntitlementGroupMember();
		member.setId(String.valueOf(profileID));
		member.setMemberType("USER");
		member.setMemberSubType("1");
                _eadapter.getMember(member);
	    
                //first flow
                Limits primaryLimits = _eadapter.checkLimitsAdd(member, multiEnt, amount, transactionDate);
                // With equal ids, one check runs and its Limits are returned unmerged.
                if (profileID == submitterID) {
                    return primaryLimits;
                }
                //second flow
                member.setId(String.valueOf(submitterID));
                Limits secondaryLimits = _eadapter.checkLimitsAdd(member, multiEnt, amount, transactionDate);

                // The consumer's entries come first, followed by the submitter's entries not
                // already present.
                return mergeLimits(primaryLimits, secondaryLimits);
        }
        
        /**
	 * Determines whether or not the entitlement group of the consumer
	 * has minLimit less or higher than the targeted max limit as specified
	 * in the entitlement group of the submitter.
	 * We specify the limits for two members and get the most restrictive one to process further.
	 * If any of these max limit or min limit exceeds, we throw an EntitlementException.
	 * There is no frequency limit for consumer.
	 * If the same entitlement group is used for both consumer and submitter, we only specify one
	 * EntitlementGroupMember as parameter and check for its limits.
	 *
	 * @param profileID Profile ID of the consumer member
	 * @param submitterID Profile ID of the submitter member
	 * @param ent <code>Entitlement</code> associated with the limits
	 * @param oldAmount the amount under consideration for deletion
	 * @param newAmount the amount under consideration for addition
	 * @param oldTransactionDate the date of the transaction
	 *    under consideration for deletion
	 * @param newTransactionDate the date of the transaction
	 *    under consideration for addition
	 * @return Most restrictive limits that the user should follow
	 *
	 * @exception EntitlementException if an error occurs during the entitlement check or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public Limits checkLimitsEditConsumer(int profileID, int submitterID, Entitlement ent, BigDecimal oldAmount,
										  BigDecimal newAmount, Date oldTransactionDate, Date newTransactionDate)
			throws EntitlementException {

		// This passes a null channel and group -1. The system-type lookup still runs for -1, and
		// unless that reports PROFILE, getMember is used.
		return checkLimitsEditConsumer(profileID, submitterID, ent, oldAmount, newAmount, oldTransactionDate, newTransactionDate, null, -1);
	}

	/**
	 * Determines whether or not the entitlement group of the consumer
	 * has minLimit less or higher than the targeted max limit as specified
	 * in the entitlement group of the submitter.
	 * We specify the limits for two members and get the most restrictive one to process further.
	 * If any of these max limit or min limit exceeds, we throw an EntitlementException.
	 * There is no frequency limit for consumer.
	 * If the same entitlement group is used for both consumer and submitter, we only specify one
	 * EntitlementGroupMember as parameter and check for its limits.
	 *
	 * @param profileID Profile ID of the consumer member
	 * @param submitterID Profile ID of the submitter member
	 * @param ent <code>Entitlement</code> associated with the limits
	 * @param oldAmount the amount under consideration for deletion
	 * @param newAmount the amount under consideration for addition
	 * @param oldTransactionDate the date of the transaction
	 *    under consideration for deletion
	 * @param newTransactionDate the date of the transaction
	 *    under consideration for addition
	 * @return Most restrictive limits that the user should follow
	 *
	 * @exception EntitlementException if an error occurs during the entitlement check or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public Limits checkLimitsEditConsumer(int profileID, int submitterID, Entitlement ent, BigDecimal oldAmount,
										  BigDecimal newAmount, Date oldTransactionDate, Date newTransactionDate,
										  String channelId, int channelGroupId)
			throws EntitlementException {
		// Channel variant. The entitlement system type of channelGroupId decides how the member is
		// resolved. On PROFILE, in any letter case, the member is marked as using an entitlement
		// profile with that group id, and getMember is skipped. Otherwise getMember is called.
		EntitlementGroupMember member = new EntitlementGroupMember();
		member.setId(String.valueOf(profileID));
		member.setMemberType("USER");
		member.setMemberSubType("1");
		member.setChannelId(channelId);

		// This lookup runs before any limit check, even when channelGroupId is -1 from the shorter
		// overloads.
		String ent_sys_type = entitlementsAdminService.getEntSystemType(channelGroupId);
		if("PROFILE".equalsIgnoreCase(ent_sys_type)){
			// On the PROFILE path the member is never passed to getMember, so the id, type,
			// subtype, channel and this group id are all it carries into the checks.
			member.setUsingEntProfile(true);
			member.setEntitlementGroupId(channelGroupId);
		}else{
			_eadapter.getMember(member);
		}


		//first flow
		Limits primaryLimits = _eadapter.checkLimitsEdit(member, ent, oldAmount, newAmount, oldTransactionDate, newTransactionDate);
		// A single check when consumer and submitter are the same; its Limits are returned
		// unmerged.
		if (profileID == submitterID) {
			return primaryLimits;
		}
		//second flow
		member.setId(String.valueOf(submitterID));
		// The submitter keeps the consumer's channel, group id and profile flag; only the id
		// changes.
		Limits secondaryLimits = _eadapter.checkLimitsEdit(member, ent, oldAmount, newAmount, oldTransactionDate, newTransactionDate);

		return mergeLimits(primaryLimits, secondaryLimits);
	}

	/**
	 * Determines whether or not the entitlement group of the consumer
	 * has minLimit less or higher than the targeted max limit as specified
	 * in the entitlement group of the submitter.
	 * We specify the limits for two members and get the most restrictive one to process further.
	 * If any of these max limit or min limit exceeds, we throw an EntitlementException.
	 * There is no frequency limit for consumer.
	 * If the same entitlement group is used for both consumer and submitter, we only specify one
	 * EntitlementGroupMember as parameter and check for its limits.
	 *
	 * @param profileID Profile ID of the consumer member
	 * @param submitterID Profile ID of the submitter member
	 * @param multiEnt <code>MultiEntitlement</code> associated with the limits
	 * @param oldAmount the amount under consideration for deletion
	 * @param newAmount the amount under consideration for addition
	 * @param oldTransactionDate the date of the transaction
	 *    under consideration for deletion
	 * @param newTransactionDate the date of the transaction
	 *    under consideration for addition
	 * @return Most restrictive limits that the user should follow
	 *
	 * @exception EntitlementException if an error occurs during the entitlement check or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public Limits checkLimitsEditConsumer(int profileID, int submitterID, MultiEntitlement multiEnt,
										  BigDecimal oldAmount, BigDecimal newAmount, Date oldTransactionDate,
										  Date newTransactionDate)
			throws EntitlementException {

		// This passes a null channel and group -1, with the same fallback to getMember unless the
		// lookup for -1 reports PROFILE.
		return checkLimitsEditConsumer(profileID, submitterID, multiEnt, oldAmount, newAmount, oldTransactionDate, newTransactionDate, null, -1);
	}

	/**
	 * Determines whether or not the entitlement group of the consumer
	 * has minLimit less or higher than the targeted max limit as specified
	 * in the entitlement group of the submitter.
	 * We specify the limits for two members and get the most restrictive one to process further.
	 * If any of these max limit or min limit exceeds, we throw an EntitlementException.
	 * There is no frequency limit for consumer.
	 * If the same entitlement group is used for both consumer and submitter, we only specify one
	 * EntitlementGroupMember as parameter and check for its limits.
	 *
	 * @param profileID Profile ID of the consumer member
	 * @param submitterID Profile ID of the submitter member
	 * @param multiEnt <code>MultiEntitlement</code> associated with the limits
	 * @param oldAmount the amount under consideration for deletion
	 * @param newAmount the amount under consideration for addition
	 * @param oldTransactionDate the date of the transaction
	 *    under consideration for deletion
	 * @param newTransactionDate the date of the transaction
	 *    under consideration for addition
	 * @return Most restrictive limits that the user should follow
	 *
	 * @exception EntitlementException if an error occurs during the entitlement check or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public Limits checkLimitsEditConsumer(int profileID, int submitterID, MultiEntitlement multiEnt,
										  BigDecimal oldAmount, BigDecimal newAmount, Date oldTransactionDate,
										  Date newTransactionDate, String channelId, int channelGroupId)
			throws EntitlementException {
		// Multi-entitlement channel variant of the edit check. The member is resolved by the
		// PROFILE test on channelGroupId, the consumer is checked first, and the submitter reuses
		// the same object with only its id changed.
		EntitlementGroupMember member = new EntitlementGroupMember();
		member.setId(String.valueOf(profileID));
		member.setMemberType("USER");
		member.setMemberSubType("1");
		member.setChannelId(channelId);

		String ent_sys_type = entitlementsAdminService.getEntSystemType(channelGroupId);
		if("PROFILE".equalsIgnoreCase(ent_sys_type)){
			member.setUsingEntProfile(true);
			member.setEntitlementGroupId(channelGroupId);
		}else{
			_eadapter.getMember(member);
		}

		//first flow
		Limits primaryLimits = _eadapter.checkLimitsEdit(member, multiEnt, oldAmount, newAmount, oldTransactionDate, newTransactionDate);
		// With equal ids, one edit check runs and its Limits are returned unmerged.
		if (profileID == submitterID) {
			return primaryLimits;
		}
		//second flow
		member.setId(String.valueOf(submitterID));
		Limits secondaryLimits = _eadapter.checkLimitsEdit(member, multiEnt, oldAmount, newAmount, oldTransactionDate, newTransactionDate);

		// The consumer's entries come first, followed by the submitter's entries not already
		// present.
		return mergeLimits(primaryLimits, secondaryLimits);
	}

	/**
	 * Determines whether or not the entitlement group of the consumer
	 * has minLimit less or higher than the targeted max limit as specified
	 * in the entitlement group of the submitter.
	 * We specify the limits for two members and get the most restrictive one to process further.
	 * If any of these max limit or min limit exceeds, we throw an EntitlementException.
	 * There is no frequency limit for consumer.
	 * If the same entitlement group is used for both consumer and submitter, we only specify one
	 * EntitlementGroupMember as parameter and check for its limits.
	 *
	 * @param profileID Profile ID of the consumer member
	 * @param submitterID Profile ID of the submitter member
	 * @param ent <code>Entitlement</code> associated with the limits
	 * @param amount the amount under consideration for deletion
	 * @param transactionDate the date of the transaction
	 *    under consideration
	 *
	 * @exception EntitlementException if an error occurs during the entitlement check or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public void checkLimitsDeleteConsumer(int profileID, int submitterID, Entitlement ent, BigDecimal amount, Date transactionDate) throws EntitlementException {
		// Delete variant: nothing is returned, and each check can only throw. The submitter is
		// checked only when the ids differ, using the consumer's member object re-keyed.
		EntitlementGroupMember member = new EntitlementGroupMember();
		member.setId(String.valueOf(profileID));
		member.setMemberType("USER");
		member.setMemberSubType("1");
                _eadapter.getMember(member);
	    
                //first flow
                _eadapter.checkLimitsDelete(member, ent, amount, transactionDate);
                // Equal ids mean the consumer's check alone decides.
                if (profileID == submitterID) {
                    return;
                }
                //second flow
                member.setId(String.valueOf(submitterID));
                _eadapter.checkLimitsDelete(member, ent, amount, transactionDate);
        }
    
    
        /**
	 * Determines whether or not the entitlement group of the consumer
	 * has minLimit less or higher than the targeted max limit as specified
	 * in the entitlement group of the submitter.
	 * We specify the limits for two members and get the most restrictive one to process further.
	 * If any of these max limit or min limit exceeds, we throw an EntitlementException.
	 * There is no frequency limit for consumer.
	 * If the same entitlement group is used for both consumer and submitter, we only specify one
	 * EntitlementGroupMember as parameter and check for its limits.
	 *
	 * @param profileID Profile ID of the consumer member
	 * @param submitterID Profile ID of the submitter member
	 * @param multiEnt <code>MultiEntitlement</code> associated with the limits
	 * @param amount the amount under consideration for deletion
	 * @param transactionDate the date of the transaction
	 *    under consideration
	 *
	 * @exception EntitlementException if an error occurs during the entitlement check or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public void checkLimitsDeleteConsumer(int profileID, int submitterID, MultiEntitlement multiEnt, BigDecimal amount, Date transactionDate) throws EntitlementException {
		// Multi-entitlement delete. getMember is always used, and the submitter check reuses the
		// same member object.
		EntitlementGroupMember member = new EntitlementGroupMember();
		member.setId(String.valueOf(profileID));
		member.setMemberType("USER");
		member.setMemberSubType("1");
                _eadapter.getMember(member);
	    
                //first flow
                _eadapter.checkLimitsDelete(member, multiEnt, amount, transactionDate);
                if (profileID == submitterID) {
                    return;
                }
                //second flow
                member.setId(String.valueOf(submitterID));
                _eadapter.checkLimitsDelete(member, multiEnt, amount, transactionDate);
        }
	
    
        /**
	 * Determines whether or not the entitlement group of the consumer
	 * has minLimit less or higher than the targeted max limit as specified
	 * in the entitlement group of the submitter.
	 * We specify the limits for two members and get the most restrictive one to process further.
	 * If any of these max limit or min limit exceeds, we throw an EntitlementException.
	 * There is no frequency limit for consumer.
	 * If the same entitlement group is used for both consumer and submitter, we only specify one
	 * EntitlementGroupMember as parameter and check for its limits.
         *
	 * @param profileID Profile ID of the consumer member
	 * @param submitterID Profile ID of the submitter member
	 * @param ent <code>Entitlement</code> associated with the limits
	 * @param amount the amount under consideration for addition
         * @param currencyCode the currency code assigned to <code>amount</code>
	 * @param transactionDate the date of the transaction
	 *    under consideration
	 * @return Most restrictive limits that the user should follow
         *
	 * @exception EntitlementException if an error occurs during the entitlement check or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
    public Limits checkLimitsAddConsumer(int profileID, int submitterID, Entitlement ent, BigDecimal amount,
		String currencyCode, Date transactionDate) throws EntitlementException {

		// This passes a null channel and group -1, so the member is resolved through getMember
		// unless the type lookup for -1 reports PROFILE.
		return checkLimitsAddConsumer(profileID, submitterID, ent, amount, currencyCode, transactionDate, null, -1);
	}
    
    /**
	 * Determines whether or not the entitlement group of the consumer
	 * has minLimit less or higher than the targeted max limit as specified
	 * in the entitlement group of the submitter.
	 * We specify the limits for two members and get the most restrictive one to process further.
	 * If any of these max limit or min limit exceeds, we throw an EntitlementException.
	 * There is no frequency limit for consumer.
	 * If the same entitlement group is used for both consumer and submitter, we only specify one
	 * EntitlementGroupMember as parameter and check for its limits.
         *
	 * @param profileID Profile ID of the consumer member
	 * @param submitterID Profile ID of the submitter member
	 * @param ent <code>Entitlement</code> associated with the limits
	 * @param amount the amount under consideration for addition
         * @param currencyCode the currency code assigned to <code>amount</code>
	 * @param transactionDate the date of the transaction
	 *    under consideration
	 * @return Most restrictive limits that the user should follow
         *
	 * @exception EntitlementException if an error occurs during the entitlement check or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
    public Limits checkLimitsAddConsumer(int profileID, int submitterID, Entitlement ent, BigDecimal amount,
		String currencyCode, Date transactionDate, String channelId, int channelGroupId) throws EntitlementException {
		// The amount is checked in currencyCode for both members. The PROFILE test on
		// channelGroupId decides whether getMember is called.
		EntitlementGroupMember member = new EntitlementGroupMember();
		member.setId(String.valueOf(profileID));
		member.setMemberType("USER");
		member.setMemberSubType("1");
		member.setChannelId(channelId);
		
		String ent_sys_type = entitlementsAdminService.getEntSystemType(channelGroupId);
		if("PROFILE".equalsIgnoreCase(ent_sys_type)){
			member.setUsingEntProfile(true);
			member.setEntitlementGroupId(channelGroupId);
		}else{
			_eadapter.getMember(member);
		}
	    
                //first flow
                Limits primaryLimits = _eadapter.checkLimitsAdd(member, ent, amount, currencyCode, transactionDate);
                // With equal ids, one check runs and its Limits are returned unmerged.
                if (profileID == submitterID) {
                    return primaryLimits;
                }
                //second flow
                member.setId(String.valueOf(submitterID));
                Limits secondaryLimits = _eadapter.checkLimitsAdd(member, ent, amount, currencyCode, transactionDate);

                // The consumer's entries come first, followed by the submitter's entries not
                // already present.
                return mergeLimits(primaryLimits, secondaryLimits);
        }
    
        /**
	 * Determines whether or not the entitlement group of the consumer
	 * has minLimit less or higher than the targeted max limit as specified
	 * in the entitlement group of the submitter.
	 * We specify the limits for two members and get the most restrictive one to process further.
	 * If any of these max limit or min limit exceeds, we throw an EntitlementException.
	 * There is no frequency limit for consumer.
	 * If the same entitlement group is used for both consumer and submitter, we only specify one
	 * EntitlementGroupMember as parameter and check for its limits.
         *
	 * @param profileID Profile ID of the consumer member
	 * @param submitterID Profile ID of the submitter member
	 * @param multiEnt <code>MultiEntitlement</code> associated with the limits
	 * @param amount the amount under consideration for addition
         * @param currencyCode the currency code assigned to <code>amount</code>
	 * @param transactionDate the date of the transaction
	 *    under consideration
	 * @return Most restrictive limits that the user should follow
         *
	 * @exception EntitlementException if an error occurs during the entitlement check or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
    public Limits checkLimitsAddConsumer(int profileID, int submitterID, MultiEntitlement multiEnt, BigDecimal amount,
		String currencyCode, Date transactionDate) throws EntitlementException {

		// This passes a null channel and group -1 to the channel variant.
		return checkLimitsAddConsumer(profileID, submitterID, multiEnt, amount, currencyCode, transactionDate, null, -1);
	}

	
    /**
	 * Determines whether or not the entitlement group of the consumer
	 * has minLimit less or higher than the targeted max limit as specified
	 * in the entitlement group of the submitter.
	 * We specify the limits for two members and get the most restrictive one to process further.
	 * If any of these max limit or min limit exceeds, we throw an EntitlementException.
	 * There is no frequency limit for consumer.
	 * If the same entitlement group is used for both consumer and submitter, we only specify one
	 * EntitlementGroupMember as parameter and check for its limits.
         *
	 * @param profileID Profile ID of the consumer member
	 * @param submitterID Profile ID of the submitter member
	 * @param multiEnt <code>MultiEntitlement</code> associated with the limits
	 * @param amount the amount under consideration for addition
         * @param currencyCode the currency code assigned to <code>amount</code>
	 * @param transactionDate the date of the transaction
	 *    under consideration
	 * @return Most restrictive limits that the user should follow
         *
	 * @exception EntitlementException if an error occurs during the entitlement check or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */	
	public Limits checkLimitsAddConsumer(int profileID, int submitterID, MultiEntitlement multiEnt, BigDecimal amount,
		String currencyCode, Date transactionDate, String channelId, int channelGroupId) throws EntitlementException {
		// Multi-entitlement add with currency. The member is resolved once and reused for the
		// submitter with only the id changed.
		EntitlementGroupMember member = new EntitlementGroupMember();
		member.setId(String.valueOf(profileID));
		member.setMemberType("USER");
		member.setMemberSubType("1");
		member.setChannelId(channelId);
		
		String ent_sys_type = entitlementsAdminService.getEntSystemType(channelGroupId);
		if("PROFILE".equalsIgnoreCase(ent_sys_type)){
			member.setUsingEntProfile(true);
			member.setEntitlementGroupId(channelGroupId);
		}else{
			_eadapter.getMember(member);
		}
		
                //first flow
                Limits primaryLimits = _eadapter.checkLimitsAdd(member, multiEnt, amount, currencyCode, transactionDate);
                // Equal ids give a single check with no merge.
                if (profileID == submitterID) {
                    return primaryLimits;
                }
                //second flow
                member.setId(String.valueOf(submitterID));
                Limits secondaryLimits = _eadapter.checkLimitsAdd(member, multiEnt, amount, currencyCode, transactionDate);

                return mergeLimits(primaryLimits, secondaryLimits);
        }

	
	
    /**
	 * Determines whether or not the entitlement group of the consumer
	 * has minLimit less or higher than the targeted max limit as specified
	 * in the entitlement group of the submitter.
	 * We specify the limits for two members and get the most restrictive one to process further.
	 * If any of these max limit or min limit exceeds, we throw an EntitlementException.
	 * There is no frequency limit for consumer.
	 * If the same entitlement group is used for both consumer and submitter, we only specify one
	 * EntitlementGroupMember as parameter and check for its limits.
         *
	 * @param profileID Profile ID of the consumer member
	 * @param submitterID Profile ID of the submitter member
	 * @param ent <code>Entitlement</code> associated with the limits
	 * @param oldAmount the amount under consideration for deletion
	 * @param newAmount the amount under consideration for addition
         * @param currencyCode the currency code assigned to <code>newAmount</code> and
         * <code>oldAmount</code>
	 * @param oldTransactionDate the date of the transaction
	 *    under consideration for deletion
	 * @param newTransactionDate the date of the transaction
	 *    under consideration for addition
	 * @return Most restrictive limits that the user should follow
         *
	 * @exception EntitlementException if an error occurs during the entitlement check or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
    public Limits checkLimitsEditConsumer(int profileID, int submitterID, Entitlement ent, BigDecimal oldAmount,
		BigDecimal newAmount, String currencyCode, Date oldTransactionDate, Date newTransactionDate)
		throws EntitlementException {

		// This passes a null channel and group -1, so getMember is used unless the type lookup for
		// -1 reports PROFILE.
		return checkLimitsEditConsumer(
			profileID, submitterID, ent, oldAmount, newAmount, currencyCode, oldTransactionDate, newTransactionDate,
			null, -1);
	}
    
    /**
	 * Determines whether or not the entitlement group of the consumer
	 * has minLimit less or higher than the targeted max limit as specified
	 * in the entitlement group of the submitter.
	 * We specify the limits for two members and get the most restrictive one to process further.
	 * If any of these max limit or min limit exceeds, we throw an EntitlementException.
	 * There is no frequency limit for consumer.
	 * If the same entitlement group is used for both consumer and submitter, we only specify one
	 * EntitlementGroupMember as parameter and check for its limits.
         *
	 * @param profileID Profile ID of the consumer member
	 * @param submitterID Profile ID of the submitter member
	 * @param ent <code>Entitlement</code> associated with the limits
	 * @param oldAmount the amount under consideration for deletion
	 * @param newAmount the amount under consideration for addition
         * @param currencyCode the currency code assigned to <code>newAmount</code> and
         * <code>oldAmount</code>
	 * @param oldTransactionDate the date of the transaction
	 *    under consideration for deletion
	 * @param newTransactionDate the date of the transaction
	 *    under consideration for addition
	 * @return Most restrictive limits that the user should follow
         *
	 * @exception EntitlementException if an error occurs during the entitlement check or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
    public Limits checkLimitsEditConsumer(int profileID, int submitterID, Entitlement ent, BigDecimal oldAmount,
		BigDecimal newAmount, String currencyCode, Date oldTransactionDate, Date newTransactionDate, 
		String channelId, int channelGroupId) throws EntitlementException {
		// Edit check in currencyCode. The member is resolved by the PROFILE test, the consumer is
		// checked first, and then the submitter is checked on the same object.
		EntitlementGroupMember member = new EntitlementGroupMember();
		member.setId(String.valueOf(profileID));
		member.setMemberType("USER");
		member.setMemberSubType("1");
		member.setChannelId(channelId);
		
		String ent_sys_type = entitlementsAdminService.getEntSystemType(channelGroupId);
		if("PROFILE".equalsIgnoreCase(ent_sys_type)){
			member.setUsingEntProfile(true);
			member.setEntitlementGroupId(channelGroupId);
		}else{
			_eadapter.getMember(member);
		}
	    
                //first flow
                Limits primaryLimits = _eadapter.checkLimitsEdit(member, ent, oldAmount, newAmount, currencyCode,
                    oldTransactionDate, newTransactionDate);
                // With equal ids, one edit check runs and its Limits are returned unmerged.
                if (profileID == submitterID) {
                    return primaryLimits;
                }
                //second flow
                member.setId(String.valueOf(submitterID));
                Limits secondaryLimits = _eadapter.checkLimitsEdit(member, ent, oldAmount, newAmount, currencyCode,
                    oldTransactionDate, newTransactionDate);

                return mergeLimits(primaryLimits, secondaryLimits);
        }
    
    /**
	 * Determines whether or not the entitlement group of the consumer
	 * has minLimit less or higher than the targeted max limit as specified
	 * in the entitlement group of the submitter.
	 * We specify the limits for two members and get the most restrictive one to process further.
	 * If any of these max limit or min limit exceeds, we throw an EntitlementException.
	 * There is no frequency limit for consumer.
	 * If the same entitlement group is used for both consumer and submitter, we only specify one
	 * EntitlementGroupMember as parameter and check for its limits.
         *
	 * @param profileID Profile ID of the consumer member
	 * @param submitterID Profile ID of the submitter member
	 * @param multiEnt <code>MultiEntitlement</code> associated with the limits
	 * @param oldAmount the amount under consideration for deletion
	 * @param newAmount the amount under consideration for addition
         * @param currencyCode the currency code assigned to <code>newAmount</code> and
         * <code>oldAmount</code>
	 * @param oldTransactionDate the date of the transaction
	 *    under consideration for deletion
	 * @param newTransactionDate the date of the transaction
	 *    under consideration for addition
	 * @return Most restrictive limits that the user should follow
         *
	 * @exception EntitlementException if an error occurs during the entitlement check or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
    public Limits checkLimitsEditConsumer(int profileID, int submitterID, MultiEntitlement multiEnt, 
		BigDecimal oldAmount, BigDecimal newAmount, String currencyCode, Date oldTransactionDate,
		Date newTransactionDate) throws EntitlementException {

		// This passes a null channel and group -1 to the channel variant.
		return checkLimitsEditConsumer(
			profileID, submitterID, multiEnt, oldAmount, newAmount, currencyCode, oldTransactionDate,
			newTransactionDate, null, -1);
	}
	
	/**
	 * Determines whether or not the entitlement group of the consumer
	 * has minLimit less or higher than the targeted max limit as specified
	 * in the entitlement group of the submitter.
	 * We specify the limits for two members and get the most restrictive one to process further.
	 * If any of these max limit or min limit exceeds, we throw an EntitlementException.
	 * There is no frequency limit for consumer.
	 * If the same entitlement group is used for both consumer and submitter, we only specify one
	 * EntitlementGroupMember as parameter and check for its limits.
         *
	 * @param profileID Profile ID of the consumer member
	 * @param submitterID Profile ID of the submitter member
	 * @param multiEnt <code>MultiEntitlement</code> associated with the limits
	 * @param oldAmount the amount under consideration for deletion
	 * @param newAmount the amount under consideration for addition
         * @param currencyCode the currency code assigned to <code>newAmount</code> and
         * <code>oldAmount</code>
	 * @param oldTransactionDate the date of the transaction
	 *    under consideration for deletion
	 * @param newTransactionDate the date of the transaction
	 *    under consideration for addition
	 * @return Most restrictive limits that the user should follow
         *
	 * @exception EntitlementException if an error occurs during the entitlement check or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
    public Limits checkLimitsEditConsumer(int profileID, int submitterID, MultiEntitlement multiEnt, 
		BigDecimal oldAmount, BigDecimal newAmount, String currencyCode, Date oldTransactionDate,
		Date newTransactionDate, String channelId, int channelGroupId) throws EntitlementException {

		// Multi-entitlement edit in currencyCode. The flow is the same as the single-entitlement
		// channel variant.
		EntitlementGroupMember member = new EntitlementGroupMember();
		member.setId(String.valueOf(profileID));
		member.setMemberType("USER");
		member.setMemberSubType("1");
		member.setChannelId(channelId);

		String ent_sys_type = entitlementsAdminService.getEntSystemType(channelGroupId);
		if("PROFILE".equalsIgnoreCase(ent_sys_type)){
			member.setUsingEntProfile(true);
			member.setEntitlementGroupId(channelGroupId);
		}else{
			_eadapter.getMember(member);
		}

		//first flow
		Limits primaryLimits = _eadapter.checkLimitsEdit(member, multiEnt, oldAmount, newAmount, currencyCode,
			oldTransactionDate, newTransactionDate);
		// Equal ids give a single check with no merge.
		if (profileID == submitterID) {
			return primaryLimits;
		}
		//second flow
		member.setId(String.valueOf(submitterID));
		Limits secondaryLimits = _eadapter.checkLimitsEdit(member, multiEnt, oldAmount, newAmount, currencyCode,
			oldTransactionDate, newTransactionDate);

		return mergeLimits(primaryLimits, secondaryLimits);
	}

	/**
	 * Determines whether or not the entitlement group of the consumer
	 * has minLimit less or higher than the targeted max limit as specified
	 * in the entitlement group of the submitter.
	 * We specify the limits for two members and get the most restrictive one to process further.
	 * If any of these max limit or min limit exceeds, we throw an EntitlementException.
	 * There is no frequency limit for consumer.
	 * If the same entitlement group is used for both consumer and submitter, we only specify one
	 * EntitlementGroupMember as parameter and check for its limits.
	 *
	 * @param profileID Profile ID of the consumer member
	 * @param submitterID Profile ID of the submitter member
	 * @param ent <code>Entitlement</code> associated with the limits
	 * @param amount the amount under consideration for deletion
	 * @param currencyCode the currency code assigned to <code>amount</code>
	 * @param transactionDate the date of the transaction
	 *    under consideration
	 *
	 * @exception EntitlementException if an error occurs during the entitlement check or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public void checkLimitsDeleteConsumer(int profileID, int submitterID, Entitlement ent, BigDecimal amount,
		String currencyCode, Date transactionDate) throws EntitlementException {

		// This passes a null channel and group -1 to the channel variant of the delete check.
		checkLimitsDeleteConsumer(profileID, submitterID, ent, amount, currencyCode, transactionDate, null, -1);
	}

    /**
	 * Determines whether or not the entitlement group of the consumer
	 * has minLimit less or higher than the targeted max limit as specified
	 * in the entitlement group of the submitter.
	 * We specify the limits for two members and get the most restrictive one to process further.
	 * If any of these max limit or min limit exceeds, we throw an EntitlementException.
	 * There is no frequency limit for consumer.
	 * If the same entitlement group is used for both consumer and submitter, we only specify one
	 * EntitlementGroupMember as parameter and check for its limits.
	 *
	 * @param profileID Profile ID of the consumer member
	 * @param submitterID Profile ID of the submitter member
	 * @param ent <code>Entitlement</code> associated with the limits
	 * @param amount the amount under consideration for deletion
	 * @param currencyCode the currency code assigned to <code>amount</code>
	 * @param transactionDate the date of the transaction
	 *    under consideration
	 *
	 * @exception EntitlementException if an error occurs during the entitlement check or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public void checkLimitsDeleteConsumer(int profileID, int submitterID, Entitlement ent, BigDecimal amount,
		String currencyCode, Date transactionDate, String channelId, int channelGroupId) throws EntitlementException {

		// Delete check in currencyCode. Nothing is returned, and a limit breach shows up only as
		// an exception from either check.
		EntitlementGroupMember member = new EntitlementGroupMember();
		member.setId(String.valueOf(profileID));
		member.setMemberType("USER");
		member.setMemberSubType("1");
		member.setChannelId(channelId);

		String ent_sys_type = entitlementsAdminService.getEntSystemType(channelGroupId);
		if("PROFILE".equalsIgnoreCase(ent_sys_type)){
			member.setUsingEntProfile(true);
			member.setEntitlementGroupId(channelGroupId);
		}else{
			_eadapter.getMember(member);
		}

		//first flow
		_eadapter.checkLimitsDelete(member, ent, amount, currencyCode, transactionDate);
		// Equal ids mean the consumer's check alone decides.
		if (profileID == submitterID) {
			return;
		}
		//second flow
		member.setId(String.valueOf(submitterID));
		_eadapter.checkLimitsDelete(member, ent, amount, currencyCode, transactionDate);
	}

	/**
	 * Determines whether or not the entitlement group of the consumer
	 * has minLimit less or higher than the targeted max limit as specified
	 * in the entitlement group of the submitter.
	 * We specify the limits for two members and get the most restrictive one to process further.
	 * If any of these max limit or min limit exceeds, we throw an EntitlementException.
	 * There is no frequency limit for consumer.
	 * If the same entitlement group is used for both consumer and submitter, we only specify one
	 * EntitlementGroupMember as parameter and check for its limits.
         *
	 * @param profileID Profile ID of the consumer member
	 * @param submitterID Profile ID of the submitter member
	 * @param multiEnt <code>MultiEntitlement</code> associated with the limits
	 * @param amount the amount under consideration for deletion
	 * @param currencyCode the currency code assigned to <code>amount</code>
	 * @param transactionDate the date of the transaction
	 *    under consideration
         *
	 * @exception EntitlementException if an error occurs during the entitlement check or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
    public void checkLimitsDeleteConsumer(int profileID, int submitterID, MultiEntitlement multiEnt,
		BigDecimal amount, String currencyCode, Date transactionDate) throws EntitlementException {

		// This passes a null channel and group -1 to the channel variant.
		checkLimitsDeleteConsumer(profileID, submitterID, multiEnt, amount, currencyCode, transactionDate, null, -1);
	}
    
    /**
	 * Determines whether or not the entitlement group of the consumer
	 * has minLimit less or higher than the targeted max limit as specified
	 * in the entitlement group of the submitter.
	 * We specify the limits for two members and get the most restrictive one to process further.
	 * If any of these max limit or min limit exceeds, we throw an EntitlementException.
	 * There is no frequency limit for consumer.
	 * If the same entitlement group is used for both consumer and submitter, we only specify one
	 * EntitlementGroupMember as parameter and check for its limits.
         *
	 * @param profileID Profile ID of the consumer member
	 * @param submitterID Profile ID of the submitter member
	 * @param multiEnt <code>MultiEntitlement</code> associated with the limits
	 * @param amount the amount under consideration for deletion
	 * @param currencyCode the currency code assigned to <code>amount</code>
	 * @param transactionDate the date of the transaction
	 *    under consideration
         *
	 * @exception EntitlementException if an error occurs during the entitlement check or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
    public void checkLimitsDeleteConsumer(int profileID, int submitterID, MultiEntitlement multiEnt,
		BigDecimal amount, String currencyCode, Date transactionDate, String channelId, int channelGroupId)
		throws EntitlementException {

		// Multi-entitlement delete in currencyCode. The member is resolved by the PROFILE test and
		// reused for the submitter.
		EntitlementGroupMember member = new EntitlementGroupMember();
		member.setId(String.valueOf(profileID));
		member.setMemberType("USER");
		member.setMemberSubType("1");
		member.setChannelId(channelId);

		String ent_sys_type = entitlementsAdminService.getEntSystemType(channelGroupId);
		if("PROFILE".equalsIgnoreCase(ent_sys_type)){
			member.setUsingEntProfile(true);
			member.setEntitlementGroupId(channelGroupId);
		}else{
			_eadapter.getMember(member);
		}

		//first flow
		_eadapter.checkLimitsDelete(member, multiEnt, amount, currencyCode, transactionDate);
		if (profileID == submitterID) {
			return;
		}
		//second flow
		member.setId(String.valueOf(submitterID));
		_eadapter.checkLimitsDelete(member, multiEnt, amount, currencyCode, transactionDate);
	}

        /**
	 * Combines the two given limits: all entries of the primary limits plus
	 * the entries of the secondary limits that are not already contained.
	 *
	 * @param primaryLimits Limits returned for member1
	 * @param secondaryLimits Limits returned for member 2
	 * @return the combined limits
	 */
        private Limits mergeLimits(Limits primaryLimits, Limits secondaryLimits) {
        
            // This is a union with the primary entries first. A secondary entry for which contains
            // is true is skipped. Example: primary {A,B} and secondary {B,C} give {A,B,C}. Nothing
            // here compares two different limits to keep only the lower one; both stay when they
            // differ.
            if (primaryLimits == null) return secondaryLimits;
            if (secondaryLimits == null) return primaryLimits;
            Limits retLimits = new Limits();
            //Pick up all entries from the primary limits
            retLimits.addAll(primaryLimits);
            //Add the entries of the secondary limits that are not already present
            Iterator iter = secondaryLimits.iterator();
            // contains is tested against retLimits as it grows, so an entry repeated in the
            // secondary limits, such as {C,C}, is added only once.
            while (iter.hasNext()) {
                Object obj = iter.next();
                if (!retLimits.contains(obj)) {
                    retLimits.add(obj);
                }
            }
            return retLimits;

        }

	/**
	 * Determines whether the specified RequiresApprovalBean is valid.
	 *
	 * @param beanToTest the bean to be tested
	 * @return true if beanToTest is valid, false otherwise
	 */
	public boolean checkRequiresApprovalIsValid( RequiresApprovalBean beanToTest )
	{
		return _eadapter.checkRequiresApprovalIsValid( beanToTest );
	}

	/**
	 * Determines whether or not the specified Member has sufficient limits to
	 * perform a delete operation, as determined by a lookup using the
	 * configured Entitlement Adapter. The
	 * monetary amount to be processed is in the currency specified by
	 * <code>currencyCode</code>.
	 *
	 * @param con a valid database connection
	 * @param user <code>EntitlementGroupMember</code> whose minimum and
	 *    maximum limits are to be checked
	 * @param ent <code>Entitlement</code> associated with the limits, whose
	 *    parent Operation dictates what type of Limits should be applied
	 * @param amount the amount under consideration for deletion; this number must be scaled using the base currency
	 *   scale
	 * @param currencyCode the currency code assigned to <code>amount</code>
	 * @param transactionDate the date effective date of the transaction
	 *    under consideration
	 *
	 * @exception EntitlementException if an error occurs during the entitlement or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public void checkLimitsDelete( Connection con,
								   EntitlementGroupMember user,
								   Entitlement ent,
								   BigDecimal amount,
								   String currencyCode,
								   Date transactionDate) throws EntitlementException
	{
		final String thisMethod = "Entitlements.checkLimitsDelete";

		// The caller owns con; it is passed through and neither closed nor committed here.
		_eadapter.checkLimitsDelete(con, user, ent, amount, currencyCode, transactionDate);

	}


	 /**
	 * Determines whether or not the specified Member has sufficient limits to
	 * perform a delete operation. MultiEntitlement is a container for a list of Entitlements and a list
	 * of limit amounts. The <code>Limits</code> applied are of all of the Entitlements in the MultiEntitlement.
	 * The monetary amount to be processed is in the currency specified by
	 * <code>currencyCode</code>.
	 *
	 * @param con a valid database connection
	 * @param user EntitlementGroupMember whose minimum and maximum limits are being checked
	 * @param multiEnt MultiEntitlement is a container for a list of Entitlements and their limit amounts.
	 * @param amount the amount under consideration for deletion; this number must be scaled using the base currency
	 *   scale
	 * @param currencyCode the currency code assigned to <code>amount</code>
	 * @param transactionDate the date effective date of the transaction
	 *    under consideration
	 *
	 * @exception EntitlementException if an error occurs during the entitlement or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public void checkLimitsDelete( Connection con,
								   EntitlementGroupMember user,
								   MultiEntitlement multiEnt,
								   BigDecimal amount,
								   String currencyCode,
								   Date transactionDate) throws EntitlementException
	{
		final String thisMethod = "Entitlements.checkLimitsDelete";

		// The caller owns con; it is passed through and neither closed nor committed here.
		_eadapter.checkLimitsDelete(con, user, multiEnt, amount, currencyCode, transactionDate);

	}


	/**
	 * Determines whether or not the specified Member has sufficient limits to
	 * perform an add operation, as determined by a lookup using the
	 * configured Entitlement Adapter. <code>null</code> is returned if there
	 * are no limits associated with the Member for the given operation. The
	 * monetary amount to be processed is in the currency specified by
	 * <code>currencyCode</code>.
	 *
	 * @param con a valid database connection
	 * @param user <code>EntitlementGroupMember</code> whose minimum and
	 *    maximum limits are to be checked
	 * @param ent <code>Entitlement</code> associated with the limits, whose
	 *    parent Operation dictates what type of Limits should be applied
	 * @param amount the amount under consideration for addition; this number must be scaled using the base currency
	 *   scale
	 * @param currencyCode the currency code assigned to <code>amount</code>
	 * @param transactionDate the date of the transaction used for frequency
	 *    limit checking; use the current date for transactions effective
	 *    today
	 * @return updated <code>Limits</code> of the Member
	 *
	 * @exception EntitlementException if an error occurs during the entitlement or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public Limits checkLimitsAdd( Connection con,
								  EntitlementGroupMember user,
								  Entitlement ent,
								  BigDecimal amount,
								  String currencyCode,
								  Date transactionDate) throws EntitlementException
	{
		final String thisMethod = "Entitlements.checkLimitsAdd";

		// The caller owns con; it is passed through and neither closed nor committed here.
		return(_eadapter.checkLimitsAdd(con, user, ent, amount, currencyCode, transactionDate));

	}


	/**
	 * Determines whether or not the specified Member has sufficient limits to
	 * perform an add operation, as determined by a lookup using the
	 * configured Entitlement Adapter. <code>null</code> is returned if there
	 * are no limits associated with the Member for the given operation. The
	 * monetary amount to be processed is in the currency specified by
	 * <code>currencyCode</code>.
	 *
	 * @param con a valid database connection
	 * @param user <code>EntitlementGroupMember</code> whose minimum and
	 *    maximum limits are to be checked
	 * @param multiEnt MultiEntitlement is a container for a list of Entitlements and their limit amounts.
	 * @param amount the amount under consideration for addition; this number must be scaled using the base currency
	 *   scale
	 * @param currencyCode the currency code assigned to <code>amount</code>
	 * @param transactionDate the date of the transaction used for frequency
	 *    limit checking; use the current date for transactions effective
	 *    today
	 * @return updated <code>Limits</code> of the Member
	 *
	 * @exception EntitlementException if an error occurs during the entitlement or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public Limits checkLimitsAdd( Connection con,
								  EntitlementGroupMember user,
								  MultiEntitlement multiEnt,
								  BigDecimal amount,
								  String currencyCode,
								  Date transactionDate) throws EntitlementException
	{
		final String thisMethod = "Entitlements.checkLimitsAdd";

		// The caller owns con; it is passed through and neither closed nor committed here.
		return(_eadapter.checkLimitsAdd(con, user, multiEnt, amount, currencyCode, transactionDate));

	}


	/**
	 * Determines whether or not the specified Member has sufficient limits to
	 * perform an edit operation, as determined by a lookup using the
	 * configured Entitlement Adapter. <code>null</code> is returned if there
	 * are no limits associated with the Member for the given operation. The
	 * monetary amount is in the currency specified by <code>currencyCode</code>.
	 *
	 * @param con a valid database connection
	 * @param user <code>EntitlementGroupMember</code> whose minimum and
	 *    maximum limits are to be checked
	 * @param ent <code>Entitlement</code> associated with the limits, whose
	 *    parent Operation dictates what type of Limits should be applied
	 * @param oldAmount the old amount of the transaction; this number must be scaled using the base currency
	 *   scale
	 * @param newAmount the new amount of the transaction; this number must be scaled using the base currency
	 *   scale
	 * @param currencyCode the currency code assigned to <code>newAmount</code> and
	 * <code>oldAmount</code>
	 * @param oldDate the old date of the transaction; use <code>null</code>
	 *    if irrelevant
	 * @param newDate the new date of the transaction
	 * @return updated <code>Limits</code> of the Member
	 *
	 * @exception EntitlementException if an error occurs during the entitlement or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public Limits checkLimitsEdit( Connection con,
								   EntitlementGroupMember user,
								   Entitlement ent,
								   BigDecimal oldAmount,
								   BigDecimal newAmount,
								   String currencyCode,
								   Date oldDate,
								   Date newDate) throws EntitlementException
	{
		final String thisMethod = "Entitlements.checkLimitsEdit";

		// The caller owns con; it is passed through and neither closed nor committed here.
		return(_eadapter.checkLimitsEdit(con, user, ent, oldAmount, newAmount, currencyCode, oldDate, newDate));

	}


	/**
	 * Determines whether or not the specified Member has sufficient limits to
	 * perform an edit operation, as determined by a lookup using the
	 * configured Entitlement Adapter. <code>null</code> is returned if there
	 * are no limits associated with the Member for the given operation. The
	 * monetary amount is in the currency specified by <code>currencyCode</code>.
	 *
	 * @param con a valid database connection
	 * @param user <code>EntitlementGroupMember</code> whose minimum and
	 *    maximum limits are to be checked
	 * @param multiEnt MultiEntitlement is a container for a list of Entitlements and their limit amounts.
	 * @param oldAmount the old amount of the transaction; this number must be scaled using the base currency
	 *   scale
	 * @param newAmount the new amount of the transaction; this number must be scaled using the base currency
	 *   scale
	 * @param currencyCode the currency code assigned to <code>newAmount</code> and
	 * <code>oldAmount</code>
	 * @param oldDate the old date of the transaction; use <code>null</code>
	 *    if irrelevant
	 * @param newDate the new date of the transaction
	 * @return updated <code>Limits</code> of the Member
	 *
	 * @exception EntitlementException if an error occurs during the entitlement or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public Limits checkLimitsEdit( Connection con,
								   EntitlementGroupMember user,
								   MultiEntitlement multiEnt,
								   BigDecimal oldAmount,
								   BigDecimal newAmount,
								   String currencyCode,
								   Date oldDate,
								   Date newDate) throws EntitlementException
	{
		final String thisMethod = "Entitlements.checkLimitsEdit";

		// The caller owns con; it is passed through and neither closed nor committed here.
		return(_eadapter.checkLimitsEdit(con, user, multiEnt, oldAmount, newAmount, currencyCode, oldDate, newDate));

	}

	/**
	 * Determines whether or not the entitlement group of the consumer
	 * has minLimit less or higher than the targeted max limit as specified
	 * in the entitlement group of the submitter.
	 * We specify the limits for two members and get the most restrictive one to process further.
	 * If any of these max limit or min limit exceeds, we throw an EntitlementException.
	 * There is no frequency limit for consumer.
	 * If the same entitlement group is used for both consumer and submitter, we only specify one
	 * EntitlementGroupMember as parameter and check for its limits.
	 *
	 * @param con a valid database connection
	 * @param profileID Profile ID of the consumer member
	 * @param submitterID Profile ID of the submitter member
	 * @param ent <code>Entitlement</code> associated with the limits
	 * @param amount the amount under consideration for addition
	 * @param currencyCode the currency code assigned to <code>amount</code>
	 * @param transactionDate the date of the transaction
	 *    under consideration
	 * @param channelId the channel id
	 * @param groupId the identifier of entitlement group
	 * @return Most restrictive limits that the user should follow
	 *
	 * @exception EntitlementException if an error occurs during the entitlement check or if the
	 * operation performed on an account or accountgroup exceeds the max or min limit
	 */
	public Limits checkLimitsAddConsumer(Connection con, int profileID, int submitterID, Entitlement ent,
										 BigDecimal amount, String currencyCode, Date transactionDate,
										 String channelId, int groupId) throws EntitlementException {
		// Connection variant. The same connection is used for both members' checks and is neither
		// closed nor committed here. groupId serves the PROFILE test just as channelGroupId does
		// elsewhere.
		EntitlementGroupMember member = new EntitlementGroupMember();
		member.setId(String.valueOf(profileID));
		member.setMemberType("USER");
		member.setMemberSubType("1");
		member.setChannelId(channelId);

		String ent_sys_type = entitlementsAdminService.getEntSystemType(groupId);
		if("PROFILE".equalsIgnoreCase(ent_sys_type)){
			member.setUsingEntProfile(true);
			member.setEntitlementGroupId(groupId);
		}else{
			_eadapter.getMember(member);
		}


		//first flow
		Limits primaryLimits = _eadapter.checkLimitsAdd(con, member, ent, amount, currencyCode, transactionDate);
		// Equal ids give a single check with no merge.
		if (profileID == submitterID) {
			return primaryLimits;
		}
		//second flow
		member.setId(String.valueOf(submitterID));
		Limits secondaryLimits = _eadapter.checkLimitsAdd(con, member, ent, amount, currencyCode, transactionDate);

		// The consumer's entries come first, followed by the submitter's entries not already
		// present.
		return mergeLimits(primaryLimits, secondaryLimits);
	}

	/**
	 * Determines whether or not the entitlement group of the consumer
	 * has minLimit less or higher than the targeted max limit as specified
	 * in the entitlement group of the submitter.
	 * We specify the limits for two members and get the most restrictive one to process further.
	 * If any of these max limit or min limit exceeds, we throw an EntitlementException.
	 * There is no frequency limit for consumer.
	 * If the same entitlement group is used for both consumer and submitter, we only specify one
	 * EntitlementGroupMember as parameter and check for its limits.
	 *
	 * @param con a valid database connection
	 * @param profileID Profile ID of the consumer member
	 * @param submitterID Profile ID of the submitter member
	 * @param multiEnt <code>MultiEntitlement</code> associated with the limits
	 * @param amount the amount under consideration for addition
	 * @param currencyCode the currency code assigned to <code>amount</code>
	 * @param transactionDate the date of the transaction
	 *    under consideration
	 * @param channelId the channel id
	 * @param groupId the identifier of entitlement group
	 * @return Most restrictive limits that the user should follow
	 *
	 * @exception EntitlementException if an error occurs during the entitlement check or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public Limits checkLimitsAddConsumer(Connection con, int profileID, int submitterID, MultiEntitlement multiEnt,
										 BigDecimal amount, String currencyCode, Date transactionDate,
										 String channelId, int groupId) throws EntitlementException {
		// This is the multi-entitlement form of the connection add check. Both checks use con, and
		// the submitter reuses the consumer's member object.
		EntitlementGroupMember member = new EntitlementGroupMember();
		member.setId(String.valueOf(profileID));
		member.setMemberType("USER");
		member.setMemberSubType("1");
		member.setChannelId(channelId);

		String ent_sys_type = entitlementsAdminService.getEntSystemType(groupId);
		if("PROFILE".equalsIgnoreCase(ent_sys_type)){
			member.setUsingEntProfile(true);
			member.setEntitlementGroupId(groupId);
		}else{
			_eadapter.getMember(member);
		}

		//first flow
		Limits primaryLimits = _eadapter.checkLimitsAdd(con, member, multiEnt, amount, currencyCode, transactionDate);
		if (profileID == submitterID) {
			return primaryLimits;
		}
		//second flow
		member.setId(String.valueOf(submitterID));
		Limits secondaryLimits = _eadapter.checkLimitsAdd(con, member, multiEnt, amount, currencyCode, transactionDate);

		return mergeLimits(primaryLimits, secondaryLimits);
	}

	/**
	 * Determines whether or not the entitlement group of the consumer
	 * has minLimit less or higher than the targeted max limit as specified
	 * in the entitlement group of the submitter.
	 * We specify the limits for two members and get the most restrictive one to process further.
	 * If any of these max limit or min limit exceeds, we throw an EntitlementException.
	 * There is no frequency limit for consumer.
	 * If the same entitlement group is used for both consumer and submitter, we only specify one
	 * EntitlementGroupMember as parameter and check for its limits.
	 *
	 * @param con a valid database connection
	 * @param profileID Profile ID of the consumer member
	 * @param submitterID Profile ID of the submitter member
	 * @param ent <code>Entitlement</code> associated with the limits
	 * @param oldAmount the amount under consideration for deletion
	 * @param newAmount the amount under consideration for addition
	 * @param currencyCode the currency code assigned to <code>newAmount</code> and
	 * <code>oldAmount</code>
	 * @param oldTransactionDate the date of the transaction
	 *    under consideration for deletion
	 * @param newTransactionDate the date of the transaction
	 *    under consideration for addition
	 * @param channelId the channel id
	 * @param groupId the identifier of entitlement group
	 * @return Most restrictive limits that the user should follow
	 *
	 * @exception EntitlementException if an error occurs during the entitlement check or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public Limits checkLimitsEditConsumer(Connection con, int profileID, int submitterID, Entitlement ent,
										  BigDecimal oldAmount, BigDecimal newAmount, String currencyCode,
										  Date oldTransactionDate, Date newTransactionDate, String channelId,
										  int groupId) throws EntitlementException {
		// Connection edit check. con goes to both checks, and the member is resolved once by the
		// PROFILE test on groupId.
		EntitlementGroupMember member = new EntitlementGroupMember();
		member.setId(String.valueOf(profileID));
		member.setMemberType("USER");
		member.setMemberSubType("1");
		member.setChannelId(channelId);

		String ent_sys_type = entitlementsAdminService.getEntSystemType(groupId);
		if("PROFILE".equalsIgnoreCase(ent_sys_type)){
			member.setUsingEntProfile(true);
			member.setEntitlementGroupId(groupId);
		}else{
			_eadapter.getMember(member);
		}

		//first flow
		Limits primaryLimits = _eadapter.checkLimitsEdit(con, member, ent, oldAmount, newAmount, currencyCode,
			oldTransactionDate, newTransactionDate);
		// With equal ids, one edit check runs and its Limits are returned unmerged.
		if (profileID == submitterID) {
			return primaryLimits;
		}
		//second flow
		member.setId(String.valueOf(submitterID));
		Limits secondaryLimits = _eadapter.checkLimitsEdit(con, member, ent, oldAmount, newAmount,
			currencyCode, oldTransactionDate, newTransactionDate);

		return mergeLimits(primaryLimits, secondaryLimits);
	}

	/**
	 * Determines whether or not the entitlement group of the consumer
	 * has minLimit less or higher than the targeted max limit as specified
	 * in the entitlement group of the submitter.
	 * We specify the limits for two members and get the most restrictive one to process further.
	 * If any of these max limit or min limit exceeds, we throw an EntitlementException.
	 * There is no frequency limit for consumer.
	 * If the same entitlement group is used for both consumer and submitter, we only specify one
	 * EntitlementGroupMember as parameter and check for its limits.
	 *
	 * @param con a valid database connection
	 * @param profileID Profile ID of the consumer member
	 * @param submitterID Profile ID of the submitter member
	 * @param multiEnt <code>MultiEntitlement</code> associated with the limits
	 * @param oldAmount the amount under consideration for deletion
	 * @param newAmount the amount under consideration for addition
	 * @param currencyCode the currency code assigned to <code>newAmount</code> and
	 * <code>oldAmount</code>
	 * @param oldTransactionDate the date of the transaction
	 *    under consideration for deletion
	 * @param newTransactionDate the date of the transaction
	 *    under consideration for addition
	 * @param channelId the channel id
	 * @param groupId the identifier of entitlement group
	 * @return Most restrictive limits that the user should follow
	 *
	 * @exception EntitlementException if an error occurs during the entitlement check or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public Limits checkLimitsEditConsumer(Connection con, int profileID, int submitterID, MultiEntitlement multiEnt,
									BigDecimal oldAmount, BigDecimal newAmount, String currencyCode,
									Date oldTransactionDate, Date newTransactionDate, String channelId, int groupId)
			throws EntitlementException {

		// This is the multi-entitlement form of the connection edit check. The flow and member
		// reuse match the single-entitlement form.
		EntitlementGroupMember member = new EntitlementGroupMember();
		member.setId(String.valueOf(profileID));
		member.setMemberType("USER");
		member.setMemberSubType("1");
		member.setChannelId(channelId);

		String ent_sys_type = entitlementsAdminService.getEntSystemType(groupId);
		if("PROFILE".equalsIgnoreCase(ent_sys_type)){
			member.setUsingEntProfile(true);
			member.setEntitlementGroupId(groupId);
		}else{
			_eadapter.getMember(member);
		}

		//first flow
		Limits primaryLimits = _eadapter.checkLimitsEdit(con, member, multiEnt, oldAmount, newAmount, currencyCode,
			oldTransactionDate, newTransactionDate);
		if (profileID == submitterID) {
			return primaryLimits;
		}
		//second flow
		member.setId(String.valueOf(submitterID));
		Limits secondaryLimits = _eadapter.checkLimitsEdit(con, member, multiEnt, oldAmount, newAmount,
			currencyCode, oldTransactionDate, newTransactionDate);

		return mergeLimits(primaryLimits, secondaryLimits);
	}



	/**
	 * Determines whether or not the entitlement group of the consumer
	 * has minLimit less or higher than the targeted max limit as specified
	 * in the entitlement group of the submitter.
	 * We specify the limits for two members and get the most restrictive one to process further.
	 * If any of these max limit or min limit exceeds, we throw an EntitlementException.
	 * There is no frequency limit for consumer.
	 * If the same entitlement group is used for both consumer and submitter, we only specify one
	 * EntitlementGroupMember as parameter and check for its limits.
	 *
	 * @param con a valid database connection
	 * @param profileID Profile ID of the consumer member
	 * @param submitterID Profile ID of the submitter member
	 * @param ent <code>Entitlement</code> associated with the limits
	 * @param amount the amount under consideration for deletion
	 * @param currencyCode the currency code assigned to <code>amount</code>
	 * @param transactionDate the date of the transaction
	 *    under consideration
	 * @param channelId the channel id
	 * @param groupId the identifier of entitlement group
	 *
	 * @exception EntitlementException if an error occurs during the entitlement check or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public void checkLimitsDeleteConsumer(Connection con, int profileID, int submitterID, Entitlement ent,
										  BigDecimal amount, String currencyCode, Date transactionDate,
										  String channelId, int groupId) throws EntitlementException {

		// Connection delete check. Nothing is returned, and con is used for both checks and is
		// left open.
		EntitlementGroupMember member = new EntitlementGroupMember();
		member.setId(String.valueOf(profileID));
		member.setMemberType("USER");
		member.setMemberSubType("1");
		member.setChannelId(channelId);

		String ent_sys_type = entitlementsAdminService.getEntSystemType(groupId);
		if("PROFILE".equalsIgnoreCase(ent_sys_type)){
			member.setUsingEntProfile(true);
			member.setEntitlementGroupId(groupId);
		}else{
			_eadapter.getMember(member);
		}

		//first flow
		_eadapter.checkLimitsDelete(con, member, ent, amount, currencyCode, transactionDate);
		if (profileID == submitterID) {
			return;
		}
		//second flow
		member.setId(String.valueOf(submitterID));
		_eadapter.checkLimitsDelete(con, member, ent, amount, currencyCode, transactionDate);
	}

	/**
	 * Determines whether or not the entitlement group of the consumer
	 * has minLimit less or higher than the targeted max limit as specified
	 * in the entitlement group of the submitter.
	 * We specify the limits for two members and get the most restrictive one to process further.
	 * If any of these max limit or min limit exceeds, we throw an EntitlementException.
	 * There is no frequency limit for consumer.
	 * If the same entitlement group is used for both consumer and submitter, we only specify one
	 * EntitlementGroupMember as parameter and check for its limits.
	 *
	 * @param con a valid database connection
	 * @param profileID Profile ID of the consumer member
	 * @param submitterID Profile ID of the submitter member
	 * @param multiEnt <code>MultiEntitlement</code> associated with the limits
	 * @param amount the amount under consideration for deletion
	 * @param currencyCode the currency code assigned to <code>amount</code>
	 * @param transactionDate the date of the transaction
	 *    under consideration
	 * @param channelId the channel id
	 * @param groupId the identifier of entitlement group
	 *
	 * @exception EntitlementException if an error occurs during the entitlement check or if the operation performed on
	 * an account or accountgroup exceeds the max or min limit
	 */
	public void checkLimitsDeleteConsumer(Connection con, int profileID, int submitterID, MultiEntitlement multiEnt,
										  BigDecimal amount, String currencyCode, Date transactionDate,
										  String channelId, int groupId) throws EntitlementException {

		// Multi-entitlement connection delete. The submitter is checked only when the ids differ.
		EntitlementGroupMember member = new EntitlementGroupMember();
		member.setId(String.valueOf(profileID));
		member.setMemberType("USER");
		member.setMemberSubType("1");
		member.setChannelId(channelId);

		String ent_sys_type = entitlementsAdminService.getEntSystemType(groupId);
		if("PROFILE".equalsIgnoreCase(ent_sys_type)){
			member.setUsingEntProfile(true);
			member.setEntitlementGroupId(groupId);
		}else{
			_eadapter.getMember(member);
		}

		//first flow
		_eadapter.checkLimitsDelete(con, member, multiEnt, amount, currencyCode, transactionDate);
		if (profileID == submitterID) {
			return;
		}
		//second flow
		member.setId(String.valueOf(submitterID));
		_eadapter.checkLimitsDelete(con, member, multiEnt, amount, currencyCode, transactionDate);
	}
}
