package com.galtezo.services.entitlements;

import com.galtezo.accountgroups.adapter.interfaces.AccountGroupAdapter;
import com.galtezo.beans.SecureUser;
import com.galtezo.beans.accountgroups.BusinessAccountGroup;
import com.galtezo.beans.accounts.Account;
import com.galtezo.beans.accounts.Accounts;
import com.galtezo.beans.ach.ACHCompany;
import com.galtezo.beans.bankemployee.BankEmployee;
import com.galtezo.beans.bankemployee.BankEmployees;
import com.galtezo.beans.business.Business;
import com.galtezo.beans.business.ServicesPackage;
import com.galtezo.beans.business.ServicesPackages;
import com.galtezo.beans.cashcon.LocationSearchResult;
import com.galtezo.beans.disbursement.DisbursementAccount;
import com.galtezo.beans.lockbox.LockboxAccount;
import com.galtezo.beans.positivepay.PPayAccount;
import com.galtezo.beans.positivepay.PPayCheckRecord;
import com.galtezo.beans.requiresapproval.ReqApprTypePropertyLists;
import com.galtezo.beans.requiresapproval.RequiresApprovalBean;
import com.galtezo.beans.requiresapproval.RequiresApprovalSearchBean;
import com.galtezo.beans.user.BusinessEmployee;
import com.galtezo.beans.user.User;
import com.galtezo.beans.user.Users;
import com.galtezo.beans.wiretransfers.WireTransfer;
import com.galtezo.csil.beans.entitlements.Entitlement;
import com.galtezo.csil.beans.entitlements.EntitlementAdmin;
import com.galtezo.csil.beans.entitlements.EntitlementAdmins;
import com.galtezo.csil.beans.entitlements.EntitlementGroup;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMembers;
import com.galtezo.csil.beans.entitlements.EntitlementGroupProperties;
import com.galtezo.csil.beans.entitlements.EntitlementGroups;
import com.galtezo.csil.beans.entitlements.EntitlementNotificationBridge;
import com.galtezo.csil.beans.entitlements.EntitlementProfile;
import com.galtezo.csil.beans.entitlements.EntitlementTypePropertyList;
import com.galtezo.csil.beans.entitlements.EntitlementTypePropertyLists;
import com.galtezo.csil.beans.entitlements.Entitlements;
import com.galtezo.csil.beans.entitlements.Limit;
import com.galtezo.csil.beans.entitlements.LimitTypePropertyList;
import com.galtezo.csil.beans.entitlements.LimitTypePropertyLists;
import com.galtezo.csil.beans.entitlements.Limits;
import com.galtezo.csil.beans.entitlements.MultiEntitlement;
import com.galtezo.csil.beans.entitlements.ObjectTypePropertyList;
import com.galtezo.csil.beans.entitlements.TypePropertyList;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementAdapter;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementCachedAdapter;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementsSetting;
import com.galtezo.services.entitlements.interfaces.EntitlementsAdminService;
import com.galtezo.services.entitlements.interfaces.EntitlementsProfileService;
import com.galtezo.services.entitlements.interfaces.EntitlementsService;
import com.galtezo.services.fx.interfaces.ForeignExchangeService;
import com.galtezo.util.beans.accountgroups.BusinessAccountGroupException;
import com.galtezo.util.db.DBCookie;
import com.galtezo.util.db.ReopenableDBCookie;
import com.sap.banking.common.cache.interfaces.ICacheService;
import com.sap.banking.common.constants.CacheConstants;
import com.sap.banking.configuration.services.ApprovalConfigServices;
import com.sap.banking.entitlements.exception.EntitlementsException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class EntitlementsAdminServiceImpl implements EntitlementsAdminService {
	/**
	 * Cached entitlement adapter that nearly every method here delegates to; getEntitlementAdapter
	 * hands this same instance to callers, so work done through either path shares one cache.
	 */
	@Autowired
	@Qualifier("entitlementCachedAdapterImpl")
	private EntitlementCachedAdapter _eadapter;

	@Autowired
	@Qualifier("entitlementsProfileServiceRef")
	private EntitlementsProfileService entitlementsProfileService;

	/**
	 * Used only for the checkEntitlement calls in getUserIdsAllowedToView and
	 * filterEntitlementsOnAccountGroup.
	 */
	@Autowired
	@Qualifier("entitlementsServiceRef")
	private EntitlementsService entitlementsService;

	/**
	 * Resolves the account group IDs that the two-argument appendAccountGroups adds to a
	 * MultiEntitlement.
	 */
	@Autowired
	@Qualifier("accountGroupAdapterRef")
	private AccountGroupAdapter accountGroupAdapter;

	/**
	 * Supplies the limit base currency for the confirmLimitsBeforeAdd overloads that take no
	 * currency code, and the cross-restriction propagation flag.
	 */
	@Autowired
	@Qualifier("entitlementsSettingImplRef")
	private EntitlementsSetting entitlementsSetting;

	/**
	 * Backs isRequiresApprovalEnabled, which returns its setting without caching it here.
	 */
	@Autowired
	private ApprovalConfigServices approvalConfigServices;

	/**
	 * Non-cached adapter, read here only by reloadEntitlementAccountRestrictionsToCache to fetch
	 * per-account restrictions for every business at once.
	 */
	@Autowired
	@Qualifier("entitlementAdapterImpl")
	private EntitlementAdapter entitlementAdapter;

	/**
	 * Cache service that holds the per-account restriction sets keyed by business ID.
	 */
	@Autowired
    public ICacheService cacheService;

	private static final Logger logger = LoggerFactory.getLogger(EntitlementsAdminServiceImpl.class);

	/**
	 * Entitlement with no object type or ID; a member who holds it passes the cross-group check in
	 * getUserIdsAllowedToView and is then given no user ID constraint (null).
	 */
	private static Entitlement ENT_VIEW_ACCROSS_GROUPS = new Entitlement("View Transactions Across Groups", null, null);

	// map key that flags that entitlement checking should be bypassed; the key
	// just has to exist.
    private static final String ENT_BYPASS = "_ENT_BYPASS";

	/**
	 * Key under which a business employee may carry its own SecureUser;
	 * getEntitlementGroupMemberForBusinessEmployee uses that entry before falling back to
	 * getSecureUser().
	 */
	private static final String BIZ_EMPLOYEE_SECURE_USER = "BIZ_EMPLOYEE_SECURE_USER";

	@Override
	public EntitlementGroup getEntitlementGroup(int entId) throws EntitlementException {

		// Goes through the caching adapter; the NoCache variants further down read the same group
		// without the cache.
		EntitlementGroup eg = _eadapter.getEntitlementGroup(entId);

		return eg;
	}

	/**
	 * The secure user and extra map are not read, so the result is the same cached lookup as the
	 * single-argument overload, with no per-user filtering.
	 */
	public EntitlementGroup getEntitlementGroup(SecureUser sUser, int entId, Map<String, Object> extra) throws EntitlementException {

		EntitlementGroup eg = _eadapter.getEntitlementGroup(entId);

		return eg;
	}

	/**
	 * Uses the adapter's NoCache lookup instead of the cached one, for callers that need the
	 * stored group rather than a cached copy.
	 */
	public EntitlementGroup getEntitlementGroupNoCache(int entId) throws EntitlementException {

		EntitlementGroup eg = _eadapter.getEntitlementGroupNoCache(entId);

		return eg;
	}

	public EntitlementGroup getEntitlementGroupNoCache(SecureUser secureUser, int entId, Map<String, Object> extraMap) throws EntitlementException {

		EntitlementGroup eg = _eadapter.getEntitlementGroupNoCache(entId);

		return eg;
	}

	/**
	 * The adapter computes the cumulative set for the group; this class adds no merging or
	 * filtering of its own.
	 */
	public Entitlements getCumulativeEntitlements(int groupId) throws EntitlementException {

		Entitlements ents = _eadapter.getCumulativeEntitlements(groupId);

		return ents;
	}

	public Entitlements getCumulativeEntitlements(SecureUser secureUser, int groupId, Map<String, Object> extraMap) throws EntitlementException {

		Entitlements ents = _eadapter.getCumulativeEntitlements(groupId);

		return ents;
	}

	/**
	 * Member-based form: the adapter works out the set from the member passed in rather than from
	 * a bare group ID.
	 */
	public Entitlements getCumulativeEntitlements(EntitlementGroupMember groupMember) throws EntitlementException {

		Entitlements ents = _eadapter.getCumulativeEntitlements(groupMember);

		return ents;
	}

	public Entitlements getCumulativeEntitlements(SecureUser secureUser, EntitlementGroupMember groupMember, Map<String, Object> extraMap)
			throws EntitlementException {

		Entitlements ents = _eadapter.getCumulativeEntitlements(groupMember);

		return ents;
	}

	/**
	 * NoCache counterpart of the member-based cumulative lookup.
	 */
	public Entitlements getCumulativeEntitlementsNoCache(EntitlementGroupMember groupMember) throws EntitlementException {

		Entitlements ents = _eadapter.getCumulativeEntitlementsNoCache(groupMember);

		return ents;
	}

	public Entitlements getCumulativeEntitlementsNoCache(SecureUser secureUser, EntitlementGroupMember groupMember, Map<String, Object> extraMap)
			throws EntitlementException {

		Entitlements ents = _eadapter.getCumulativeEntitlementsNoCache(groupMember);

		return ents;
	}

	/**
	 * NoCache counterpart of the group-based cumulative lookup.
	 */
	public Entitlements getCumulativeEntitlementsNoCache(int groupId) throws EntitlementException {

		Entitlements ents = _eadapter.getCumulativeEntitlementsNoCache(groupId);

		return ents;
	}

	public Entitlements getCumulativeEntitlementsNoCache(SecureUser sUser, int groupId, Map<String, Object> extra) throws EntitlementException {

		Entitlements ents = _eadapter.getCumulativeEntitlementsNoCache(groupId);

		return ents;
	}

	/**
	 * egs starts as null only to be overwritten, so whatever the adapter returns, null included,
	 * reaches the caller.
	 */
	public EntitlementGroups getTopEntitlementGroups() throws EntitlementException {

		EntitlementGroups egs = null;
		egs = _eadapter.getTopEntitlementGroups();

		return egs;
	}

	/**
	 * Limits the top-level groups to those of one service bureau, as selected by the adapter.
	 */
	public EntitlementGroups getTopEntitlementGroupsBySvcBureau(int svcBureauId) throws EntitlementException {

		EntitlementGroups egs = null;
		egs = _eadapter.getTopEntitlementGroupsBySvcBureau(svcBureauId);

		return egs;
	}

	public EntitlementGroups getTopEntitlementGroupsBySvcBureau(SecureUser secureUser, int svcBureauId, Map<String, Object> extraMap)
			throws EntitlementException {

		EntitlementGroups egs = null;
		egs = _eadapter.getTopEntitlementGroupsBySvcBureau(svcBureauId);

		return egs;
	}

	/**
	 * The member is passed to the adapter together with the group ID, unlike the Unsafe overloads
	 * below, which take only the group or target member.
	 */
	@Override
	public Entitlements getRestrictedEntitlements(EntitlementGroupMember member, int groupId) throws EntitlementException {

		Entitlements ents = null;
		ents = _eadapter.getRestrictedEntitlements(member, groupId);

		return ents;
	}

	/**
	 * Unsafe forms pass no operating member at all, so nothing about the caller reaches the
	 * adapter; removeEntitlementsAndLimitsForObjectUnsafe relies on these.
	 */
	public Entitlements getRestrictedEntitlementsUnsafe(int groupId) throws EntitlementException {

		Entitlements ents = null;
		ents = _eadapter.getRestrictedEntitlementsUnsafe(groupId);

		return ents;
	}

	public Entitlements getRestrictedEntitlementsUnsafe(SecureUser secureUser, int groupId, Map<String, Object> extraMap) throws EntitlementException {

		Entitlements ents = null;
		ents = _eadapter.getRestrictedEntitlementsUnsafe(groupId);

		return ents;
	}

	/**
	 * Member-targeted Unsafe lookup used by the object cleanup to read each member's restrictions.
	 */
	public Entitlements getRestrictedEntitlementsUnsafe(EntitlementGroupMember memberToList) throws EntitlementException {

		Entitlements ents = null;
		ents = _eadapter.getRestrictedEntitlementsUnsafe(memberToList);

		return ents;
	}

	public Entitlements getRestrictedEntitlementsUnsafe(SecureUser secureUser, EntitlementGroupMember memberToList, Map<String, Object> extraMap)
			throws EntitlementException {

		Entitlements ents = null;
		ents = _eadapter.getRestrictedEntitlementsUnsafe(memberToList);

		return ents;
	}

	/**
	 * Direct children only; the recursive member walks, searchRestrictedEntitlements, searchLimits
	 * and the object cleanup all call this once per level to descend the tree.
	 */
	public EntitlementGroups getChildrenEntitlementGroups(int parentID) throws EntitlementException {

		EntitlementGroups groups = _eadapter.getChildrenEntitlementGroups(parentID);

		return groups;
	}

	public EntitlementGroups getChildrenEntitlementGroups(SecureUser secureUser, int parentID, Map<String, Object> extraMap) throws EntitlementException {

		EntitlementGroups groups = _eadapter.getChildrenEntitlementGroups(parentID);

		return groups;
	}

	/**
	 * Returns a single EntitlementGroup rather than a list and threads the caller's reopenable DB
	 * cookie through to the adapter.
	 */
	public EntitlementGroup getChildrenEntitlementGroups(int parentID, ReopenableDBCookie dbCookie) throws EntitlementException {

		EntitlementGroup group = _eadapter.getChildrenEntitlementGroups(parentID, dbCookie);

		return group;
	}

	public EntitlementGroup getChildrenEntitlementGroups(SecureUser secureUser, int parentID, ReopenableDBCookie dbCookie, Map<String, Object> extraMap)
			throws EntitlementException {

		EntitlementGroup group = _eadapter.getChildrenEntitlementGroups(parentID, dbCookie);

		return group;
	}

	/**
	 * Children of the parent filtered by group type; setBusinessEntitleData uses it with
	 * "Business" to find the company group under a business admin group.
	 */
	@Override
	public EntitlementGroups getChildrenByGroupType(int parentID, String type) throws EntitlementException {

		EntitlementGroups groups = _eadapter.getChildrenByGroupType(parentID, type);

		return groups;
	}

	@Override
	public EntitlementGroups getChildrenByGroupType(SecureUser secureUser, int parentID, String type, Map<String, Object> extraMap)
			throws EntitlementException {

		EntitlementGroups groups = _eadapter.getChildrenByGroupType(parentID, type);

		return groups;
	}

	/**
	 * DBCookie variant returning one EntitlementGroup instead of a list.
	 */
	@Override
	public EntitlementGroup getChildrenByGroupType(int parentId, String type, DBCookie cookie) throws EntitlementException {

		EntitlementGroup group = _eadapter.getChildrenByGroupType(parentId, type, cookie);

		return group;
	}

	public EntitlementGroup getChildrenByGroupType(SecureUser secureUser, int parentId, String type, DBCookie cookie, Map<String, Object> extraMap)
			throws EntitlementException {

		EntitlementGroup group = _eadapter.getChildrenByGroupType(parentId, type, cookie);

		return group;
	}

	/**
	 * All groups of one type, without a parent or service bureau restriction.
	 */
	public EntitlementGroups getEntitlementGroupsByType(String type) throws EntitlementException {

		EntitlementGroups groups = _eadapter.getEntitlementGroupsByType(type);

		return groups;
	}

	@Override
	public EntitlementGroups getEntitlementGroupsByType(SecureUser secureUser, String type, Map<String, Object> extraMap) throws EntitlementException {

		EntitlementGroups groups = _eadapter.getEntitlementGroupsByType(type);

		return groups;
	}

	/**
	 * Looks up the ancestor of the given group that has the requested group type, as resolved by
	 * the adapter.
	 */
	public EntitlementGroup getParentGroupByGroupType(int groupId, String groupType) throws EntitlementException {

		return _eadapter.getParentGroupByGroupType(groupId, groupType);
	}

	public EntitlementGroup getParentGroupByGroupType(SecureUser secureUser, int groupId, String groupType, Map<String, Object> extraMap)
			throws EntitlementException {

		return _eadapter.getParentGroupByGroupType(groupId, groupType);
	}

	/**
	 * Type lookup narrowed to one service bureau.
	 */
	public EntitlementGroups getEntitlementGroupsByTypeAndSvcBureau(String type, int svcBureauId) throws EntitlementException {

		EntitlementGroups groups = _eadapter.getEntitlementGroupsByTypeAndSvcBureau(type, svcBureauId);

		return groups;
	}

	public EntitlementGroups getEntitlementGroupsByTypeAndSvcBureau(SecureUser secureUser, String type, int svcBureauId, Map<String, Object> extraMap)
			throws EntitlementException {

		EntitlementGroups groups = _eadapter.getEntitlementGroupsByTypeAndSvcBureau(type, svcBureauId);

		return groups;
	}

	/**
	 * Name, type and service bureau together identify the group; entitlementGroupExists asks the
	 * same question as a boolean.
	 */
	@Override
	public EntitlementGroup getEntitlementGroupByNameAndSvcBureau(String name, String groupType, int svcBureauId) throws EntitlementException {

		EntitlementGroup group = _eadapter.getEntitlementGroupByNameAndSvcBureau(name, groupType, svcBureauId);

		return group;
	}

	public EntitlementGroup getEntitlementGroupByNameAndSvcBureau(SecureUser secureUser, String name, String groupType, int svcBureauId,
			Map<String, Object> extraMap) throws EntitlementException {

		EntitlementGroup group = _eadapter.getEntitlementGroupByNameAndSvcBureau(name, groupType, svcBureauId);

		return group;
	}

	/**
	 * Compressed and cumulative limit methods differ only in which adapter method they call; how
	 * the two views differ is decided by the adapter.
	 */
	public Limits getCompressedLimits(int groupId) throws EntitlementException {

		Limits toReturn = _eadapter.getCompressedLimits(groupId);

		return toReturn;
	}

	public Limits getCompressedLimits(SecureUser secureUser, int groupId, Map<String, Object> extraMap) throws EntitlementException {

		Limits toReturn = _eadapter.getCompressedLimits(groupId);

		return toReturn;
	}

	public Limits getCumulativeLimits(int groupId) throws EntitlementException {

		Limits l = _eadapter.getCumulativeLimits(groupId);

		return l;
	}

	public Limits getCumulativeLimits(SecureUser secureUser, int groupId, Map<String, Object> extraMap) throws EntitlementException {

		Limits l = _eadapter.getCumulativeLimits(groupId);

		return l;
	}

	/**
	 * Member-based compressed limits.
	 */
	public Limits getCompressedLimits(EntitlementGroupMember member) throws EntitlementException {

		Limits toReturn = _eadapter.getCompressedLimits(member);

		return toReturn;
	}

	public Limits getCompressedLimits(SecureUser secureUser, EntitlementGroupMember member, Map<String, Object> extraMap) throws EntitlementException {

		Limits toReturn = _eadapter.getCompressedLimits(member);

		return toReturn;
	}

	/**
	 * Member-based cumulative limits.
	 */
	public Limits getCumulativeLimits(EntitlementGroupMember member) throws EntitlementException {

		Limits l = _eadapter.getCumulativeLimits(member);

		return l;
	}

	public Limits getCumulativeLimits(SecureUser secureUser, EntitlementGroupMember member, Map<String, Object> extraMap) throws EntitlementException {

		Limits l = _eadapter.getCumulativeLimits(member);

		return l;
	}

	/**
	 * Cumulative limits that the adapter also filters by the member's restrictions.
	 */
	public Limits getCumulativeLimitsWithRestrictions(EntitlementGroupMember member) throws EntitlementException {

		Limits l = _eadapter.getCumulativeLimitsWithRestrictions(member);

		return l;
	}

	public Limits getCumulativeLimitsWithRestrictions(SecureUser secureUser, EntitlementGroupMember member, Map<String, Object> extraMap)
			throws EntitlementException {

		Limits l = _eadapter.getCumulativeLimitsWithRestrictions(member);

		return l;
	}

	/**
	 * The search Limit acts as a filter template, passed unchanged to the adapter.
	 */
	public Limits getCompressedLimits(EntitlementGroupMember user, Limit search) throws EntitlementException {

		Limits toReturn = _eadapter.getCompressedLimits(user, search);

		return toReturn;
	}

	public Limits getCompressedLimits(SecureUser secureUser, EntitlementGroupMember user, Limit search, Map<String, Object> extraMap) throws EntitlementException {

		Limits toReturn = _eadapter.getCompressedLimits(user, search);

		return toReturn;
	}

	public Limits getCumulativeLimits(EntitlementGroupMember user, Limit search) throws EntitlementException {

		Limits l = _eadapter.getCumulativeLimits(user, search);

		return l;
	}

	public Limits getCumulativeLimits(SecureUser secureUser, EntitlementGroupMember user, Limit search, Map<String, Object> extraMap) throws EntitlementException {

		Limits l = _eadapter.getCumulativeLimits(user, search);

		return l;
	}

	/**
	 * Three-party form: user is the acting member and memberToGet the member whose limits are
	 * read.
	 */
	public Limits getCompressedLimits(EntitlementGroupMember user, EntitlementGroupMember memberToGet, Limit search) throws EntitlementException {

		Limits toReturn = _eadapter.getCompressedLimits(user, memberToGet, search);

		return toReturn;
	}

	public Limits getCumulativeLimits(EntitlementGroupMember user, EntitlementGroupMember memberToGet, Limit search) throws EntitlementException {

		Limits l = _eadapter.getCumulativeLimits(user, memberToGet, search);

		return l;
	}

	/**
	 * Acting member plus a target group ID instead of a target member.
	 */
	public Limits getCompressedLimits(EntitlementGroupMember user, int groupToGet, Limit search) throws EntitlementException {

		Limits toReturn = _eadapter.getCompressedLimits(user, groupToGet, search);

		return toReturn;
	}

	public Limits getCumulativeLimits(EntitlementGroupMember user, int groupToGet, Limit search) throws EntitlementException {

		Limits l = _eadapter.getCumulativeLimits(user, groupToGet, search);

		return l;
	}

	/**
	 * The raw extra map is forwarded as is; this class puts nothing into it.
	 */
	public Limits getGroupLimits(EntitlementGroupMember member, int groupId, Limit search, HashMap extra) throws EntitlementException {

		Limits l = _eadapter.getGroupLimits(member, groupId, search, extra);

		return l;
	}

	/**
	 * Limits set on the group itself; the object cleanup scans these for entries matching the
	 * object.
	 */
	public Limits getGroupLimits(int groupId) throws EntitlementException {

		Limits l = _eadapter.getGroupLimits(groupId);

		return l;
	}

	public Limits getGroupLimits(SecureUser secureUser, int groupId, Map<String, Object> extraMap) throws EntitlementException {

		Limits l = _eadapter.getGroupLimits(groupId);

		return l;
	}

	/**
	 * Limits set on the member itself; the object cleanup scans these for each member of a group.
	 */
	public Limits getGroupLimits(EntitlementGroupMember member) throws EntitlementException {

		Limits l = _eadapter.getGroupLimits(member);

		return l;
	}

	public Limits getGroupLimits(SecureUser secureUser, EntitlementGroupMember member, Map<String, Object> extraMap) throws EntitlementException {

		Limits l = _eadapter.getGroupLimits(member);

		return l;
	}

	/**
	 * Group-level limits that the adapter also filters by the member's restrictions.
	 */
	public Limits getGroupLimitsWithRestrictions(EntitlementGroupMember member) throws EntitlementException {

		Limits l = _eadapter.getGroupLimitsWithRestrictions(member);

		return l;
	}

	public Limits getGroupLimitsWithRestrictions(SecureUser secureUser, EntitlementGroupMember member, Map<String, Object> extraMap)
			throws EntitlementException {

		Limits l = _eadapter.getGroupLimitsWithRestrictions(member);

		return l;
	}

	/**
	 * Acting member, target member, search template and extra map all pass straight through.
	 */
	public Limits getGroupLimits(EntitlementGroupMember member, EntitlementGroupMember memberToGet, Limit search, HashMap extra)
			throws EntitlementException {

		Limits l = _eadapter.getGroupLimits(member, memberToGet, search, extra);

		return l;
	}

	/**
	 * Groups of the given type that the group administers.
	 */
	public EntitlementGroups getGroupsAdministeredBy(int groupId, String groupType) throws EntitlementException {

		EntitlementGroups groups = _eadapter.getGroupsAdministeredBy(groupId, groupType);

		return groups;
	}

	public EntitlementGroups getGroupsAdministeredBy(SecureUser secureUser, int groupId, String groupType, Map<String, Object> extraMap)
			throws EntitlementException {

		EntitlementGroups groups = _eadapter.getGroupsAdministeredBy(groupId, groupType);

		return groups;
	}

	/**
	 * Member-based form of the administered-groups lookup.
	 */
	public EntitlementGroups getGroupsAdministeredBy(EntitlementGroupMember member) throws EntitlementException {

		EntitlementGroups groups = _eadapter.getGroupsAdministeredBy(member);

		return groups;
	}

	public EntitlementGroups getGroupsAdministeredBy(SecureUser secureUser, EntitlementGroupMember member, Map<String, Object> extraMap)
			throws EntitlementException {

		EntitlementGroups groups = _eadapter.getGroupsAdministeredBy(member);

		return groups;
	}

	/**
	 * Administered groups of every type.
	 */
	public EntitlementGroups getGroupsAdministeredBy(int groupId) throws EntitlementException {

		EntitlementGroups groups = _eadapter.getGroupsAdministeredBy(groupId);

		return groups;
	}

	public EntitlementGroups getGroupsAdministeredBy(SecureUser secureUser, int groupId, Map<String, Object> extraMap) throws EntitlementException {

		EntitlementGroups groups = _eadapter.getGroupsAdministeredBy(groupId);

		return groups;
	}

	/**
	 * getServicesAdminGroupId takes the first entry of this list as the services administrator.
	 */
	public EntitlementGroups getAdministratorsFor(SecureUser secureUser, int groupId, Map<String, Object> extraMap) throws EntitlementException {

		EntitlementGroups groups = _eadapter.getAdministratorsFor(groupId);

		return groups;
	}

	public EntitlementGroups getAdministratorsFor(int groupId) throws EntitlementException {

		EntitlementGroups groups = _eadapter.getAdministratorsFor(groupId);

		return groups;
	}

	/**
	 * Returns EntitlementAdmins records rather than the groups themselves.
	 */
	public EntitlementAdmins getAdminsForGroup(int groupId) throws EntitlementException {

		EntitlementAdmins admins = _eadapter.getAdminsForGroup(groupId);

		return admins;
	}

	public EntitlementAdmins getAdminsForGroup(SecureUser sUser, int groupId, Map<String, Object> extraMap) throws EntitlementException {

		EntitlementAdmins admins = _eadapter.getAdminsForGroup(groupId);

		return admins;
	}

	/**
	 * Administrator records for the member, as built by the adapter.
	 */
	public EntitlementAdmins getAdminInfoFor(EntitlementGroupMember member) throws EntitlementException {

		EntitlementAdmins admins = _eadapter.getAdminInfoFor(member);

		return admins;
	}

	public EntitlementAdmins getAdminInfoFor(SecureUser secureUser, EntitlementGroupMember member, Map<String, Object> extraMap)
			throws EntitlementException {

		EntitlementAdmins admins = _eadapter.getAdminInfoFor(member);

		return admins;
	}

	public EntitlementAdmins getAdminInfoFor(SecureUser sUser, int groupId, Map<String, Object> extra) throws EntitlementException {

		EntitlementAdmins admins = _eadapter.getAdminInfoFor(groupId);

		return admins;
	}

	public EntitlementAdmins getAdminInfoFor(int groupId) throws EntitlementException {

		EntitlementAdmins admins = _eadapter.getAdminInfoFor(groupId);

		return admins;
	}

	/**
	 * Acting member and target member form; the adapter decides what the acting member may see.
	 */
	public Entitlements getRestrictedEntitlements(EntitlementGroupMember member, EntitlementGroupMember memberToList) throws EntitlementException {

		Entitlements ents = null;
		ents = _eadapter.getRestrictedEntitlements(member, memberToList);

		return ents;
	}

	public Entitlements getRestrictedEntitlements(SecureUser secureUser, EntitlementGroupMember member, EntitlementGroupMember memberToList,
			Map<String, Object> extraMap) throws EntitlementException {

		Entitlements ents = null;
		ents = _eadapter.getRestrictedEntitlements(member, memberToList);

		return ents;
	}

	/**
	 * Used throughout this class to turn a partly filled member (ID, type, subtype) into the
	 * stored one, most of all to learn its entitlement group ID.
	 */
	@Override
	public EntitlementGroupMember getMember(EntitlementGroupMember member) throws EntitlementException {

		EntitlementGroupMember retMember = _eadapter.getMember(member);

		return retMember;
	}

	public EntitlementGroupMember getMember(SecureUser secureUser, EntitlementGroupMember member, Map<String, Object> extraMap) throws EntitlementException {

		EntitlementGroupMember retMember = _eadapter.getMember(member);

		return retMember;
	}

	/**
	 * Members of this group only; getMembersOfGroupRecursively adds those of the subgroups.
	 */
	@Override
	public EntitlementGroupMembers getMembers(int entGroupId) throws EntitlementException {

		EntitlementGroupMembers members = _eadapter.getMembers(entGroupId);

		return members;
	}

	public EntitlementGroupMembers getMembers(SecureUser secureUser, int entGroupId, Map<String, Object> extraMap) throws EntitlementException {

		EntitlementGroupMembers members = _eadapter.getMembers(entGroupId);

		return members;
	}

	/**
	 * Calls the adapter's members-including-profiles lookup; getProfileMembersOfGroupRecursively
	 * builds on it.
	 */
	public EntitlementGroupMembers getProfiles(int entGroupId) throws EntitlementException {

		EntitlementGroupMembers members = _eadapter.getMembersIncludingProfiles(entGroupId);

		return members;
	}

	public EntitlementGroupMembers getProfiles(SecureUser secureUser, int entGroupId, Map<String, Object> extraMap) throws EntitlementException {

		EntitlementGroupMembers members = _eadapter.getMembersIncludingProfiles(entGroupId);

		return members;
	}

	/**
	 * isUsingEntitlementProfiles compares this string with PROFILE, ignoring case.
	 */
	@Override
	public String getEntSystemType(int entGroupId) throws EntitlementException {

		String entSysType = _eadapter.getEntSystemType(entGroupId);

		return entSysType;
	}

	public String getEntSystemType(SecureUser sUser, int entGroupId, Map<String, Object> extra) throws EntitlementException {

		String entSysType = _eadapter.getEntSystemType(entGroupId);

		return entSysType;
	}

	/**
	 * Members of one member type that the adapter selects for cleanup.
	 */
	public EntitlementGroupMembers getMembersForCleanup(int entGroupId, String memberType) throws EntitlementException {

		EntitlementGroupMembers members = _eadapter.getMembersForCleanup(entGroupId, memberType);

		return members;
	}

	@Override
	public EntitlementGroupMembers getMembersForCleanup(SecureUser secureUser, int entGroupId, String memberType, Map<String, Object> extraMap)
			throws EntitlementException {

		EntitlementGroupMembers members = _eadapter.getMembersForCleanup(entGroupId, memberType);

		return members;
	}

	/**
	 * Count only; use getMembers when the members themselves are needed.
	 */
	public int getNumMembers(int entGroupId) throws EntitlementException {

		int numMembers = _eadapter.getNumMembers(entGroupId);

		return numMembers;
	}

	public int getNumMembers(SecureUser secureUser, int entGroupId, Map<String, Object> extraMap) throws EntitlementException {

		int numMembers = _eadapter.getNumMembers(entGroupId);

		return numMembers;
	}

	/**
	 * Property map forms match entitlement types by every name and value pair, as the adapter
	 * applies them.
	 */
	public ArrayList getEntitlementTypes(HashMap properties) throws EntitlementException {

		ArrayList list = _eadapter.getEntitlementTypes(properties);

		return list;
	}

	/**
	 * One entitlement type with its properties, looked up by operation name.
	 */
	@Override
	public EntitlementTypePropertyList getEntitlementTypeWithProperties(String operationName) throws EntitlementException {

		EntitlementTypePropertyList entType = _eadapter.getEntitlementTypeWithProperties(operationName);

		return entType;
	}

	/**
	 * generateFeatureList and createChargeableFeatureList call this with category "per package"
	 * and "chargeable".
	 */
	public EntitlementTypePropertyLists getEntitlementTypesWithProperties(String propName, String propValue) throws EntitlementException {

		EntitlementTypePropertyLists list = _eadapter.getEntitlementTypesWithProperties(propName, propValue);

		return list;
	}

	@Override
	public EntitlementTypePropertyLists getEntitlementTypesWithProperties(HashMap properties) throws EntitlementException {

		String thisMethod = "Entitlements.getEntitlementTypesWithProperties2";
		EntitlementTypePropertyLists list = _eadapter.getEntitlementTypesWithProperties(properties);

		return list;
	}

	/**
	 * Restricted, cumulative and group variants below differ in the adapter query they reach; each
	 * takes a property name and value to filter the types.
	 */
	public ArrayList getRestrictedEntitlementTypes(int entGroupId, String propName, String propValue) throws EntitlementException {

		ArrayList list = _eadapter.getRestrictedEntitlementTypes(entGroupId, propName, propValue);

		return list;
	}

	public EntitlementTypePropertyLists getRestrictedEntitlementTypesWithProperties(int entGroupId, String propName, String propValue)
			throws EntitlementException {

		EntitlementTypePropertyLists list = _eadapter.getRestrictedEntitlementTypesWithProperties(entGroupId, propName, propValue);

		return list;
	}

	/**
	 * Member-based restricted entitlement types.
	 */
	public ArrayList getRestrictedEntitlementTypes(EntitlementGroupMember member, String propName, String propValue) throws EntitlementException {

		ArrayList list = _eadapter.getRestrictedEntitlementTypes(member, propName, propValue);

		return list;
	}

	public EntitlementTypePropertyLists getRestrictedEntitlementTypesWithProperties(EntitlementGroupMember member, String propName, String propValue)
			throws EntitlementException {

		EntitlementTypePropertyLists list = _eadapter.getRestrictedEntitlementTypesWithProperties(member, propName, propValue);

		return list;
	}

	/**
	 * Cumulative entitlement types for a group.
	 */
	public ArrayList getCumulativeEntitlementTypes(int entGroupId, String propName, String propValue) throws EntitlementException {

		ArrayList list = _eadapter.getCumulativeEntitlementTypes(entGroupId, propName, propValue);

		return list;
	}

	public EntitlementTypePropertyLists getCumulativeEntitlementTypesWithProperties(int entGroupId, String propName, String propValue)
			throws EntitlementException {

		EntitlementTypePropertyLists list = _eadapter.getCumulativeEntitlementTypesWithProperties(entGroupId, propName, propValue);

		return list;
	}

	/**
	 * Member-based cumulative entitlement types.
	 */
	public ArrayList getCumulativeEntitlementTypes(EntitlementGroupMember member, String propName, String propValue) throws EntitlementException {

		ArrayList list = _eadapter.getCumulativeEntitlementTypes(member, propName, propValue);

		return list;
	}

	public EntitlementTypePropertyLists getCumulativeEntitlementTypesWithProperties(EntitlementGroupMember member, String propName, String propValue)
			throws EntitlementException {

		EntitlementTypePropertyLists list = _eadapter.getCumulativeEntitlementTypesWithProperties(member, propName, propValue);

		return list;
	}

	/**
	 * Limit type lookups mirror the entitlement type lookups above.
	 */
	public ArrayList getLimitTypes(String propName, String propValue) throws EntitlementException {

		ArrayList list = _eadapter.getLimitTypes(propName, propValue);

		return list;
	}

	public ArrayList getLimitTypes(HashMap properties) throws EntitlementException {

		ArrayList list = _eadapter.getLimitTypes(properties);

		return list;
	}

	public LimitTypePropertyList getLimitTypeWithProperties(String limitName) throws EntitlementException {

		LimitTypePropertyList limit = _eadapter.getLimitTypeWithProperties(limitName);

		return limit;
	}

	public LimitTypePropertyLists getLimitTypesWithProperties(String propName, String propValue) throws EntitlementException {

		LimitTypePropertyLists list = _eadapter.getLimitTypesWithProperties(propName, propValue);

		return list;
	}

	public LimitTypePropertyLists getLimitTypesWithProperties(HashMap properties) throws EntitlementException {

		LimitTypePropertyLists list = _eadapter.getLimitTypesWithProperties(properties);

		return list;
	}

	/**
	 * Limit types set on the group.
	 */
	public ArrayList getGroupLimitTypes(int entGroupId, String propName, String propValue) throws EntitlementException {

		ArrayList list = _eadapter.getGroupLimitTypes(entGroupId, propName, propValue);

		return list;
	}

	public LimitTypePropertyLists getGroupLimitTypesWithProperties(int entGroupId, String propName, String propValue) throws EntitlementException {

		LimitTypePropertyLists list = _eadapter.getGroupLimitTypesWithProperties(entGroupId, propName, propValue);

		return list;
	}

	public ArrayList getGroupLimitTypes(EntitlementGroupMember member, String propName, String propValue) throws EntitlementException {

		ArrayList list = _eadapter.getGroupLimitTypes(member, propName, propValue);

		return list;
	}

	public LimitTypePropertyLists getGroupLimitTypesWithProperties(EntitlementGroupMember member, String propName, String propValue)
			throws EntitlementException {

		LimitTypePropertyLists list = _eadapter.getGroupLimitTypesWithProperties(member, propName, propValue);

		return list;
	}

	/**
	 * Cumulative limit types for a group.
	 */
	public ArrayList getCumulativeLimitTypes(int entGroupId, String propName, String propValue) throws EntitlementException {

		ArrayList list = _eadapter.getCumulativeLimitTypes(entGroupId, propName, propValue);

		return list;
	}

	public LimitTypePropertyLists getCumulativeLimitTypesWithProperties(int entGroupId, String propName, String propValue) throws EntitlementException {

		LimitTypePropertyLists list = _eadapter.getCumulativeLimitTypesWithProperties(entGroupId, propName, propValue);

		return list;
	}

	public ArrayList getCumulativeLimitTypes(EntitlementGroupMember member, String propName, String propValue) throws EntitlementException {

		ArrayList list = _eadapter.getCumulativeLimitTypes(member, propName, propValue);

		return list;
	}

	public LimitTypePropertyLists getCumulativeLimitTypesWithProperties(EntitlementGroupMember member, String propName, String propValue)
			throws EntitlementException {

		LimitTypePropertyLists list = _eadapter.getCumulativeLimitTypesWithProperties(member, propName, propValue);

		return list;
	}

	/**
	 * Property list for an object type, looked up by type name.
	 */
	public ObjectTypePropertyList getObjectTypeWithProperties(String objectType) throws EntitlementException {

		ObjectTypePropertyList obj = _eadapter.getObjectTypeWithProperties(objectType);

		return obj;
	}

	/**
	 * The new Entitlements is replaced by the adapter's result, so a null from the adapter comes
	 * back as null.
	 */
	public Entitlements getPositiveEntitlements(EntitlementGroupMember groupMember, HashMap operationsObjectTypesMap, HashMap objectTypeObjectIdsMap)
			throws EntitlementException {

		Entitlements entsToReturn = new Entitlements();
		entsToReturn = _eadapter.getPositiveEntitlements(groupMember, operationsObjectTypesMap, objectTypeObjectIdsMap);

		return entsToReturn;
	}

	public ArrayList getEntitlementTypes(String propName, String propValue) throws EntitlementException {

		ArrayList list = _eadapter.getEntitlementTypes(propName, propValue);

		return list;
	}

	/**
	 * Joins the SEC code and operation with a hyphen, for example "PPD" and "Approve" give
	 * "PPD-Approve"; either argument null gives null.
	 */
	public String getACHEntitlementName(String secCode, String operationName) {

		if (secCode == null || operationName == null) {
			return null;
		}

		StringBuffer buf = new StringBuffer();
		buf.append(secCode);
		buf.append("-");
		buf.append(operationName);

		return buf.toString();
	}

	/**
	 * Same name as getACHEntitlementName plus a direction suffix, for example "PPD", "Approve",
	 * true gives "PPD-Approve (Debit)" and false gives "PPD-Approve (Credit)".
	 */
	public String getACHLimitName(String secCode, String operationName, boolean isDebit) {

		if (secCode == null || operationName == null) {
			return null;
		}

		StringBuffer buf = new StringBuffer();
		buf.append(secCode);
		buf.append("-");
		buf.append(operationName);
		if (isDebit) {
			buf.append(" (Debit)");
		} else {
			buf.append(" (Credit)");
		}

		return buf.toString();
	}

	/**
	 * Maps an SEC code to two entitlement names, element 0 and element 1; codes not listed leave
	 * both elements null.
	 */
	public String[] getACHSECEntitlementWithAddenda(String sec) {

		String[] ret = new String[2];
		// Null or empty input returns the two-element array with both entries null rather than
		// null itself.
		if (sec == null || (sec != null && sec.length() == 0)) {
			return ret;
		}

		// Uppercasing first lets "ccd" match, giving {"CCD", "CCD + Addenda"}.
		sec = sec.toUpperCase();
		// TXP and DED are searched anywhere in the code and tested before the prefix checks, so
		// "CCD TXP" yields "CCD + TXP" rather than the plain CCD pair.
		if (sec.indexOf("TXP") >= 0) {
			ret[0] = "CCD + TXP";
			ret[1] = "CCD + TXP";
		} else if (sec.indexOf("DED") >= 0) {
			ret[0] = "CCD + DED";
			ret[1] = "CCD + DED";
		} else if (sec.startsWith("ARC")) {
			ret[0] = "ARC";
			ret[1] = "ARC";
		} else if (sec.startsWith("BOC")) {
			ret[0] = "BOC";
			ret[1] = "BOC";
		} else if (sec.startsWith("CCD")) {
			ret[0] = "CCD";
			ret[1] = "CCD + Addenda";
		} else if (sec.startsWith("IAT")) {
			ret[0] = "IAT";
			ret[1] = "IAT + Addenda";
		} else if (sec.startsWith("CIE")) {
			ret[0] = "CIE";
			ret[1] = "CIE + Addenda";
		} else if (sec.startsWith("CTX")) {
			ret[0] = "CTX + Addenda";
			ret[1] = "CTX + Addenda";
		} else if (sec.startsWith("POP")) {
			ret[0] = "POP";
			ret[1] = "POP";
		} else if (sec.startsWith("PPD")) {
			ret[0] = "PPD";
			ret[1] = "PPD + Addenda";
		} else if (sec.startsWith("RCK")) {
			ret[0] = "RCK";
			ret[1] = "RCK";
		} else if (sec.startsWith("TEL")) {
			ret[0] = "TEL";
			ret[1] = "TEL";
		} else if (sec.startsWith("WEB")) {
			ret[0] = "WEB";
			ret[1] = "WEB + Addenda";
		} else if (sec.startsWith("XCK")) {
			ret[0] = "XCK";
			ret[1] = "XCK";
		}

		return ret;
	}

	/**
	 * Entitlement changes between the two times, as the adapter reports them.
	 */
	public HashSet getEntitlementChangesSince(long lastCheckTime, long currentTime) throws EntitlementException {

		HashSet entChanges = _eadapter.getEntitlementChangesSince(lastCheckTime, currentTime);

		return entChanges;
	}

    /**
     * Exposes the same cached adapter instance this service uses, so callers bypass this class's
     * overloads but share its cache.
     */
    public EntitlementCachedAdapter getEntitlementAdapter() {
        return _eadapter;
    }

	/**
	 * Restrictions tied to a channel rather than to a group or member.
	 */
	public Entitlements getRestrictedEntitlements(String channel) throws EntitlementException {
		return _eadapter.getRestrictedEntitlements(channel);
	}

	public Entitlements getRestrictedEntitlements(SecureUser sUser, String channel, Map<String, Object> extra) throws EntitlementException {
		return _eadapter.getRestrictedEntitlements(channel);
	}

	/**
	 * Same adapter call as cumulativeRequiresApprovalSettings further down.
	 */
	public RequiresApprovalBean getRequiresApprovalSettings(RequiresApprovalSearchBean searchBean) throws EntitlementException {
		RequiresApprovalBean bean = null;
		bean = _eadapter.cumulativeRequiresApprovalSettings(searchBean);
		return bean;
	}

	/**
	 * Requires-approval types matched by a property map.
	 */
	public ReqApprTypePropertyLists getReqApprTypesWithProperties(HashMap properties) throws EntitlementException {

		ReqApprTypePropertyLists list = _eadapter.getReqApprTypesWithProperties(properties);
		return list;
	}

	/**
	 * Requires-approval settings held by the member.
	 */
	public List<RequiresApprovalBean> getRequiresApprovalSettings(EntitlementGroupMember member) throws EntitlementException {
		List<RequiresApprovalBean> results = null;
		results = _eadapter.getRequiresApprovalSettings(member);
		return results;
	}

	/**
	 * Builds a new member from the session user alone, without reading the store; getMember is
	 * needed afterwards to load stored values.
	 */
	@Override
	public EntitlementGroupMember getEntitlementGroupMember(SecureUser user) throws EntitlementException {
		EntitlementGroupMember member = new EntitlementGroupMember();
		member.setId(Integer.toString(user.getProfileID()));
		// The CUSTTYPE entry of the user's map decides between a profile member and a user member.
		String custType = (String) user.get("CUSTTYPE");
		// Any of the three profile customer types or the string "7" makes a PROFILE member; a
		// missing CUSTTYPE or any other value makes a USER member.
		if (custType == null
				|| !(custType.equals(User.CUSTOMER_TYPE_ENTITLEMENT_PROFILE)
						|| custType.equals(User.CUSTOMER_TYPE_PRIMARY_ENTITLENMENT_PROFILE)
						|| custType.equals(User.CUSTOMER_TYPE_SECONDARY_ENTITLENMENT_PROFILE) || custType.equals(Integer
						.toString(7)))) {
			// a regular user
			member.setMemberType("USER");
		} else {
			member.setMemberType("PROFILE");
		}
		// The user type becomes the subtype as a decimal string, for example user type 1 gives
		// "1".
		member.setMemberSubType(Integer.toString(user.getUserType()));
		member.setEntitlementGroupId(user.getEntitlementID());
		member.setBusinessID(user.getBusinessID());

		// A positive agent profile ID becomes the agent ID together with the agent's user type;
		// otherwise the agent's user name is used as agent ID and no agent type is set.
		if (user.getAgent() != null) {
			if (user.getAgent().getProfileID() > 0) {
				member.setAgentID(String.valueOf(user.getAgent().getProfileID()));
				member.setAgentType(String.valueOf(user.getAgent().getUserType()));
			} else {
				member.setAgentID(user.getAgent().getUserName());
			}
		}
		// Channel and the profile flag are copied as well, so members built here carry more than
		// those from the User overload.
		member.setChannelId(user.getChannelType());
		member.setUsingEntProfile(user.isUsingEntProfiles());
		return member;
	}

	/**
	 * Routing number and account ID joined by buildEntitlementObjectID, for example
	 * "021000021-12345".
	 */
	@Override
	public String getEntitlementObjectId(Account account) {
		return buildEntitlementObjectID(account.getRoutingNum(), account.getID());
	}

	public String getEntitlementObjectId(LockboxAccount account) {
		return buildEntitlementObjectID(account.getRoutingNumber(), account.getAccountID());
	}

	public String getEntitlementObjectId(PPayAccount account) {
		return buildEntitlementObjectID(account.getRoutingNumber(), account.getAccountID());
	}

	/**
	 * Locations are identified by their BPW ID alone, with no routing number.
	 */
	public String getEntitlementObjectId(LocationSearchResult location) {
		return location.getLocationBPWID();
	}

	public String getEntitlementObjectId(PPayCheckRecord account) {
		return buildEntitlementObjectID(account.getRoutingNumber(), account.getAccountID());
	}

	public String getEntitlementObjectId(DisbursementAccount account) {
		return buildEntitlementObjectID(account.getRoutingNumber(), account.getAccountID());
	}

	/**
	 * ACH companies use the company ID unchanged.
	 */
	public String getEntitlementObjectId(ACHCompany company) {
		return company.getCompanyID();
	}

	/**
	 * Account groups use their numeric ID as a string, matching the "AccountGroup" object IDs that
	 * appendAccountGroups adds.
	 */
	public String getEntitlementObjectId(BusinessAccountGroup accountGroup) {
		return String.valueOf(accountGroup.getId());
	}

	/**
	 * Wires are identified by their source account.
	 */
	public String getEntitlementObjectId(WireTransfer wire) {
		return buildEntitlementObjectID(wire.getFromAccountRoutingNum(), wire.getFromAccountID());
	}

	/**
	 * Tries the three names in order; the third is read even when unset, so the result is whatever
	 * the list returns for an unset name.
	 */
	public String getPropertyValue(TypePropertyList props, String firstChoice, String secondChoice, String thirdChoice) {

		if (props.isPropertySet(firstChoice)) { // match language and country
			return props.getPropertyValue(firstChoice, 0);
		}
		if (props.isPropertySet(secondChoice)) { // match language
			return props.getPropertyValue(secondChoice, 0);
		}

		return props.getPropertyValue(thirdChoice, 0);
	}

	/**
	 * Maps a group type to the type category label, for example "Division" gives "per division";
	 * null or an unknown type gives an empty string.
	 */
	public String getTypePropertyCategoryValue(String entGroupType) {
		String categoryType = "";
		if (entGroupType != null) {
			if (entGroupType.equals("Employee")) {
				categoryType = "per bank employee";
			} else if (entGroupType.equals("ServicesPackage")) {
				categoryType = "per package";
			} else if (entGroupType.equals("BusinessAdmin")) {
				categoryType = "per business";
			} else if (entGroupType.equals("Business")) {
				categoryType = "per company";
			} else if (entGroupType.equals("Division")) {
				categoryType = "per division";
			} else if (entGroupType.equals("Group")) {
				categoryType = "per group";
			}
		}

		return categoryType;
	}

	/**
	 * Works through the properties' current-property cursor, so it leaves props pointing at the
	 * last name tried; callers reading props afterwards should set the cursor again.
	 */
	public String getPropertyValue(EntitlementGroupProperties props, String firstChoice, String secondChoice, String thirdChoice) {

		props.setCurrentProperty(firstChoice);
		if (props.getValueOfCurrentProperty() != null) {
			return props.getValueOfCurrentProperty();
		}
		props.setCurrentProperty(secondChoice);
		if (props.getValueOfCurrentProperty() != null) {
			return props.getValueOfCurrentProperty();
		}
		props.setCurrentProperty(thirdChoice);

		return props.getValueOfCurrentProperty();
	}

	/**
	 * Builds the fallback chain from the locale, for example "display name" with a fr_CA locale
	 * tries "display name_fr_CA", then "display name_fr", then "display name".
	 */
	@Override
	public String getPropertyValue(TypePropertyList props, String propertyName, Locale locale) {

		String firstChoice = getPropertyNameLanguageCountry(propertyName, locale);
		String secondChoice = getPropertyNameLanguage(propertyName, locale);

		return getPropertyValue(props, firstChoice, secondChoice, propertyName);
	}

	public String getPropertyValue(EntitlementGroupProperties props, String propertyName, Locale locale) {

		String firstChoice = getPropertyNameLanguageCountry(propertyName, locale);
		String secondChoice = getPropertyNameLanguage(propertyName, locale);

		return getPropertyValue(props, firstChoice, secondChoice, propertyName);
	}

	/**
	 * Writes to the most specific name already set and never creates a new locale-specific entry:
	 * with only "display name" set, a fr_CA value replaces the base name's value.
	 */
	public void setPropertyValue(TypePropertyList props, String propertyName, String newValue, Locale locale) {

		String firstChoice = getPropertyNameLanguageCountry(propertyName, locale);
		String secondChoice = getPropertyNameLanguage(propertyName, locale);

		if (props.isPropertySet(firstChoice)) { // match language and country
			props.clearProperty(firstChoice);
			props.addProperty(firstChoice, newValue);
		} else if (props.isPropertySet(secondChoice)) { // match language
			props.clearProperty(secondChoice);
			props.addProperty(secondChoice, newValue);
		} else {
			props.clearProperty(propertyName);
			props.addProperty(propertyName, newValue);
		}

		return;
	}

	/**
	 * Appends an underscore and the locale's language, for example "display name_en".
	 */
	public String getPropertyNameLanguage(String propertyName, Locale locale) {

		return propertyName + "_" + locale.getLanguage();
	}

	/**
	 * A locale without a country ends in an underscore, for example "display name_en_", because
	 * getCountry returns an empty string then.
	 */
	public String getPropertyNameLanguageCountry(String propertyName, Locale locale) {

		return propertyName + "_" + locale.getLanguage() + "_" + locale.getCountry();
	}

	/**
	 * Null means no constraint; an array limits the viewer to the listed user IDs.
	 */
	public String[] getUserIdsAllowedToView(SecureUser sUser, HashMap extra) throws EntitlementException {

		EntitlementGroupMember member = getEntitlementGroupMember(sUser);

		// The group lookup runs only for a non-zero business ID because of the short-circuit;
		// users outside a group of type "Group" are not constrained.
		if (sUser.getBusinessID() == 0
				|| !getEntitlementGroup(member.getEntitlementGroupId()).getEntGroupType().equalsIgnoreCase("Group")) {
			// no constraint outside of business groups
			return null;
		}

		// Holding the cross-group entitlement also lifts the constraint.
		if (entitlementsService.checkEntitlement(member, ENT_VIEW_ACCROSS_GROUPS)) {
			return null;
		}

		// Only members of the user's own group are listed, not those of its subgroups.
		EntitlementGroupMembers members = getMembers(member.getEntitlementGroupId());
		String[] userIds = new String[members.size()];

		Iterator it = members.iterator();
		int i = 0;
		while (it.hasNext()) {
			String userId = ((EntitlementGroupMember) it.next()).getId();
			userIds[i] = userId;
			i++;
		}

		return userIds;
	}

	/**
	 * Get members of specified group and all its' sub groups
	 *
	 * @param groupId
	 *            the ID of the entitlements group
	 * @return EntitlementGroupMembers a vector of the members
	 * @throws EntitlementException
	 *             if an error occurs obtaining the member information.
	 */
	public ArrayList getDescendantMembers(int groupId) throws EntitlementException {
		// Declared as ArrayList while the helper returns EntitlementGroupMembers, which the
		// compiler accepts only because that class is an ArrayList.
		return getMembersOfGroupRecursively(groupId);
	}

	/**
	 * Get only Profile members of specified group and all its' sub groups excluding UserProfile/Channel Groups
	 *
	 * @param groupId
	 *            the ID of the entitlements group
	 * @return EntitlementGroupMembers a vector of the profile members
	 * @throws EntitlementException
	 *             if an error occurs obtaining the member information.
	 */
	public ArrayList getDescendantProfiles(int groupId) throws EntitlementException {
		return getProfileMembersOfGroupRecursively(groupId);
	}

	/**
	 * Depth-first: the group's own members come first, then each child's whole subtree in child
	 * order; for group 10 with children 11 and 12, all of 11's subtree precedes 12's.
	 */
	private EntitlementGroupMembers getMembersOfGroupRecursively(int groupId) throws EntitlementException {
		EntitlementGroupMembers members = getMembers(groupId);
		EntitlementGroups childrenGroups = getChildrenEntitlementGroups(groupId);

		for (int i = 0; i < childrenGroups.size(); i++) {
			EntitlementGroup childGroup = (EntitlementGroup) childrenGroups.get(i);
			members.addAll(getMembersOfGroupRecursively(childGroup.getGroupId()));
		}

		return members;
	}

	/**
	 * Children of type UserProfile or ChannelProfile are skipped together with everything below
	 * them; the starting group itself is not checked against these types.
	 */
	private EntitlementGroupMembers getProfileMembersOfGroupRecursively(int groupId) throws EntitlementException {
		EntitlementGroupMembers members = getProfiles(groupId);
		EntitlementGroups childrenGroups = getChildrenEntitlementGroups(groupId);

		for (int i = 0; i < childrenGroups.size(); i++) {
			EntitlementGroup childGroup = (EntitlementGroup) childrenGroups.get(i);
			if (!"UserProfile".equalsIgnoreCase(childGroup.getEntGroupType())
					&& !"ChannelProfile".equalsIgnoreCase(childGroup.getEntGroupType())) {
				members.addAll(getProfileMembersOfGroupRecursively(childGroup.getGroupId()));
			}
		}

		return members;
	}

	/**
	 * Builds the entitlement group member for a business employee, treating entitlement profiles as profile members.
	 *
	 * @param businessEmployee
	 *            The business employee to build the member for.
	 * @throws EntitlementException
	 *             on error
	 */

	@Override
	public EntitlementGroupMember getEntitlementGroupMemberForBusinessEmployee(BusinessEmployee businessEmployee) throws EntitlementException {

		// Profile customer types and "7" build the member straight from the employee record with
		// subtype "1"; every other employee is resolved through a SecureUser.
		String custType = businessEmployee.getCustomerType();
		if (custType.equals(User.CUSTOMER_TYPE_ENTITLEMENT_PROFILE)
				|| custType.equals(User.CUSTOMER_TYPE_PRIMARY_ENTITLENMENT_PROFILE)
				|| custType.equals(User.CUSTOMER_TYPE_SECONDARY_ENTITLENMENT_PROFILE)
				|| custType.equals(Integer.toString(7))) {
			EntitlementGroupMember member = getEntitlementGroupMember(businessEmployee);
			member.setMemberSubType("1");
			return member;
		} else {
			// A SecureUser stored under BIZ_EMPLOYEE_SECURE_USER wins over the employee's
			// getSecureUser().
			if (businessEmployee.get(BIZ_EMPLOYEE_SECURE_USER) != null) {

				return getEntitlementGroupMember((SecureUser) businessEmployee.get(BIZ_EMPLOYEE_SECURE_USER));
			}

			return getEntitlementGroupMember(businessEmployee.getSecureUser());
		}

	}

	/**
	 * Keys are "period_index", where index is the position in the whole list, not among matches;
	 * if entry 2 matches, keys "1_2" to "4_2" all map to its display name.
	 */
	public HashMap<String, String> getDispalyNameForTransactionLimits(LimitTypePropertyLists limitTypeProps, String typeCategory, Locale aLocale) {

		int[] periods = { 1, 2, 3, 4 };
		HashMap<String, String> displayNameMap = new HashMap<String, String>();
		LimitTypePropertyList prop;
		for (int i = 0; i < limitTypeProps.size(); i++) {
			prop = (LimitTypePropertyList) limitTypeProps.get(i);
			// Only types whose category equals typeCategory get entries.
			if (prop.isPropertySet("category", typeCategory)) {
				for (int j = 0; j < periods.length; j++) {
					displayNameMap.put(periods[j] + "_" + i, getPropertyValue(prop, "display name", aLocale));
				}
			}
		}
		return displayNameMap;
	}

	/**
	 * Always builds a PROFILE member with subtype 1 from the profile's own ID and group; no agent,
	 * business or channel is set.
	 */
	public EntitlementGroupMember getEntitlementGroupMember(User entitlementProfile) {
		EntitlementGroupMember member = new EntitlementGroupMember();
		member.setId(entitlementProfile.getId());
		member.setMemberType("PROFILE");
		member.setMemberSubType(Integer.toString(1));
		member.setEntitlementGroupId(entitlementProfile.getEntitlementGroupId());
		return member;
	}

	/**
	 * Determine all the per package features available from the Entitlements engine.
	 *
	 * @return HashMap key: Entitlement Name value: Entitlement Display Name
	 */
	public HashMap generateFeatureList() {
		// Any exception ends the loop and returns the entries collected so far, an empty map at
		// worst; values are the first unlocalised "display name".
		HashMap featureList = new HashMap();
		try {
			EntitlementTypePropertyList prop = null;
			EntitlementTypePropertyLists list = getEntitlementTypesWithProperties("category", "per package");
			for (int i = 0; i < list.size(); i++) {
				prop = (EntitlementTypePropertyList) list.get(i);
				featureList.put(prop.getOperationName(), prop.getPropertyValue("display name", 0));
			}
		} catch (Exception e) {
		}
		return featureList;
	}

	/**
	 * Builds a services package, with its administrator group ID, for each entitlement group.
	 *
	 * @param entGroups
	 *            The entitlement groups to build the services packages from.
	 * @throws EntitlementException
	 *             on error
	 */
	public ServicesPackages getServicesPackages(EntitlementGroups entGroups) throws EntitlementException {
		// Each group's administrator comes from getServicesAdminGroupId, which throws when a group
		// has none, so one such group fails the whole call.
		ServicesPackages svcPackages = new ServicesPackages();
		Iterator iterator = entGroups.iterator();
		while (iterator.hasNext()) {
			EntitlementGroup entGroup = (EntitlementGroup) iterator.next();
			ServicesPackage svcPackage = new ServicesPackage();
			int adminId = getServicesAdminGroupId(entGroup.getGroupId());
			svcPackage.setEntitlementGroup(entGroup);
			svcPackage.setServicesAdminGroupId(Integer.toString(adminId));
			svcPackages.add(svcPackage);
		}
		return svcPackages;
	}

	public ServicesPackages getServicesPackages(SecureUser sUser, EntitlementGroups entGroups, Map<String, Object> extra) throws EntitlementException {
		return getServicesPackages(entGroups);
	}

	/**
	 * Gets the Administrator ID for an entitlement group.
	 *
	 * @param entGroupId
	 *            The entitlement group to find the first administrator group for.
	 * @throws EntitlementException
	 *             on error, or if no administrator group exists
	 */
	public int getServicesAdminGroupId(int entGroupId) throws EntitlementException {
		// The first administrator group in the adapter's order is taken; with none,
		// EntitlementException code 47 is thrown.
		EntitlementGroups administrators = getAdministratorsFor(entGroupId);
		if (administrators != null && administrators.size() > 0) {
			EntitlementGroup administrator = (EntitlementGroup) administrators.get(0);
			return administrator.getGroupId();
		}

		throw new EntitlementException(47);
	}

	public int getServicesAdminGroupId(SecureUser sUser, int entGroupId, Map<String, Object> extra) throws EntitlementException {
		// Same logic as the overload above; the secure user and extra map are not read.
		EntitlementGroups administrators = getAdministratorsFor(entGroupId);
		if (administrators != null && administrators.size() > 0) {
			EntitlementGroup administrator = (EntitlementGroup) administrators.get(0);
			return administrator.getGroupId();
		}

		throw new EntitlementException(47);
	}

	/**
	 * Requires-approval settings inherited from the group's parents, as computed by the adapter.
	 */
	public RequiresApprovalBean getParentRequiresApprovalSettings(int groupId, RequiresApprovalSearchBean searchBean) throws EntitlementException {
		return _eadapter.getParentRequiresApprovalSettings(groupId, searchBean);
	}

	/**
	 * IDs of the group's ancestors, as listed by the adapter.
	 */
	public List getAllParentIds(int groupId) throws EntitlementException {
		return _eadapter.getAllParentIds(groupId);
	}

	public String buildEntitlementObjectID(String routingNumber, String accountID) {
		// A null or empty routing number yields the account ID alone; otherwise "routing-account",
		// for example "021000021" and "12345" give "021000021-12345".
		return (routingNumber != null && routingNumber.length() > 0) ? (routingNumber + '-' + accountID) : accountID;
	}

	public EntitlementGroup addEntitlementGroup(EntitlementGroupMember member, EntitlementGroup ent) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.addEntitlementGroup";
		// Returns the adapter's group, not the argument, so any values the adapter assigns come
		// back to the caller.
		EntitlementGroup added = _eadapter.addEntitlementGroup(member, ent);

		if (logger.isTraceEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Add entitlement group '");
			sb.append(ent.getGroupName());
			sb.append("'.");
		}

		return added;
	}

	public EntitlementGroup addEntitlementGroup(SecureUser secureUser, EntitlementGroupMember member, EntitlementGroup ent, Map<String, Object> extraMap)
			throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.addEntitlementGroup";
		EntitlementGroup added = _eadapter.addEntitlementGroup(member, ent);

		if (logger.isTraceEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Add entitlement group '");
			sb.append(ent.getGroupName());
			sb.append("'.");
		}

		return added;
	}

	public void renameEntitlementGroup(EntitlementGroupMember member, EntitlementGroup ent) throws EntitlementException {
		// Rename is a modify with checkAdmin false; modifyEntitlementGroup below passes true.
		modifyEntitlementGroup(member, ent, false);
	}

	public void renameEntitlementGroup(SecureUser secureUser, EntitlementGroupMember member, EntitlementGroup ent, Map<String, Object> extraMap)
			throws EntitlementException {

		// Forwards to the five-argument modify with checkAdmin false.
		modifyEntitlementGroup(secureUser, member, ent, false, extraMap);
	}

	public void modifyEntitlementGroup(EntitlementGroupMember member, EntitlementGroup ent) throws EntitlementException {
		// Modify with checkAdmin true.
		modifyEntitlementGroup(member, ent, true);
	}

	public void modifyEntitlementGroup(SecureUser secureUser, EntitlementGroupMember member, EntitlementGroup ent, Map<String, Object> extraMap)
			throws EntitlementException {

		modifyEntitlementGroup(secureUser, member, ent, true, extraMap);
	}

	public void modifyEntitlementGroup(EntitlementGroupMember member, EntitlementGroup ent, boolean checkAdmin) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.modifyEntitlementGroup";
		// checkAdmin is passed through for the adapter to act on.
		_eadapter.modifyEntitlementGroup(member, ent, checkAdmin);

		if (logger.isTraceEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Modify entitlement group '");
			sb.append(ent.getGroupName());
			sb.append("'.");
		}
	}

	public void modifyEntitlementGroup(SecureUser sUser, EntitlementGroupMember member, EntitlementGroup ent, boolean checkAdmin,
			Map<String, Object> extraMap) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.modifyEntitlementGroup";
		// Same adapter call as the overload above; the secure user and extra map are not read.
		_eadapter.modifyEntitlementGroup(member, ent, checkAdmin);

		if (logger.isTraceEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Modify entitlement group '");
			sb.append(ent.getGroupName());
			sb.append("'.");
		}
	}

	public void deleteEntitlementGroup(EntitlementGroupMember member, EntitlementGroup ent) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.deleteEntitlementGroup";
		// Deletion is done by the adapter with the acting member and the group.
		_eadapter.deleteEntitlementGroup(member, ent);

		if (logger.isTraceEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Delete entitlement group '");
			sb.append(ent.getGroupName());
			sb.append("'.");
		}
	}

	public void deleteEntitlementGroup(SecureUser secureUser, EntitlementGroupMember member, EntitlementGroup ent, Map<String, Object> extraMap)
			throws EntitlementException {

		// Drops the secure user and extra map and calls the two-argument delete.
		deleteEntitlementGroup(member, ent);
	}

	public List searchRestrictedEntitlements(EntitlementGroupMember operator, EntitlementGroupMember memberToSearch, Entitlement entToSearch, int flag)
			throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.searchRestrictedEntitlement";
		List restrictedEnts = null;

		// The operator is never read; flag 1 searches the member itself, 2 and 3 depend on whether
		// memberToSearch names a member (member type set) or only a group, and any other flag
		// returns an empty list.
		switch (flag) {
		case 1:
			restrictedEnts = _eadapter.searchRestrictedEntitlements(memberToSearch, entToSearch, 1);
			break;
		case 2:
			// With no member type, flag 2 searches the group alone in adapter mode 2; otherwise it
			// falls back to the member search of mode 1.
			if (memberToSearch.getMemberType() == null) {
				restrictedEnts = _eadapter.searchRestrictedEntitlements(memberToSearch, entToSearch, 2);
			} else {
				restrictedEnts = _eadapter.searchRestrictedEntitlements(memberToSearch, entToSearch, 1);
			}
			break;
		case 3:
			if (memberToSearch.getMemberType() != null) {
				restrictedEnts = _eadapter.searchRestrictedEntitlements(memberToSearch, entToSearch, 1);
			} else {
				// Breadth-first collection of the group and all its descendants; the set drops a
				// group reached twice, for example group 5 with children 6 and 7 and grandchild 8
				// gives {5, 6, 7, 8}.
				Set groupIds = new HashSet();
				List searchGroupIds = new ArrayList();
				searchGroupIds.add(new Integer(memberToSearch.getEntitlementGroupId()));

				EntitlementGroups groups = null;
				Integer groupId = null;
				while (searchGroupIds.size() > 0) {
					groupId = (Integer) searchGroupIds.remove(0);
					groups = getChildrenEntitlementGroups(groupId.intValue());
					if (groups != null) {
						// Children are queued in reverse order, which does not change the result
						// because they end up in an unordered set.
						for (int index = groups.size() - 1; index >= 0; index--) {
							searchGroupIds.add(new Integer(((EntitlementGroup) groups.get(index)).getGroupId()));
						}
					}

					groupIds.add(groupId);
				}

				// One adapter call covers the whole collected set in mode 2.
				restrictedEnts = _eadapter.searchRestrictedEntitlements(groupIds, entToSearch, 2);
			}
			break;
		default:
			restrictedEnts = new ArrayList();
			break;
		}

		return restrictedEnts;
	}

	public void setRestrictedEntitlements(EntitlementGroupMember member, int groupId, Entitlements restrictedEnts) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.setRestrictedEntitlements";
		// Replaces the group's restricted entitlements via the adapter with the acting member.
		_eadapter.setRestrictedEntitlements(member, groupId, restrictedEnts);

		if (logger.isTraceEnabled()) {
			ListIterator re = restrictedEnts.listIterator();
			while (re.hasNext()) {
				StringBuffer sb = new StringBuffer();
				Entitlement ent = (Entitlement) re.next();
				sb.append("Set '");
				sb.append(ent.getOperationName());
				sb.append("' as a restricted entitlement for group with ID ");
				sb.append(groupId);
				sb.append(" on object '");
				sb.append(ent.getObjectType());
				sb.append(':');
				sb.append(ent.getObjectId());
				sb.append("'");
				sb.append(".");
			}
		}
	}

	public void setRestrictedEntitlementsDiffs(EntitlementGroupMember member, int groupId, Entitlements restrictedEnts) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.setRestrictedEntitlementsDiffs";
		// The adapter returns a two-element array; element 0 holds the restrictions set and
		// element 1 those removed, as the trace messages below read them.
		Entitlements[] toLog = _eadapter.setRestrictedEntitlementsDiffs(member, groupId, restrictedEnts);
		if (logger.isTraceEnabled()) {
			Entitlements forLog = toLog[0];
			if (forLog != null) {
				Iterator<Entitlement> i = forLog.iterator();
				while (i.hasNext()) {
					StringBuffer sb = new StringBuffer();
					Entitlement ent = i.next();
					sb.append("Set '");
					sb.append(ent.getOperationName());
					sb.append("' as a restricted entitlement for group with ID ");
					sb.append(groupId);
					sb.append(" on object '");
					sb.append(ent.getObjectType());
					sb.append(':');
					sb.append(ent.getObjectId());
					sb.append("'");
					sb.append(".");
				}
			}
			forLog = toLog[1];
			if (forLog != null) {
				Iterator<Entitlement> i = forLog.iterator();
				while (i.hasNext()) {
					StringBuffer sb = new StringBuffer();
					Entitlement ent = i.next();
					sb.append("Remove restricted entitlement '");
					sb.append(ent.getOperationName());
					sb.append("' for group with ID ");
					sb.append(groupId);
					sb.append('.');
				}
			}
		}
	}

	public void addRestrictedEntitlementsDiffs(EntitlementGroupMember member, int groupId, Entitlements restrictedEnts) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.setRestrictedEntitlementsDiffs";
		// Only element 0, the restrictions added, is read from the adapter's result.
		Entitlements[] toLog = _eadapter.addRestrictedEntitlementsDiffs(member, groupId, restrictedEnts);
		if (logger.isTraceEnabled()) {
			Entitlements forLog = toLog[0];
			if (forLog != null) {
				Iterator<Entitlement> i = forLog.iterator();
				while (i.hasNext()) {
					StringBuffer sb = new StringBuffer();
					Entitlement ent = i.next();
					sb.append("Add '");
					sb.append(ent.getOperationName());
					sb.append("' as a restricted entitlement for group with ID ");
					sb.append(groupId);
					sb.append(" on object '");
					sb.append(ent.getObjectType());
					sb.append(':');
					sb.append(ent.getObjectId());
					sb.append("'");
					sb.append(".");
				}
			}
		}
	}

	public void setRestrictedEntitlementsUnsafe(EntitlementGroupMember member, int groupId, Entitlements restrictedEnts) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.setRestrictedEntitlements";
		// Unsafe set for a group; the acting member is still passed to the adapter.
		_eadapter.setRestrictedEntitlementsUnsafe(member, groupId, restrictedEnts);

		if (logger.isTraceEnabled()) {
			ListIterator re = restrictedEnts.listIterator();
			while (re.hasNext()) {
				StringBuffer sb = new StringBuffer();
				Entitlement ent = (Entitlement) re.next();
				sb.append("Set '");
				sb.append(ent.getOperationName());
				sb.append("' as a restricted entitlement for group with ID ");
				sb.append(groupId);
				sb.append(" on object '");
				sb.append(ent.getObjectType());
				sb.append(':');
				sb.append(ent.getObjectId());
				sb.append("'");
				sb.append(".");
			}
		}
	}

	public void setRestrictedEntitlements(EntitlementGroupMember member, EntitlementGroupMember memberToRestrict, Entitlements restrictedEnts)
			throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.setRestrictedEntitlements";
		// Member-targeted set; the trace messages identify the target member's ID.
		_eadapter.setRestrictedEntitlements(member, memberToRestrict, restrictedEnts);

		if (logger.isTraceEnabled()) {
			ListIterator re = restrictedEnts.listIterator();
			while (re.hasNext()) {
				StringBuffer sb = new StringBuffer();
				Entitlement ent = (Entitlement) re.next();
				sb.append("Set '");
				sb.append(ent.getOperationName());
				sb.append("' as a restricted entitlement for group member with ID ");
				sb.append(memberToRestrict.getId());
				sb.append(" on object '");
				sb.append(ent.getObjectType());
				sb.append(':');
				sb.append(ent.getObjectId());
				sb.append("'");
				sb.append(".");
			}
		}
	}

	public void setRestrictedEntitlementsDiffs(EntitlementGroupMember member, EntitlementGroupMember memberToRestrict, Entitlements restrictedEnts)
			throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.setRestrictedEntitlementsDiffs";
		// Member-targeted diff; element 1 is read only when element 0 is non-null.
		Entitlements[] toLog = _eadapter.setRestrictedEntitlementsDiffs(member, memberToRestrict, restrictedEnts);
		if (logger.isTraceEnabled()) {
			Entitlements forLog = toLog[0];
			if (forLog != null) {
				Iterator<Entitlement> i = forLog.iterator();
				while (i.hasNext()) {
					StringBuffer sb = new StringBuffer();
					Entitlement ent = i.next();
					sb.append("Set '");
					sb.append(ent.getOperationName());
					sb.append("' as a restricted entitlement for group member with ID ");
					sb.append(memberToRestrict.getId());
					sb.append(" on object '");
					sb.append(ent.getObjectType());
					sb.append(':');
					sb.append(ent.getObjectId());
					sb.append("'");
					sb.append(".");
				}

				forLog = toLog[1];
				if (forLog != null) {
					i = forLog.iterator();
					while (i.hasNext()) {
						StringBuffer sb = new StringBuffer();
						Entitlement ent = i.next();
						sb.append("Remove restricted entitlement '");
						sb.append(ent.getOperationName());
						sb.append("' for group member with ID ");
						sb.append(memberToRestrict.getId());
						sb.append('.');
					}
				}
			}
		}
	}

	public void setRestrictedEntitlementsUnsafe(EntitlementGroupMember memberToRestrict, Entitlements restrictedEnts) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.setRestrictedEntitlementsUnsafe";
		// No acting member is passed; only the target and the restrictions reach the adapter.
		_eadapter.setRestrictedEntitlementsUnsafe(memberToRestrict, restrictedEnts);

		if (logger.isTraceEnabled()) {
			ListIterator re = restrictedEnts.listIterator();
			while (re.hasNext()) {
				StringBuffer sb = new StringBuffer();
				Entitlement ent = (Entitlement) re.next();
				sb.append("Set '");
				sb.append(ent.getOperationName());
				sb.append("' as a restricted entitlement for group member with ID ");
				sb.append(memberToRestrict.getId());
				sb.append(" on object '");
				sb.append(ent.getObjectType());
				sb.append(':');
				sb.append(ent.getObjectId());
				sb.append("'");
				sb.append(".");
			}
		}
	}

	public void addRestrictedEntitlements(EntitlementGroupMember member, int groupId, Entitlements restrictedEnts) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.addRestrictedEntitlements";
		// Adds to the group's existing restricted entitlements through the adapter.
		_eadapter.addRestrictedEntitlements(member, groupId, restrictedEnts);

		if (logger.isTraceEnabled()) {
			ListIterator re = restrictedEnts.listIterator();
			while (re.hasNext()) {
				StringBuffer sb = new StringBuffer();
				Entitlement ent = (Entitlement) re.next();
				sb.append("Add '");
				sb.append(ent.getOperationName());
				sb.append("' as a restricted entitlement for group with ID ");
				sb.append(groupId);
				sb.append(" on object '");
				sb.append(ent.getObjectType());
				sb.append(':');
				sb.append(ent.getObjectId());
				sb.append("'");
				sb.append(".");
			}
		}
	}

	public void addRestrictedEntitlementsUnsafeNoDupCheck(EntitlementGroupMember member, int groupId, Entitlements restrictedEnts, boolean updateCache)
			throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.addRestrictedEntitlementsUnsafeNoDupCheck";
		// updateCache is forwarded unchanged; addSecondaryUserAccountRestrictions and
		// addRestrictedEntitlementsForWireTemplatesDA pass true through the member form.
		_eadapter.addRestrictedEntitlementsUnsafeNoDupCheck(member, groupId, restrictedEnts, updateCache);

		if (logger.isTraceEnabled()) {
			ListIterator re = restrictedEnts.listIterator();
			while (re.hasNext()) {
				StringBuffer sb = new StringBuffer();
				Entitlement ent = (Entitlement) re.next();
				sb.append("Add '");
				sb.append(ent.getOperationName());
				sb.append("' as a restricted entitlement for group with ID ");
				sb.append(groupId);
				sb.append(" on object '");
				sb.append(ent.getObjectType());
				sb.append(':');
				sb.append(ent.getObjectId());
				sb.append("'");
				sb.append(".");
			}
		}
	}

	public void addRestrictedEntitlementsUnsafeNoDupCheck(EntitlementGroupMember member, EntitlementGroupMember targetMember, Entitlements restrictedEnts,
			boolean updateCache) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.addRestrictedEntitlementsUnsafeNoDupCheck";
		// Member-targeted add without a duplicate check, with updateCache forwarded.
		_eadapter.addRestrictedEntitlementsUnsafeNoDupCheck(member, targetMember, restrictedEnts, updateCache);

		if (logger.isTraceEnabled()) {
			ListIterator re = restrictedEnts.listIterator();
			while (re.hasNext()) {
				StringBuffer sb = new StringBuffer();
				Entitlement ent = (Entitlement) re.next();
				sb.append("Add '");
				sb.append(ent.getOperationName());
				sb.append("' as a restricted entitlement for group member with ID ");
				sb.append(targetMember.getId());
				sb.append(" on object '");
				sb.append(ent.getObjectType());
				sb.append(':');
				sb.append(ent.getObjectId());
				sb.append("'");
				sb.append(".");
			}
		}
	}

	public void addRestrictedEntitlements(EntitlementGroupMember member, EntitlementGroupMember targetMember, Entitlements restrictedEnts)
			throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.addRestrictedEntitlements";
		// Member-targeted add with the acting member.
		_eadapter.addRestrictedEntitlements(member, targetMember, restrictedEnts);

		if (logger.isTraceEnabled()) {
			ListIterator re = restrictedEnts.listIterator();
			while (re.hasNext()) {
				StringBuffer sb = new StringBuffer();
				Entitlement ent = (Entitlement) re.next();
				sb.append("Add '");
				sb.append(ent.getOperationName());
				sb.append("' as a restricted entitlement for group member with ID ");
				sb.append(targetMember.getId());
				sb.append(" on object '");
				sb.append(ent.getObjectType());
				sb.append(':');
				sb.append(ent.getObjectId());
				sb.append("'");
				sb.append(".");
			}
		}
	}

	public void removeRestrictedEntitlements(EntitlementGroupMember member, int groupId, Entitlements restrictedEnts) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.removeRestrictedEntitlements";
		// Removes the given restrictions from the group.
		_eadapter.removeRestrictedEntitlements(member, groupId, restrictedEnts);

		if (logger.isTraceEnabled()) {
			ListIterator re = restrictedEnts.listIterator();
			while (re.hasNext()) {
				StringBuffer sb = new StringBuffer();
				Entitlement ent = (Entitlement) re.next();
				sb.append("Remove restricted entitlement '");
				sb.append(ent.getOperationName());
				sb.append("' for group with ID ");
				sb.append(groupId);
				sb.append(".");
			}
		}
	}

	public void removeRestrictedEntitlementsSkipNotExisted(EntitlementGroupMember member, int groupId, Entitlements restrictedEnts)
			throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.removeRestrictedEntitlements";
		// SkipNotExisted variant; entries missing in the store are left to the adapter to skip.
		_eadapter.removeRestrictedEntitlementsSkipNotExisted(member, groupId, restrictedEnts);

		if (logger.isTraceEnabled()) {
			ListIterator re = restrictedEnts.listIterator();
			while (re.hasNext()) {
				StringBuffer sb = new StringBuffer();
				Entitlement ent = (Entitlement) re.next();
				sb.append("Remove restricted entitlement '");
				sb.append(ent.getOperationName());
				sb.append("' for group with ID ");
				sb.append(groupId);
				sb.append(".");
			}
		}
	}

	public void removeRestrictedEntitlementsUnsafe(int groupId, Entitlements restrictedEnts) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.removeRestrictedEntitlementsUnsafe";
		// Group form with no acting member; the object cleanup uses it, even with an empty list.
		_eadapter.removeRestrictedEntitlementsUnsafe(groupId, restrictedEnts);

		if (logger.isTraceEnabled()) {
			ListIterator re = restrictedEnts.listIterator();
			while (re.hasNext()) {
				StringBuffer sb = new StringBuffer();
				Entitlement ent = (Entitlement) re.next();
				sb.append("Remove restricted entitlement '");
				sb.append(ent.getOperationName());
				sb.append("' for group with ID ");
				sb.append(groupId);
				sb.append(".");
			}
		}
	}

	public void removeRestrictedEntitlements(EntitlementGroupMember member, EntitlementGroupMember targetMember, Entitlements restrictedEnts)
			throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.removeRestrictedEntitlements";
		// Member-targeted removal with the acting member.
		_eadapter.removeRestrictedEntitlements(member, targetMember, restrictedEnts);

		if (logger.isTraceEnabled()) {
			ListIterator re = restrictedEnts.listIterator();
			while (re.hasNext()) {
				StringBuffer sb = new StringBuffer();
				Entitlement ent = (Entitlement) re.next();
				sb.append("Remove restricted entitlement '");
				sb.append(ent.getOperationName());
				sb.append("' for group member with ID ");
				sb.append(targetMember.getId());
				sb.append(".");
			}
		}
	}

	public void removeRestrictedEntitlementsSkipNotExisted(EntitlementGroupMember member, EntitlementGroupMember targetMember, Entitlements restrictedEnts)
			throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.removeRestrictedEntitlements";
		// Member-targeted SkipNotExisted removal.
		_eadapter.removeRestrictedEntitlementsSkipNotExisted(member, targetMember, restrictedEnts);

		if (logger.isTraceEnabled()) {
			ListIterator re = restrictedEnts.listIterator();
			while (re.hasNext()) {
				StringBuffer sb = new StringBuffer();
				Entitlement ent = (Entitlement) re.next();
				sb.append("Remove restricted entitlement '");
				sb.append(ent.getOperationName());
				sb.append("' for group member with ID ");
				sb.append(targetMember.getId());
				sb.append(".");
			}
		}
	}

	public void removeRestrictedEntitlementsUnsafe(EntitlementGroupMember targetMember, Entitlements restrictedEnts) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.removeRestrictedEntitlementsUnsafe";
		// Member form with no acting member, used by the object cleanup for each member.
		_eadapter.removeRestrictedEntitlementsUnsafe(targetMember, restrictedEnts);

		if (logger.isTraceEnabled()) {
			ListIterator re = restrictedEnts.listIterator();
			while (re.hasNext()) {
				StringBuffer sb = new StringBuffer();
				Entitlement ent = (Entitlement) re.next();
				sb.append("Remove restricted entitlement '");
				sb.append(ent.getOperationName());
				sb.append("' for group member with ID ");
				sb.append(targetMember.getId());
				sb.append(".");
			}
		}
	}

	public List searchLimits(EntitlementGroupMember operator, EntitlementGroupMember memberToSearch, Entitlement entToSearch, int flag)
			throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.searchLimits";
		List limits = null;

		// Same flag dispatch as searchRestrictedEntitlements: 1 member search, 2 group-only search
		// when no member type, 3 whole-subtree search when no member type, other flags give an
		// empty list.
		switch (flag) {
		case 1:
			limits = _eadapter.searchLimits(memberToSearch, entToSearch, 1);
			break;
		case 2:
			if (memberToSearch.getMemberType() == null) {
				limits = _eadapter.searchLimits(memberToSearch, entToSearch, 2);
			} else {
				limits = _eadapter.searchLimits(memberToSearch, entToSearch, 1);
			}
			break;
		case 3:
			if (memberToSearch.getMemberType() != null) {
				limits = _eadapter.searchLimits(memberToSearch, entToSearch, 1);
			} else {
				// Breadth-first set of the group and all its descendants, searched in one adapter
				// call with mode 2.
				Set groupIds = new HashSet();
				List searchGroupIds = new ArrayList();
				searchGroupIds.add(new Integer(memberToSearch.getEntitlementGroupId()));

				EntitlementGroups groups = null;
				Integer groupId = null;
				while (searchGroupIds.size() > 0) {
					groupId = (Integer) searchGroupIds.remove(0);
					groups = getChildrenEntitlementGroups(groupId.intValue());
					if (groups != null) {
						for (int index = groups.size() - 1; index >= 0; index--) {
							searchGroupIds.add(new Integer(((EntitlementGroup) groups.get(index)).getGroupId()));
						}
					}

					groupIds.add(groupId);
				}

				limits = _eadapter.searchLimits(groupIds, entToSearch, 2);
			}
			break;
		default:
			limits = new ArrayList();
			break;
		}

		return limits;
	}

	public Limit addGroupLimit(EntitlementGroupMember member, Limit limit) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.addGroupLimit";
		// Returns the adapter's Limit, not the argument.
		Limit added = _eadapter.addGroupLimit(member, limit);

		if (logger.isTraceEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Add limit '");
			sb.append(limit.getLimitName());
			sb.append("' to group with ID ");
			sb.append(limit.getGroupId());
			sb.append(".");
		}

		return added;
	}

	public Limit addGroupLimit(SecureUser secureUser, EntitlementGroupMember member, Limit limit, Map<String, Object> extraMap)
			throws EntitlementException {

		// The secure user and extra map are dropped.
		return addGroupLimit(member, limit);
	}

	public Limit addGroupLimitUnsafe(EntitlementGroupMember member, Limit limit) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.addGroupLimit";
		// Unsafe add; the trace text matches addGroupLimit.
		Limit added = _eadapter.addGroupLimitUnsafe(member, limit);

		if (logger.isTraceEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Add limit '");
			sb.append(limit.getLimitName());
			sb.append("' to group with ID ");
			sb.append(limit.getGroupId());
			sb.append(".");
		}

		return added;
	}

	public Limit addGroupLimitUnsafe(SecureUser secureUser, EntitlementGroupMember member, Limit limit, Map<String, Object> extraMap)
			throws EntitlementException {

		return addGroupLimitUnsafe(member, limit);
	}

	public void deleteGroupLimit(EntitlementGroupMember member, Limit limit) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.deleteGroupLimit";
		// Deletes with the acting member passed to the adapter.
		_eadapter.deleteGroupLimit(member, limit);

		if (logger.isTraceEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Delete limit '");
			sb.append(limit.getLimitName());
			sb.append("' for group with ID ");
			sb.append(limit.getGroupId());
			sb.append(".");
		}
	}

	public void deleteGroupLimit(SecureUser secureUser, EntitlementGroupMember member, Limit limit, Map<String, Object> extraMap)
			throws EntitlementException {

		deleteGroupLimit(member, limit);
	}

	public void deleteGroupLimitUnsafe(EntitlementGroupMember member, Limit limit) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.deleteGroupLimit";
		// Unsafe delete with the acting member.
		_eadapter.deleteGroupLimitUnsafe(member, limit);

		if (logger.isTraceEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Delete limit '");
			sb.append(limit.getLimitName());
			sb.append("' for group with ID ");
			sb.append(limit.getGroupId());
			sb.append(".");
		}
	}

	public void deleteGroupLimitUnsafe(SecureUser secureUser, EntitlementGroupMember member, Limit limit, Map<String, Object> extraMap)
			throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.deleteGroupLimit";
		// Same adapter call as the overload above; the secure user and extra map are not read.
		_eadapter.deleteGroupLimitUnsafe(member, limit);

		if (logger.isTraceEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Delete limit '");
			sb.append(limit.getLimitName());
			sb.append("' for group with ID ");
			sb.append(limit.getGroupId());
			sb.append(".");
		}
	}

	public void deleteGroupLimitUnsafe(Limit limit) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.deleteGroupLimitUnsafe";
		// Unsafe delete with no acting member at all; the object cleanup calls this for every
		// matching limit.
		_eadapter.deleteGroupLimitUnsafe(limit);

		if (logger.isTraceEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Delete limit '");
			sb.append(limit.getLimitName());
			sb.append("' for group with ID ");
			sb.append(limit.getGroupId());
			sb.append(".");
		}
	}

	public void deleteGroupLimitUnsafe(SecureUser secureUser, Limit limit, Map<String, Object> extraMap) throws EntitlementException {
		deleteGroupLimitUnsafe(limit);
	}

	public Limit modifyGroupLimit(EntitlementGroupMember member, Limit limit) throws EntitlementException {

		String thisMethod = "Entitlements.modifyGroupLimit";
		// The adapter's result is not kept; the method returns the same Limit object it was given.
		_eadapter.modifyGroupLimit(member, limit);

		if (logger.isTraceEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Modify limit '");
			sb.append(limit.getLimitName());
			sb.append("' for group with ID ");
			sb.append(limit.getGroupId());
			sb.append(".");
		}

		return limit;
	}

	public Limit modifyGroupLimit(SecureUser secureUser, EntitlementGroupMember member, Limit limit, Map<String, Object> extraMap)
			throws EntitlementException {

		return modifyGroupLimit(member, limit);
	}

	public Limit modifyGroupLimitUnsafe(EntitlementGroupMember member, Limit limit) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.modifyGroupLimit";
		// Also returns the argument itself.
		_eadapter.modifyGroupLimitUnsafe(member, limit);

		if (logger.isTraceEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Modify limit '");
			sb.append(limit.getLimitName());
			sb.append("' for group with ID ");
			sb.append(limit.getGroupId());
			sb.append(".");
		}

		return limit;
	}

	public Limit modifyGroupLimitUnsafe(SecureUser secureUser, EntitlementGroupMember member, Limit limit, Map<String, Object> extraMap)
			throws EntitlementException {

		return modifyGroupLimitUnsafe(member, limit);
	}

	public Limits confirmLimitsBeforeAdd(EntitlementGroupMember user, Entitlement ent, float amount, Date transactionDate) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.confirmLimitsBeforeAdd";
		// Float amount form with no currency, passed straight to the adapter.
		return _eadapter.confirmLimitsBeforeAdd(user, ent, amount, transactionDate);
	}

	public Limits confirmLimitsBeforeAdd(EntitlementGroupMember user, Entitlement ent, BigDecimal amount, Date transactionDate) throws EntitlementException {

		// Without a currency code the configured limit base currency is used, so an amount given
		// in another currency is checked as base currency.
		return confirmLimitsBeforeAdd(user, ent, amount, entitlementsSetting.getLimitBaseCurrency(), transactionDate);
	}

	public Limits confirmLimitsBeforeAdd(EntitlementGroupMember user, Entitlement ent, BigDecimal amount, String currencyCode, Date transactionDate)
			throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.confirmLimitsBeforeAdd";
		// The Limits returned are the adapter's result for this entitlement, amount, currency and
		// date.
		return _eadapter.confirmLimitsBeforeAdd(user, ent, amount, currencyCode, transactionDate);
	}

	public Limits confirmLimitsBeforeAdd(EntitlementGroupMember user, MultiEntitlement multiEnt, BigDecimal amount, Date transactionDate) throws EntitlementException {

		// MultiEntitlement form, defaulting to the limit base currency as well.
		return confirmLimitsBeforeAdd(user, multiEnt, amount, entitlementsSetting.getLimitBaseCurrency(), transactionDate);
	}

	public Limits confirmLimitsBeforeAdd(EntitlementGroupMember user, MultiEntitlement multiEnt, BigDecimal amount, String currencyCode, Date transactionDate)
			throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.confirmLimitsBeforeAdd";
		return _eadapter.confirmLimitsBeforeAdd(user, multiEnt, amount, currencyCode, transactionDate);
	}

	/**
	 * Determines if transaction limits using the entitlement type is across all accounts
	 *
	 * @return boolean if the entitlement type is across all accounts
	 */
	public boolean isCrossAccount(EntitlementTypePropertyList props) {
		// Because && binds tighter than ||, the result is true when category "cross account" is
		// set, or when none of the five scoped categories is set: "per package" alone gives true,
		// "per account" alone false.
		if (!props.isPropertySet("category", "per account")
				&& !props.isPropertySet("category", "per wire template")
				&& !props.isPropertySet("category", "per ACH company")
				&& !props.isPropertySet("category", "cross ACH company")
				&& !props.isPropertySet("category", "per location")
				|| props.isPropertySet("category", "cross account"))
			return true;
		else
			return false;
	}

	/**
	 * Adds access restrictions for sub-consumers to a list of accounts. These restrictions are added for all sub-consumers specified.
	 *
	 * @param primaryUser
	 *            The primary user that is going to add the restrictions.
	 * @param users
	 *            The subconsumer users to have restrictions added for.
	 * @param newUsers
	 *            specifies whether or not the users are new. If this is set to true, every per subconsumer entitlement type is also restricted without an object.
	 * @param accountsToRestrict
	 *            The accounts to restrict access to.
	 */
	public void addSecondaryUserAccountRestrictions(SecureUser primaryUser, Users users, boolean newUsers, Accounts accountsToRestrict) throws EntitlementException {
		// Get all the per-subconsumer entitlements types.
		EntitlementTypePropertyLists propLists = getEntitlementTypesWithProperties("category", "per subconsumer");

		// Construct the entitlements being restricted.
		Entitlements entsToRestrict = new Entitlements();
		// Construct the deny entitlements that deny access to all
		// accountsToRestrict.
		Iterator iter = accountsToRestrict.iterator();
		// First every account is denied through the generic "Access" operation.
		while (iter.hasNext()) {
			Account account = (Account) iter.next();
			entsToRestrict.add(new Entitlement("Access", "Account", getEntitlementObjectId(account)));
		}
		// Construct the deny per-account entitlements that deny access to
		// all accountsToRestrict.
		iter = propLists.iterator();
		// Then each per-subconsumer entitlement type adds its own denials.
		while (iter.hasNext()) {
			EntitlementTypePropertyList propList = (EntitlementTypePropertyList) iter.next();

			// Deny the entitlement type itself for new users.
			if (newUsers) {
				// For new users the type is denied outright, with no object, so they start without
				// it.
				entsToRestrict.add(new Entitlement(propList.getOperationName(), null, null));
			}

			// Deny access to all accountsToRestrict.
			if (propList.isPropertySet("category", "per account")) {
				// Per-account types are also denied on each account; 2 accounts and 3
				// per-subconsumer types, one per account, give 2 + 3 + 2 = 7 entries for new
				// users.
				Iterator accountIter = accountsToRestrict.iterator();
				while (accountIter.hasNext()) {
					Account account = (Account) accountIter.next();
					entsToRestrict.add(new Entitlement(propList.getOperationName(), "Account",
							getEntitlementObjectId(account)));
				}
			}
		}

		// Set up the restrictions for each user id.
		EntitlementGroupMember primaryMember = getEntitlementGroupMember(primaryUser);
		// The same restriction list is applied to every user, with the primary user as acting
		// member and the cache updated.
		iter = users.iterator();
		while (iter.hasNext()) {
			User user = (User) iter.next();
			addRestrictedEntitlementsUnsafeNoDupCheck(primaryMember, getEntitlementGroupMember(user.getSecureUser()), entsToRestrict, true);
		}
	}

	public void addRestrictedEntitlementsForWireTemplatesDA(EntitlementGroupMember member, EntitlementGroupMember memberToRestrict,
			Entitlements entsToRestrict) throws EntitlementException {
		// Adds without a duplicate check and with the cache updated.
		addRestrictedEntitlementsUnsafeNoDupCheck(member, memberToRestrict, entsToRestrict, true);
	}

	public void fillUserEntitlementInfo(User user) throws EntitlementException {
		// A temporary SecureUser with user type 1 and no CUSTTYPE becomes a USER member, which
		// getMember then completes with the stored group.
		SecureUser tempSUser = new SecureUser();
		tempSUser.setProfileID(user.getIdValue());
		tempSUser.setUserType(1);
		tempSUser.setUsingEntProfiles(user.isUsingEntProfiles());
		EntitlementGroupMember member = getEntitlementGroupMember(tempSUser);
		member = getMember(member);
		EntitlementGroup entGroup = getEntitlementGroup(member.getEntitlementGroupId());

		user.setEntitlementGroupId(entGroup.getGroupId());
		int entGroupId = entGroup.getParentId();
		// Walks up the parents until the root (parent 0), a missing group or the first
		// ServicesPackage; when none is found the user's services package ID is left as it was.
		while (entGroupId != 0) {
			entGroup = getEntitlementGroup(entGroupId);
			if (entGroup == null) {
				break;
			}

			if (entGroup.getEntGroupType().equals("ServicesPackage")) {
				user.setServicesPackageId(entGroupId);
				break;
			}

			entGroupId = entGroup.getParentId();
		}
	}

	/**
	 * Sets a list of BankEmployees jobTypeIds by looking up the each BankEmployees user's EntitlementGroupMember information in Entitlments and filling in the jobTypeId.
	 *
	 * @param employees
	 *            The list of BankEmployees to look up.
	 */
	public void setBankEmployeeJobTypeIds(BankEmployees employees) throws EntitlementException {
		Iterator iterator = employees.iterator();
		while (iterator.hasNext()) {
			BankEmployee nextBankEmployee = (BankEmployee) iterator.next();
			// Only job type IDs of zero or less are looked up again; positive ones are kept.
			if (nextBankEmployee.getJobTypeId() <= 0) {
				setBankEmployeeJobTypeId(nextBankEmployee);
			}
			// Set EGM (if needed)
			if (nextBankEmployee.getEntitlementGroupMember() == null) {
				nextBankEmployee.setEntitlementGroupMember(getEntitlementGroupMember(nextBankEmployee.getSecureUser()));
			}
		}

		return;
	}

	/**
	 * Sets the entitlements jobTpypeId for the BankEmployee by looking up it's EntitlementGroupMember information in Entitlements and filling it in.
	 *
	 * @param employee
	 *            The BankEmployee to look up.
	 */
	public void setBankEmployeeJobTypeId(BankEmployee employee) throws EntitlementException {
		String thisMethod = "BankEmployeeAdmin.setJobTypeId";
		// The job type ID is the employee's stored entitlement group ID.
		EntitlementGroupMember member = getMember(getEntitlementGroupMember(employee.getSecureUser()));
		employee.setJobTypeId(member.getEntitlementGroupId());
		return;
	}

	public void setBusinessEmployeeEntitlementGroupIds(List<BusinessEmployee> employees) throws EntitlementException {
		Iterator<BusinessEmployee> iterator = employees.iterator();
		while (iterator.hasNext()) {
			BusinessEmployee businessEmployee = (BusinessEmployee) iterator.next();
			// A failure for one employee is logged at info and skipped, so the rest are still
			// filled; that employee keeps its previous member.
			try {
				setEntitlementGroupId(businessEmployee);
				businessEmployee.setEntitlementGroupMember(getEntitlementGroupMemberForBusinessEmployee(businessEmployee));
			} catch (EntitlementException ex) {
				logger.info("WARNING: Unable to retrieve EntitlementGroup for User with ID = "
						+ businessEmployee.getId());
			}
		}
		return;
	}

	public void setEntitlementGroupId(User user) throws EntitlementException {
		EntitlementGroupMember member;
		try {
			SecureUser secureUser = user.getSecureUser();
			// The user is stored under "USER" in its SecureUser's map before the lookup, and the
			// entry stays there afterwards.
			secureUser.put("USER", user);
			member = getMember(getEntitlementGroupMember(secureUser));
		} catch (EntitlementException ex) {
			throw ex;
		}
		// Only the group ID is copied back to the user.
		user.setEntitlementGroupId(member.getEntitlementGroupId());
	}

	public void setBusinessEntitleData(SecureUser sUser, Business business, String groupType) throws EntitlementException {

		// With no group type given, user type 2 selects BusinessAdmin and user types 1 or 3 select
		// Business.
		if (groupType == null) { // Default Business group to associate with
			// logged in customer
			// Determine if customer is an ADMIN user or business employee
			// If user is USER_TYPE == 2, then user is an ADMIN, otherwise,
			// customer is a business employee
			if (sUser.getUserType() == 2) { // ADMIN
				groupType = "BusinessAdmin";
			} else
				// Business Employee or Business Administrator
				if ((sUser.getUserType() == 1) || (sUser.getUserType() == 3)) {
				groupType = "Business";
			}
		}

		// Lookup business to determine Entitlement Group for business
		EntitlementGroupMember bizMember = business.getEntitlementGroupMember();
		// The business's member is replaced by the stored one to learn its group.
		bizMember = getMember(bizMember);
		EntitlementGroup bizGroup = getEntitlementGroup(bizMember.getEntitlementGroupId());
		if (bizGroup != null) {
			// Assign Group/Template related to Business based on user type
			// Services Package = root
			// BusinessAdmin = children
			// Business = children of BusinessAdmin
			business.setServicesPackageId(bizGroup.getParentId());
			if (groupType.equals("BusinessAdmin")) {
				business.setEntitlementGroupId(bizGroup.getGroupId());
				setEntitlementGroup(getEntitlementGroup(bizGroup.getGroupId()), business);
				// The small business check uses the business group's ID in both branches, not the
				// chosen child.
				if (isSmallBusiness(sUser, bizGroup.getGroupId(), new HashMap())) {
					business.setSmallBusiness("1");
				}
			} else {
				// The first child of type Business is used; with none, only the services package
				// ID is set.
				EntitlementGroups entGroups = getChildrenByGroupType(bizGroup.getGroupId(), "Business");
				if (entGroups.size() > 0) {
					business.setEntitlementGroupId(((EntitlementGroup) entGroups.get(0)).getGroupId());
					setEntitlementGroup(getEntitlementGroup(((EntitlementGroup) entGroups.get(0)).getGroupId()), business);
					if (isSmallBusiness(sUser, bizGroup.getGroupId(), new HashMap())) {
						business.setSmallBusiness("1");
					}
				}
			} // if group type
		} // bizGroup != null
		return;
	}

	/**
	 * Helper method that appends the account groups of the specified accounts to a MultiEntitlement. This method is used to check entitlements by also checking groups of specified accounts.
	 *
	 * @param ent
	 *            The MultiEntitlement to append the account groups to.
	 * @param businessDirectoryId
	 *            The businessDirectoryId of the user currently logged in.
	 * @return the MultiEntitlement with the appended account groups, or the plain multi entitlement that was passed in if it has no objects.
	 * @throws BusinessAccountGroupException
	 *             on error
	 */
	public MultiEntitlement appendAccountGroups(MultiEntitlement ent, int businessDirectoryId) throws BusinessAccountGroupException {
		// Changes the MultiEntitlement in place: each account's groups are added as AccountGroup
		// objects and "Access" is added to the operations.
		String thisMethod = "EntitlementsAdminService.appendAccountGroups";
		// Construct the new object types and ids lists.
		String[] objectTypes = ent.getObjectTypes();
		String[] objectIds = ent.getObjectIds();
		ArrayList accounts = new ArrayList();

		// Without object arrays the entitlement is returned untouched, with no "Access" added.
		if (objectTypes == null || objectIds == null) {
			return ent;
		}

		if (objectTypes.length != objectIds.length) {
			throw new BusinessAccountGroupException(thisMethod, 9,
					"objectType and objectId arrays are not of equal size.");
		}

		// collect the account IDs in the object list
		for (int i = 0; i < objectTypes.length; i++) {
			// Null object types are skipped; only "Account" objects are collected.
			if (objectTypes[i] != null) {
				if (objectTypes[i].equals("Account")) {
					accounts.add(objectIds[i]);
				}
			}
		}

		// look up the account groups of these accounts
		ArrayList groupIds = accountGroupAdapter.getAccountGroupsIds(businessDirectoryId, accounts);

		// build arrays with new size
		int newSize = objectTypes.length + groupIds.size();
		// Existing objects keep their positions and group IDs follow; types [Account, Wire] with
		// groups [g1, g2] become [Account, Wire, AccountGroup, AccountGroup].
		String newObjectTypes[] = new String[newSize];
		String newObjectIds[] = new String[newSize];
		for (int i = 0; i < newSize; i++) {
			if (i < objectTypes.length) {
				newObjectTypes[i] = objectTypes[i];
				newObjectIds[i] = objectIds[i];
			} else {
				newObjectTypes[i] = "AccountGroup";
				newObjectIds[i] = (String) groupIds.get(i - objectTypes.length);
			}
		}

		ent.setObjects(newObjectTypes, newObjectIds);

		String[] ops = ent.getOperations();
		// "Access" goes at the end, so operations [Wires] become [Wires, Access] and null becomes
		// [Access].
		String[] newOps = new String[ops == null ? 1 : ops.length + 1];
		if (ops != null) {
			System.arraycopy(ops, 0, newOps, 0, ops.length);
		}
		newOps[newOps.length - 1] = "Access";
		ent.setOperations(newOps);

		return ent;
	}

	public void switchToMember(EntitlementGroupMember profile, EntitlementGroupMember member) {
		// Copies only ID, group, type and subtype; the profile's agent, business and channel stay
		// as they were.
		profile.setId(member.getId());
		profile.setEntitlementGroupId(member.getEntitlementGroupId());
		profile.setMemberType(member.getMemberType());
		profile.setMemberSubType(member.getMemberSubType());
	}

	public boolean verifyMemberExists(EntitlementGroupMember member) throws EntitlementException {

		// Existence check done by the adapter.
		return _eadapter.verifyMemberExists(member);
	}

	public void setFXService(ForeignExchangeService fxService) {
		// The foreign exchange service is given to the adapter, which keeps it.
		_eadapter.setFXService(fxService);
	}

	/**
	 * Same adapter call as getRequiresApprovalSettings(searchBean).
	 */
	public RequiresApprovalBean cumulativeRequiresApprovalSettings(RequiresApprovalSearchBean searchBean) throws EntitlementException {

		return _eadapter.cumulativeRequiresApprovalSettings(searchBean);
	}

	/**
	 * Indicates if entitlement bypass is allowed.
	 *
	 * @param hMap
	 *            the HashMap to check for entitlement bypass.
	 * @return true if entitlement bypass is allowed, false otherwise.
	 */
	public boolean isEntitlementBypassAllowed(HashMap hMap) {
		// Only the key's presence counts; its value is never read, and a null map means no bypass.
		if (hMap != null && hMap.containsKey(ENT_BYPASS)) {
			return true;
		}
		return false;
	}

	/**
	 * Adds a definition to the input HashMap that signifies that entitlement checking should be bypassed.
	 *
	 * @param hMap
	 *            the key/value list that is to have entitlement bypassing added to it
	 * @return the key/value list with the entitlement check bypassing added to it. The original parameter hMap if it contained something, or a new HashMap with bypassing added to it if hMap was
	 *         null.
	 */
	public HashMap allowEntitlementBypass(HashMap hMap) {
		// The map passed in is changed in place; a new map is made only for null.
		if (hMap == null) {
			hMap = new HashMap();
		}
		hMap.put(ENT_BYPASS, ENT_BYPASS);
		return hMap;
	}

	/**
	 * Removes the entitlement bypass flag from a HashMap.
	 *
	 * @param hMap
	 *            the key/value list that is to have entitlement bypassing removed from it
	 * @return the list passed in with entitlement bypassing removed if it was there at all.
	 */
	public HashMap removeEntitlementBypass(HashMap hMap) {
		// Changes the given map in place; null is returned as null.
		if (hMap != null) {
			hMap.remove(ENT_BYPASS);
		}
		return hMap;
	}

	public void addAdministratorGroup(EntitlementGroupMember member, EntitlementAdmin admin) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.addAdministratorGroup";
		// The grantee is the acting member's group, as the trace text reads it.
		_eadapter.addAdministratorGroup(member, admin);

		if (logger.isTraceEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Add group with ID ");
			sb.append(member.getEntitlementGroupId());
			sb.append(" as an administrator of group with ID ");
			sb.append(admin.getTargetGroupId());
			sb.append(".");
		}
	}

	public void addPreValidatedAdministratorGroup(EntitlementGroupMember member, EntitlementAdmin admin) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.addPreValidatedAdministratorGroup";
		// Pre-validated add; here the trace text takes the grantee from the admin record.
		_eadapter.addPreValidatedAdministratorGroup(member, admin);

		StringBuffer sb = new StringBuffer();
		sb.append("Add group with ID ");
		sb.append(admin.getGranteeGroupId());
		sb.append(" as an administrator of group with ID ");
		sb.append(admin.getTargetGroupId());
		sb.append(".");
	}

	public void setAdministratorGroup(EntitlementGroupMember member, int entGroupId, EntitlementAdmins admins) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.setAdministratorGroup";
		// Replaces the group's administrators with the given list through the adapter.
		_eadapter.setAdministratorGroup(member, entGroupId, admins);

		if (logger.isTraceEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Set new administrative privileges for group with ID ");
			sb.append(entGroupId);
			sb.append(".");
		}
	}

	public void deleteAdministratorGroup(EntitlementGroupMember member, EntitlementAdmin admin) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.deleteAdministratorGroup";
		// Removes the admin record through the adapter.
		_eadapter.deleteAdministratorGroup(member, admin);

		StringBuffer sb = new StringBuffer();
		if (logger.isTraceEnabled()) {
			sb.append("Delete group with ID ");
			sb.append(member.getEntitlementGroupId());
			sb.append(" from the administrators list for group with ID ");
			sb.append(admin.getTargetGroupId());
			sb.append(".");
		}
	}

	public void modifyAdministratorGroup(EntitlementGroupMember member, EntitlementAdmin adminToModify, EntitlementAdmin newAdminValues)
			throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.modifyAdministratorGroup";
		// Both the current record and the new values go to the adapter.
		_eadapter.modifyAdministratorGroup(member, adminToModify, newAdminValues);

		if (logger.isTraceEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Modify group with ID ");
			sb.append(adminToModify.getTargetGroupId());
			sb.append(".");

		}
	}

	public boolean canAdminister(EntitlementAdmin admin) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.canAdminister";
		// Administration checks are answered by the adapter.
		boolean canAdmin = _eadapter.canAdminister(admin);

		return canAdmin;
	}

	public boolean canAdministerAnyGroup(EntitlementGroupMember member) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.canAdministerAnyGroup";
		boolean retVal = _eadapter.canAdministerAnyGroup(member);

		return retVal;
	}

	public boolean canAdministerAnyGroupOfType(EntitlementGroupMember member, String groupType) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.canAdministerAnyGroupOfType";
		boolean retVal = _eadapter.canAdministerAnyGroupOfType(member, groupType);

		return retVal;
	}

	public boolean canExtend(EntitlementAdmin admin) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.canExtend";
		boolean canExtend = _eadapter.canExtend(admin);

		return canExtend;
	}

	public boolean entitlementGroupExists(String groupName, String groupType, int svcBureauId) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.entitlementGroupExists";
		// Existence by name, type and service bureau, matching
		// getEntitlementGroupByNameAndSvcBureau.
		boolean exists = _eadapter.entitlementGroupExists(groupName, groupType, svcBureauId);

		return exists;
	}

	public boolean entitlementTypeExists(String typeName) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.entitlementTypeExists";
		// Type and limit existence checks go to the adapter.
		boolean exists = _eadapter.entitlementTypeExists(typeName);

		return exists;
	}

	public boolean limitTypeExists(String typeName) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.limitTypeExists";
		boolean exists = _eadapter.limitTypeExists(typeName);

		return exists;
	}

	public boolean limitExists(Limit l) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.limitExists";
		boolean exists = _eadapter.limitExists(l);

		return exists;
	}

	public void addMember(EntitlementGroupMember member, EntitlementGroupMember memberToAdd) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.addMember";
		// The member to add carries its target group ID.
		_eadapter.addMember(member, memberToAdd);

		if (logger.isTraceEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Add new member with ID ");
			sb.append(memberToAdd.getId());
			sb.append(" to the entitlement group with ID ");
			sb.append(memberToAdd.getEntitlementGroupId());
			sb.append(".");
		}
	}

	public void modifyMember(EntitlementGroupMember member, EntitlementGroupMember memberToModify) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.modifyMember";
		// The requested group ID is read before the adapter call, so the trace reports the group
		// asked for.
		int newGroupId = memberToModify.getEntitlementGroupId();
		_eadapter.modifyMember(member, memberToModify);

		if (logger.isTraceEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Entitlement group member with ID ");
			sb.append(memberToModify.getId());
			sb.append(" is now placed in group with ID ");
			sb.append(newGroupId);
			sb.append(".");
		}
	}

	public void removeMember(EntitlementGroupMember member, EntitlementGroupMember memberToRemove) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.removeMember";
		// Removal by the acting member.
		_eadapter.removeMember(member, memberToRemove);

		if (logger.isTraceEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Remove entitlement group member with ID ");
			sb.append(memberToRemove.getId());
			sb.append(".");
		}
	}

	public boolean isObjectInUse(String objectType, String objectId) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.isObjectInUse";
		// Reports whether any entitlement data uses the object, as the adapter decides.
		boolean inUse = _eadapter.isObjectInUse(objectType, objectId);

		return inUse;
	}

	public void cleanup(int period, int numDays, HashMap extra) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.cleanup";
		// Period, day count and extra map are passed to the adapter.
		_eadapter.cleanup(period, numDays, extra);
	}

	public int cleanupCacheChanges(long ageInMillis) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.cleanupCacheChanges";
		// Returns the adapter's count for cache changes older than the given age in milliseconds.
		return _eadapter.cleanupCacheChanges(ageInMillis);
	}

	public void acquireWriteLock() {
		// This class takes no lock itself; pairing acquireWriteLock with releaseWriteLock is left
		// to the caller, and release may throw.
		_eadapter.acquireWriteLock();
	}

	public void releaseWriteLock() throws EntitlementException {
		_eadapter.releaseWriteLock();
	}

	public boolean isRequiresApprovalEnabled() {
		// Read from the approval configuration on each call.
		return approvalConfigServices.getRequiresApproval();
	}

	public void setRequiresApprovalSettings(EntitlementGroupMember member, int groupId, List reqApprList) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.setRequiresApprovalSettings";
		// Replaces the group's requires-approval settings through the adapter.
		_eadapter.setRequiresApprovalSettings(member, groupId, reqApprList);

		if (logger.isTraceEnabled()) {
			Iterator re = reqApprList.iterator();
			while (re.hasNext()) {
				StringBuffer sb = new StringBuffer();
				RequiresApprovalBean reqAppr = (RequiresApprovalBean) re.next();
				sb.append("Set '");
				sb.append(reqAppr.getOperationName());
				sb.append("' as a requires approval setting for group with ID ");
				sb.append(groupId);
				sb.append(" on object '");
				sb.append(reqAppr.getObjectType());
				sb.append(':');
				sb.append(reqAppr.getObjectId());
				sb.append("'");
				sb.append(".");
			}
		}
	}

	public void setRequiresApprovalSettings(EntitlementGroupMember member, EntitlementGroupMember targetMember, List reqApprList)
			throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.setRequiresApprovalSettings";
		// Member-targeted form.
		_eadapter.setRequiresApprovalSettings(member, targetMember, reqApprList);

		if (logger.isTraceEnabled()) {
			Iterator re = reqApprList.iterator();
			while (re.hasNext()) {
				StringBuffer sb = new StringBuffer();
				RequiresApprovalBean reqAppr = (RequiresApprovalBean) re.next();
				sb.append("Set '");
				sb.append(reqAppr.getOperationName());
				sb.append("' as a requires approval setting for member with ID ");
				sb.append(targetMember.getId());
				sb.append(" on object '");
				sb.append(reqAppr.getObjectType());
				sb.append(':');
				sb.append(reqAppr.getObjectId());
				sb.append("'");
				sb.append(".");
			}
		}
	}

	public void removeRequiresApprovalSettings(EntitlementGroupMember member, int groupId, List reqApprList) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.removeRequiresApprovalSettings";
		// Neither the acting member nor any check flag is passed; the third argument is fixed at
		// false.
		_eadapter.removeRequiresApprovalSettings(groupId, reqApprList, false);
		if (logger.isTraceEnabled()) {
			Iterator re = reqApprList.iterator();
			while (re.hasNext()) {
				StringBuffer sb = new StringBuffer();
				RequiresApprovalBean reqAppr = (RequiresApprovalBean) re.next();
				sb.append("Removed '");
				sb.append(reqAppr.getOperationName());
				sb.append("' as a requires approval setting for group with ID ");
				sb.append(groupId);
				sb.append(" on object '");
				sb.append(reqAppr.getObjectType());
				sb.append(':');
				sb.append(reqAppr.getObjectId());
				sb.append("'");
				sb.append(".");
			}
		}
	}

	public void removeRequiresApprovalSettings(EntitlementGroupMember member, EntitlementGroupMember targetMember, List reqApprList)
			throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.removeRequiresApprovalSettings";
		// Only the target member and list reach the adapter; the acting member does not.
		_eadapter.removeRequiresApprovalSettings(targetMember, reqApprList);

		if (logger.isTraceEnabled()) {
			Iterator re = reqApprList.iterator();
			while (re.hasNext()) {
				StringBuffer sb = new StringBuffer();
				RequiresApprovalBean reqAppr = (RequiresApprovalBean) re.next();
				sb.append("Removed '");
				sb.append(reqAppr.getOperationName());
				sb.append("' as a requires approval setting for member with ID ");
				sb.append(targetMember.getId());
				sb.append(" on object '");
				sb.append(reqAppr.getObjectType());
				sb.append(':');
				sb.append(reqAppr.getObjectId());
				sb.append("'");
				sb.append(".");
			}
		}
	}

	public boolean isPropagateCrossRestrictionsEnabled() throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.getPropagateCrossResctrictions";
		// Comes straight from the entitlement settings.
		return entitlementsSetting.isPropogateCrossRestriction();
	}

	public void setEntitlementNotificationHandler(EntitlementNotificationBridge bridge) {

		// The bridge is given to the adapter.
		_eadapter.setEntitlementNotificationHandler(bridge);
	}

	public int setActiveStatus(int entGroupId, ArrayList<String> channelIds, boolean activate, Connection con)
			throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.entitlementProfilesEnabled: ";
		// The caller's JDBC connection is handed to the adapter, so the update runs on that
		// connection.
		return _eadapter.setActiveStatus(entGroupId, channelIds, activate, con);
	}

	/**
	 * Sets the EntitlementGroup Id based on the EntitlementGroup
	 *
	 * @param entGroup
	 *            The entitlement group.
	 * @param business
	 *            The business
	 * @throws EntitlementException
	 *             on error
	 */
	public void setEntitlementGroup(EntitlementGroup entGroup, Business business) throws EntitlementException {

		// The group ID and group are always set; the services package depends on the group type.
		business.setEntitlementGroupId(entGroup.getGroupId());
		// A BusinessAdmin group's parent is the services package; a Business group's package is
		// its grandparent and needs one more lookup; other types leave the package ID unchanged.
		if (entGroup.getEntGroupType().equals("BusinessAdmin")) {
			// Entitlement group is at the Business Administrator Level
			business.setServicesPackageId(entGroup.getParentId());
		} else if (entGroup.getEntGroupType().equals("Business")) {
			// Entitlement group is at the Business (commercial account) Level
			business.setServicesPackageId(getEntitlementGroup(entGroup.getParentId()).getParentId());
		}
		business.setEntitlementGroup(entGroup);
	}

	/**
	 * Listing of all entitlement features that are chargeable.
	 *
	 * @return HashMap key: Entitlement Name value: Entitlement Display Name
	 */
	public HashMap createChargeableFeatureList() {
		// Same pattern as generateFeatureList for "chargeable" types; any exception yields the
		// entries collected so far.
		HashMap featureList = new HashMap();
		try {
			EntitlementTypePropertyList prop = null;
			EntitlementTypePropertyLists list = getEntitlementTypesWithProperties("category", "chargeable");
			for (int i = 0; i < list.size(); i++) {
				prop = (EntitlementTypePropertyList) list.get(i);
				featureList.put(prop.getOperationName(), prop.getPropertyValue("display name", 0));
			}
		    } catch (Exception e) {
			}
		return featureList;
	}

	public boolean removeEntitlementsAndLimitsForObjectUnsafe(int startGroupId, String objectType, String objectId) throws EntitlementException {
		// Starts true and turns false on any failure; every phase still runs, so one failure does
		// not stop the rest.
		boolean ret = true;

		try {
			// Subgroups are cleaned first, recursively, before this group's own members and
			// settings.
			EntitlementGroups children = getChildrenEntitlementGroups(startGroupId);
			Iterator it = children.iterator();

			// go through each subgroup and remove any entitlement or limit
			// which has the objectType and objectId specified

			while (it.hasNext()) {
				EntitlementGroup group = (EntitlementGroup) it.next();
				boolean childRet = removeEntitlementsAndLimitsForObjectUnsafe(group.getGroupId(), objectType, objectId);
				// Non-short-circuit & combines results, so a single false is kept.
				ret = ret & childRet; // want to get any failures and never
										// override prev. failure
			}
			it = null;
		} catch (EntitlementException ex) {
			ret = false;
		}

		// go through each member of this group and remove any entitlement or
		// limit which has the objectType and objectId

		try {
			// For each member, matching limits and restrictions are removed in separate try
			// blocks, so a limit failure does not skip the restrictions.
			EntitlementGroupMembers members = getMembers(startGroupId);
			Iterator it = members.iterator();
			while (it.hasNext()) {
				EntitlementGroupMember gm = (EntitlementGroupMember) it.next();

				try {
					Limits limits = getGroupLimits(gm);
					Iterator it2 = limits.iterator();
					while (it2.hasNext()) {
						Limit limit = (Limit) it2.next();
						// Matches use equalStrings, so null type and ID match only null.
						if (equalStrings(objectType, limit.getObjectType()) && equalStrings(objectId, limit.getObjectId())) {
							try {
								deleteGroupLimitUnsafe(limit);
							} catch (EntitlementException ex) {
								ret = false;
							}
						}
					}
					it2 = null;
					limits = null;
				} catch (EntitlementException ex) {
					ret = false;
				}

				try {
					Entitlements entitlements = getRestrictedEntitlementsUnsafe(gm);
					Entitlements toRemove = new Entitlements();
					Iterator it2 = entitlements.iterator();
					while (it2.hasNext()) {
						Entitlement entitlement = (Entitlement) it2.next();
						if (equalStrings(objectType, entitlement.getObjectType()) && equalStrings(objectId, entitlement.getObjectId())) {
							// add into vectory for bulk delete later
							toRemove.add(entitlement);
						}
					}
					it2 = null;
					entitlements = null;

					// now actually remove this block
					removeRestrictedEntitlementsUnsafe(gm, toRemove);
					toRemove = null;
				} catch (EntitlementException ex) {
					// if an exception is thrown here we just keep making
					// progress but report that there was a problem overall
					ret = false;
				}
			}
			it = null;
		} catch (EntitlementException ex) {
			// if an exception is thrown here we just keep making progress but
			// report that there was a problem overall
			ret = false;
		}

		// remove any limits for this group

		try {
			// Then the group's own limits matching the object are deleted one by one.
			Limits limits = getGroupLimits(startGroupId);
			Iterator it = limits.iterator();
			while (it.hasNext()) {
				Limit limit = (Limit) it.next();
				if (equalStrings(objectType, limit.getObjectType()) && equalStrings(objectId, limit.getObjectId())) {
					deleteGroupLimitUnsafe(limit);
				}
			}
			it = null;
		} catch (EntitlementException ex) {
			// if an exception is thrown here we just keep making progress but
			// report that there was a problem overall
			ret = false;
		}

		try {
			// Last, the group's own matching restrictions are removed in one call.
			Entitlements entitlements = getRestrictedEntitlementsUnsafe(startGroupId);
			Entitlements toRemove = new Entitlements();
			Iterator it = entitlements.iterator();
			while (it.hasNext()) {
				Entitlement entitlement = (Entitlement) it.next();
				if (equalStrings(objectType, entitlement.getObjectType()) && equalStrings(objectId, entitlement.getObjectId())) {
					// add into vectory for bulk delete later
					toRemove.add(entitlement);
				}
			}
			it = null;
			entitlements = null;

			// now actually remove this block
			removeRestrictedEntitlementsUnsafe(startGroupId, toRemove);
			toRemove = null;
		} catch (EntitlementException ex) {
			// if an exception is thrown here we just keep making progress but
			// report that there was a problem overall
			ret = false;
		}

		return ret;
	}

	private boolean equalStrings(String string1, String string2) {
		// Two nulls count as equal; one null never equals a non-null string.
		boolean ret = false;

		if (string1 == null && string2 == null) {
			ret = true;
		} else if (string1 != null && string2 != null) {
			ret = string1.equals(string2);
		}

		return ret;
	}

	public MultiEntitlement appendAccountGroups(MultiEntitlement ent, int businessDirectoryId, ArrayList groupIds) throws EntitlementException {
		// Same as the account-based overload but with group IDs supplied by the caller;
		// businessDirectoryId is not read.
		String thisMethod = "EntitlementsAdminService.appendAccountGroups";
		// Construct the new object types and ids lists.
		String[] objectTypes = ent.getObjectTypes();
		String[] objectIds = ent.getObjectIds();

		if (objectTypes == null || objectIds == null) {
			return ent;
		}

		// Mismatched array lengths throw code 29 here, unlike the BusinessAccountGroupException of
		// the other overload.
		if (objectTypes.length != objectIds.length) {
			throw new EntitlementException(thisMethod, 29);
		}

		// Null group IDs leave the entitlement untouched, with no "Access" added; an empty list
		// still adds "Access".
		if (groupIds == null) {
			return ent;
		}

		// build arrays with new size
		int newSize = objectTypes.length + groupIds.size();
		String newObjectTypes[] = new String[newSize];
		String newObjectIds[] = new String[newSize];
		for (int i = 0; i < newSize; i++) {
			if (i < objectTypes.length) {
				newObjectTypes[i] = objectTypes[i];
				newObjectIds[i] = objectIds[i];
			} else {
				newObjectTypes[i] = "AccountGroup";
				newObjectIds[i] = (String) groupIds.get(i - objectTypes.length);
			}
		}

		ent.setObjects(newObjectTypes, newObjectIds);

		String[] ops = ent.getOperations();
		String[] newOps = new String[ops == null ? 1 : ops.length + 1];
		if (ops != null) {
			System.arraycopy(ops, 0, newOps, 0, ops.length);
		}
		newOps[newOps.length - 1] = "Access";
		ent.setOperations(newOps);

		return ent;
	}

	public void filterEntitlementsOnAccountGroup(Entitlements ents, EntitlementGroupMember member, HashMap<String, ArrayList<String>> groupIdMap) {

		// Removes from ents in place each Account entitlement that fails the account-group check;
		// the index is not advanced after a removal because the next entry moves into its slot.
		int i = 0;
		String[] objectType = new String[1];
		objectType[0] = "Account";
		String[] objectId = new String[1];
		String[] entitlementName = new String[1];
		// One MultiEntitlement is reused; each pass resets its objects and operations, discarding
		// groups and "Access" appended in the pass before.
		MultiEntitlement entToCheck = new MultiEntitlement();

		while (i < ents.size()) {
			Entitlement ent = ents.getEntitlement(i);
			if (ent.getObjectType() != null && ent.getObjectType().equals("Account")) {
				objectId[0] = ent.getObjectId();
				entToCheck.setObjects(objectType, objectId);
				entitlementName[0] = ent.getOperationName();
				entToCheck.setOperations(entitlementName);
				try {
					// Group IDs come from the map keyed by the account's object ID; a missing key
					// gives null, so only the account itself is checked.
					entToCheck = appendAccountGroups(entToCheck, member.getBusinessID(), groupIdMap.get(ent.getObjectId()));
					// A non-null result from checkEntitlement removes the entitlement; a thrown
					// EntitlementException removes it as well.
					if (entitlementsService.checkEntitlement(member, entToCheck) != null) {
						ents.remove(i);
						continue;
					}
				} catch (EntitlementException e) {
					ents.remove(i);
					continue;
				}
			}
			i++;
		}
	}

	public List searchRestrictedEntitlements(Collection groupsToSearch, Entitlement entToSearch, int flag) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.searchRestrictedEntitlements: ";
		// Collection form reaching the adapter directly, with no tree walk.
		return _eadapter.searchRestrictedEntitlements(groupsToSearch, entToSearch, flag);
	}

	/**
	 * Determines if the business employee's customer type is one of the profile types.
	 */
	private boolean isProfile(BusinessEmployee businessEmployee) {
		// Customer type values 4 through 7 inclusive count as profiles.
		boolean isProfile = false;
		if ((4 == businessEmployee.getCustomerTypeValue())
				|| (5 == businessEmployee.getCustomerTypeValue())
				|| (6 == businessEmployee.getCustomerTypeValue())
				|| (7 == businessEmployee.getCustomerTypeValue())) {
			isProfile = true;
		}
		return isProfile;
	}

	public int getNextEntitlementProfileSequence(EntitlementGroup entitlementGroup) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.getNextEntitlementProfileSequence: ";
		// The next profile sequence for the group comes from the adapter.
		return _eadapter.getNextEntitlementProfileSequence(entitlementGroup);
	}

	/***
	 * This is to be used for Profile Group Related Actions
	 */
	public EntitlementGroup getParentBusinessChannelGroup(SecureUser sUser, int groupId, String channelId, Map<String, Object> extra)
			throws EntitlementException {
		// The caller supplies the channel ID; the secure user and extra map are not read.
		return _eadapter.getParentBusinessChannelGroup(groupId, channelId);
	}

	public EntitlementGroup getParentBusinessChannelGroup(SecureUser sUser, int groupId, Map<String, Object> extra) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.getParentBusinessChannelGroup";
		// The channel ID is read from the group's CHANNEL_ID property.
		EntitlementGroup entGroup = _eadapter.getEntitlementGroup(groupId);

		String channelId = null;
		// Only ChannelProfile groups are accepted; others throw code 49, and a blank CHANNEL_ID
		// returns null.
		if ("ChannelProfile".equalsIgnoreCase(entGroup.getEntGroupType())) {
			// Sets the property cursor on the group so that getGroupPropertiesValue reads
			// CHANNEL_ID.
			entGroup.setGroupPropertiesKey("CHANNEL_ID");
			channelId = entGroup.getGroupPropertiesValue();
			if (channelId == null || channelId.trim().length() == 0) {
				return null;
			}
		} else {
			throw new EntitlementException(thisMethod, 49);
		}

		return _eadapter.getParentBusinessChannelGroup(groupId, channelId);
	}

	/**
	 * Copies the permissions set for one Business User Profile to another Business User Profile.
	 *
	 * @param sUser
	 *            The SecureUser that requested the copy.
	 * @param sourceProfile
	 *            The EntitlementProfile to copy the permissions from (the values will not be modified).
	 * @param destinationProfile
	 *            The EntitlementProfile to copy the permissions to (they will be overwritten, if they exist for the same objects or set to the same values if they don't exist).
	 * @return boolean set to true if there were any changes made to destinationProfile, false otherwise.
	 * @throws EntitlementException
	 *             If any error occurs.
	 */
	public boolean cloneEntitlementProfilePermissions(SecureUser sUser, EntitlementProfile sourceProfile, EntitlementProfile destinationProfile,
			Map<String, Object> extra) throws EntitlementException {

		String thisMethod = "EntitlementsAdminService.cloneBusinessUserProfilePermissions";
		// Only the two profiles reach the adapter; the secure user and extra map are not passed.
		return _eadapter.cloneEntitlementProfilePermissions(sourceProfile, destinationProfile);
	}

	/**
	 * Remove the inactive Profiles from the cache pool.
	 *
	 * @throws EntitlementException
	 *             If any error occurs.
	 */
	public void cleanUpEntitlementCache() throws EntitlementException {

		// The adapter decides which cached profiles to drop.
		_eadapter.cleanUpEntitlementCache();
	}

	/**
	 * Determines if Entitlement Profiles are enabled by determining the Entitlement System Type for the specified group.
	 *
	 * @param entGroupId
	 *            The Entitlement Group identifier used to determine if Entitlement Profiles are enabled.
	 * @return boolean set to <code>true</code> if Entitlement Profiles are enabled, <code>false</code> otherwise.
	 * @throws EntitlementException
	 *             If any error occurs
	 */
	@Override
	public boolean isUsingEntitlementProfiles(int entGroupId) throws EntitlementException {
		String thisMethod = "EntitlementsAdminService.isUsingEntitlementProfiles";
		boolean usingEntProfiles = false;
		String entSysType = null;

		// Any failure, checked or not, is wrapped as code 20006.
		try {
			entSysType = getEntSystemType(entGroupId);
		} catch (Exception exc) {
			// Wrap the original exception
			throw new EntitlementException(20006, exc);
		}

		/* Entitlement Profiles are enabled for the PROFILE system type */
		if ("PROFILE".equalsIgnoreCase(entSysType)) {
			usingEntProfiles = true;
		}

		return usingEntProfiles;
	}

	/**
	 * Determines if Entitlement Profiles are enabled by determining the Entitlement System Type for the specified group.
	 *
	 * @param sUser
	 *            The SecureUser that requested the check.
	 * @param entGroupId
	 *            The Entitlement Group identifier used to determine if Entitlement Profiles are enabled.
	 * @return boolean set to <code>true</code> if Entitlement Profiles are enabled, <code>false</code> otherwise.
	 * @throws EntitlementException
	 *             If any error occurs
	 */
	public boolean isUsingEntitlementProfiles(SecureUser sUser, int entGroupId, Map<String, Object> extra) throws EntitlementException {
		String thisMethod = "EntitlementsAdminService.isUsingEntitlementProfiles";
		boolean usingEntProfiles = false;
		String entSysType = null;

		try {
			// Goes through the overload that ignores the secure user and extra map.
			entSysType = getEntSystemType(sUser, entGroupId, extra);
		} catch (Exception exc) {
			// Wrap the original exception
			throw new EntitlementException(20006, exc);
		}

		/* Entitlement Profiles are enabled for the PROFILE system type */
		if ("PROFILE".equalsIgnoreCase(entSysType)) {
			usingEntProfiles = true;
		}

		return usingEntProfiles;
	}

	/**
	 * Determines if the business is a small business
	 *
	 * @param sUser
	 *            The SecureUser to check.
	 * @param entGroupId
	 *            The Entitlement Group identifier used to determine if this is a small business
	 * @return boolean set to <code>true</code> if this is a small business, <code>false</code> otherwise.
	 * @throws EntitlementException
	 *             If any error occurs
	 */
	public boolean isSmallBusiness(SecureUser sUser, int entGroupId, Map<String, Object> extra) throws EntitlementException {
		boolean isSmallBusiness = false;

		// Any exception, an EntitlementException included, is wrapped as code 20006.
		try {
			isSmallBusiness = _eadapter.isSmallBusiness(entGroupId);
			return isSmallBusiness;
		} catch (Exception exc) {
			// Wrap the original exception
			throw new EntitlementException(20006, exc);
		}
	}

	/***
	 * This is to be used for getting all the parent groups of given Entitlement group
	 */
	public EntitlementGroups getGroupParentHirerachy(SecureUser secureUser, EntitlementGroup entitlementGroup, Map<String, Object> extraMap)
			throws EntitlementsException {
		// The extra map is forwarded to the adapter, unlike most overloads here; failures become
		// EntitlementsException code 20006.
		try {
			return _eadapter.getGroupParentHirerachy(entitlementGroup, extraMap);
		} catch (Exception exc) {
			// Wrap the original exception
			throw new EntitlementsException(20006, exc);
		}
	}

	@Override
	public void reloadEntitlementAccountRestrictionsToCache() {
		// One cache region holds every business's restricted account IDs.
		String cacheId = CacheConstants.PER_ACCOUNT_RESTRICTIONS;
		String thisMethod = "EntitlementsImpl.reloadEntitlementAccountRestrictionsToCache";
		try {
			if (cacheService.isEnabled(cacheId)) {
				int cacheSize = cacheService.getSize(cacheId);
				// Loads only into an enabled empty cache; a cache holding any entry is left as it
				// is.
				if (cacheSize == 0) {
					// The null argument asks the non-cached adapter for restrictions of every
					// business, returned as business ID to account ID set.
					Map<String, Set<String>> resrictedAccountsMap = entitlementAdapter.getPerAccountRestrictions(null);
					if (resrictedAccountsMap != null && !resrictedAccountsMap.isEmpty()) {
						for (Map.Entry<String, Set<String>> entry : resrictedAccountsMap.entrySet()) {
							String businessId = entry.getKey();
							Set<String> bizRestrictedAccts = entry.getValue();
							// Each business ID maps to its set of restricted accounts.
							cacheService.put(cacheId, businessId, bizRestrictedAccts);
						}
					}
					// Logged even when the adapter returned nothing.
					logger.debug(thisMethod + ": Loading the Per Account Entitlement Restrictions cache Completed.");
				}
			}

		} catch (Exception e) {
			// Errors are logged and not thrown, so callers never see a load failure.
			logger.error(thisMethod + ": Error while loading the Per Account Entitlement Restrictions cache.", e);
		}

	}

}
