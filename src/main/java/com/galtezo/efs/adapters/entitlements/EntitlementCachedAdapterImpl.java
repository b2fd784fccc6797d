/*
 * Answers entitlement and limit checks and keeps the entitlement data behind them: groups,
 * members, administration grants, restrictions, limits and running totals, all read and written
 * through JDBC on a registered connection pool. Reads go through in-memory maps that cached()
 * fills on first use, and a generation counter keeps a load that a concurrent clear overtook out
 * of those maps. Every change runs in change(), which takes writeLock and writes the change and
 * its change record in one transaction. afterChange() then clears the affected cache entries,
 * tells the other nodes and calls the notification bridge. Limit checks read and move running
 * totals under the same lock, on the caller's connection or in a transaction of their own, while
 * profiles, features, channel records and requires-approval settings are passed to the injected
 * adapters.
 */
package com.galtezo.efs.adapters.entitlements;

import com.galtezo.accountgroups.adapter.interfaces.AccountGroupAdapter;
import com.galtezo.beans.requiresapproval.ReqApprTypePropertyLists;
import com.galtezo.beans.requiresapproval.RequiresApprovalBean;
import com.galtezo.beans.requiresapproval.RequiresApprovalSearchBean;
import com.galtezo.csil.beans.entitlements.Channel;
import com.galtezo.csil.beans.entitlements.EntChannelOps;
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
import com.galtezo.csil.beans.entitlements.EntitlementProfiles;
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
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementProfileAdapter;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementsSetting;
import com.galtezo.efs.adapters.requiresapproval.interfaces.RequiresApprovalAdapter;
import com.galtezo.services.fx.interfaces.ForeignExchangeService;
import com.galtezo.util.beans.accountgroups.BusinessAccountGroupException;
import com.galtezo.util.db.ConnectionPool;
import com.galtezo.util.db.DBCookie;
import com.galtezo.util.db.DBUtil;
import com.galtezo.util.db.ReopenableDBCookie;
import com.sap.banking.common.notification.beans.GenericNotificationMessage;
import com.sap.banking.common.notification.constants.NotificationCommandType;
import com.sap.banking.common.notification.constants.NotificationMessageType;
import com.sap.banking.common.notification.constants.NotificationModuleType;
import com.sap.banking.common.notification.constants.NotificationScopeType;
import com.sap.banking.common.notification.services.interfaces.NotifierService;
import com.sap.banking.commonutil.beans.entitlements.Feature;
import com.sap.banking.commonutil.beans.entitlements.Features;
import com.sap.banking.configuration.services.DatasourceConfigService;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;

/**
 * The entitlement adapter with its caches, kept in PostgreSQL and in memory.
 * <p>
 * Entitlements are negative: a group or member may do every operation unless it is restricted.
 * A restriction (ENTITLEMENT_RESTRICT) is an operation, optionally on an object type and ID; it
 * belongs to a group (no member) or to one member of a group. An entitlement (operation, type,
 * ID) is refused when a restriction of the member, of its group or of an ancestor group has the
 * same operation and either no object type, or the same type and either no ID or the same ID. A
 * multi-entitlement is granted through the first of its operations that is granted on all of its
 * objects. Groups form a tree (ENTITLEMENT_GROUP.parent_id, 0 at the top) with named properties
 * (ENTITLEMENT_GPROPS); members (ENTITLEMENT_GMEMB) belong to one group each. A group administers
 * the targets of its grants (ENTITLEMENT_ADMIN) and their descendants; the checked ("safe")
 * changes require the operator's group to administer the group changed, and changes of grants
 * require the right to extend.
 * <p>
 * Limits (ENTITLEMENT_LIMIT) of a group or member cap an operation (their limit name) or one of
 * its parents (entitlement type property "control parent"), optionally on one object, per
 * transaction (period 1), day (2), week (3) or month (4). Running totals
 * (ENTITLEMENT_RUNNING_TOTAL) are kept per limit, period start and user (running total type 'U')
 * or for the whole group ('G'). A limit check refuses a transaction past a limit with an
 * EntitlementException (code 25) and leaves the totals unchanged; past a limit that allows
 * approval it passes and the limit is returned in the result, which is otherwise empty.
 * <p>
 * Groups, restrictions, limits, their cumulative forms and the type property lists are cached in
 * memory; every change clears the affected entries, records the change (ENTITLEMENT_CACHE_CHANGES)
 * and tells the other nodes through the notifier. Profiles, features and the channel of each
 * transaction are the entitlement profile adapter's; requires-approval settings are the requires
 * approval adapter's.
 */
public class EntitlementCachedAdapterImpl implements EntitlementCachedAdapter {

    private static final Logger logger = LoggerFactory.getLogger(EntitlementCachedAdapterImpl.class);

    /**
     * Error codes carried by the EntitlementException this class throws; a few other codes (5, 30,
     * 31, 32, 39) are written inline where they are raised.
     */
    static final int ERR_DB = 2;
    static final int ERR_NOT_FOUND = 3;
    static final int ERR_BAD_ARGUMENT = 4;
    static final int ERR_DUPLICATE = 8;
    static final int ERR_NOT_ADMINISTRATOR = 9;
    static final int ERR_IN_USE = 10;
    static final int ERR_LIMIT_EXCEEDED = 25;
    static final int ERR_OBJECT_ARRAYS = 29;
    static final int ERR_NO_CONVERSION = 33;
    static final int ERR_LOCK = 34;

    /**
     * Group property names, the type property name and the type values are matched by exact string
     * comparison in the helpers below; SEARCH_RESULT_ENTITLEMENT is the key under which search
     * results carry the matching restriction.
     */
    static final String PROP_ENT_SYS_TYPE = "ENT_SYS_TYPE";
    static final String PROP_SMALL_BUSINESS = "SMALL_BUSINESS";
    static final String PROP_CHANNEL_ID = "CHANNEL_ID";
    static final String TYPE_PROP_CONTROL_PARENT = "control parent";
    static final String GROUP_TYPE_CHANNEL = "Channel";
    static final String MEMBER_TYPE_PROFILE = "PROFILE";
    static final String SEARCH_RESULT_ENTITLEMENT = "ENTITLEMENT";

    // ---- SQL

    private static final String SQL_GROUP_IDS = "SELECT ent_group_id FROM entitlement_group WHERE ";
    /**
     * Group queries fetch only IDs, ordered by name and then ID so that groups with the same name
     * still come out in a stable order; groupsWhere then takes each group from the cache.
     */
    private static final String SQL_GROUP_ORDER = " ORDER BY name, ent_group_id";
    private static final String SQL_ADD_GROUP =
        "INSERT INTO entitlement_group (name, ent_group_type, parent_id, svc_bureau_id, modified_date) VALUES (?,?,?,?,?)";
    private static final String SQL_MOD_GROUP =
        "UPDATE entitlement_group SET name = ?, ent_group_type = ?, parent_id = ?, svc_bureau_id = ?, modified_date = ? WHERE ent_group_id = ?";
    private static final String SQL_DEL_GROUP = "DELETE FROM entitlement_group WHERE ent_group_id = ?";
    private static final String SQL_ADD_GPROP = "INSERT INTO entitlement_gprops (ent_group_id, prop_name, prop_value) VALUES (?,?,?)";
    private static final String SQL_DEL_GPROPS = "DELETE FROM entitlement_gprops WHERE ent_group_id = ?";

    private static final String SQL_MEMBERS =
        "SELECT member_id, member_type, member_subtype, ent_group_id FROM entitlement_gmemb WHERE ent_group_id = ?";
    /**
     * IS NOT DISTINCT FROM lets a null member type or sub type match a stored null, which plain =
     * never does. Every member lookup, update and delete shares this key, so a member is always
     * identified by all three columns.
     */
    private static final String SQL_MEMBER_KEY =
        "member_id = ? AND member_type IS NOT DISTINCT FROM ? AND member_subtype IS NOT DISTINCT FROM ?";
    private static final String SQL_GET_MEMBER =
        "SELECT ent_group_id FROM entitlement_gmemb WHERE " + SQL_MEMBER_KEY;
    private static final String SQL_ADD_MEMBER =
        "INSERT INTO entitlement_gmemb (member_id, member_type, member_subtype, ent_group_id, modified_date) VALUES (?,?,?,?,?)";
    private static final String SQL_MOD_MEMBER =
        "UPDATE entitlement_gmemb SET ent_group_id = ?, modified_date = ? WHERE " + SQL_MEMBER_KEY;
    private static final String SQL_DEL_MEMBER = "DELETE FROM entitlement_gmemb WHERE " + SQL_MEMBER_KEY;

    private static final String SQL_ADMINS = "SELECT grantee_group_id, target_group_id, can_extend FROM entitlement_admin WHERE ";
    private static final String SQL_ADD_ADMIN =
        "INSERT INTO entitlement_admin (grantee_group_id, target_group_id, can_extend) VALUES (?,?,?)";
    private static final String SQL_MOD_ADMIN =
        "UPDATE entitlement_admin SET grantee_group_id = ?, target_group_id = ?, can_extend = ? WHERE grantee_group_id = ? AND target_group_id = ?";
    private static final String SQL_DEL_ADMIN = "DELETE FROM entitlement_admin WHERE grantee_group_id = ? AND target_group_id = ?";

    /**
     * Column order matters: loadRestrictions and searchRestrictions read the holder from positions
     * 1 to 4 and the operation, object type and object ID from positions 5 to 7.
     */
    private static final String SQL_RESTRICT_COLS =
        "SELECT ent_group_id, member_id, member_type, member_subtype, operation_name, object_type, object_id FROM entitlement_restrict WHERE ";
    private static final String SQL_ADD_RESTRICT =
        "INSERT INTO entitlement_restrict (ent_group_id, member_id, member_type, member_subtype, operation_name, object_type, object_id, modified_date) VALUES (?,?,?,?,?,?,?,?)";
    /**
     * Appended after a holder's where clause to pick out one restriction; the null-safe
     * comparisons let a restriction with no object type or no ID be matched and deleted.
     */
    private static final String SQL_RESTRICT_ENT =
        " AND operation_name = ? AND object_type IS NOT DISTINCT FROM ? AND object_id IS NOT DISTINCT FROM ?";

    /**
     * limitRow reads these fourteen columns by position, so any change to this list must be
     * mirrored there.
     */
    private static final String SQL_LIMIT_COLS =
        "SELECT limit_id, ent_group_id, member_id, member_type, member_subtype, limit_name, object_type, object_id, amount, period, "
        + "currency_code, cross_currency, allow_approval, running_total_type FROM entitlement_limit WHERE ";
    private static final String SQL_ADD_LIMIT =
        "INSERT INTO entitlement_limit (ent_group_id, member_id, member_type, member_subtype, limit_name, object_type, object_id, amount, "
        + "period, currency_code, cross_currency, allow_approval, running_total_type, modified_date) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Only the amount and settings can change; the name, object, holder and group of a limit stay
     * as they were stored.
     */
    private static final String SQL_MOD_LIMIT =
        "UPDATE entitlement_limit SET amount = ?, period = ?, currency_code = ?, cross_currency = ?, allow_approval = ?, "
        + "running_total_type = ?, modified_date = ? WHERE limit_id = ?";
    private static final String SQL_DEL_LIMIT = "DELETE FROM entitlement_limit WHERE limit_id = ?";
    /**
     * Natural key used by findLimitId when the limit carries no ID; null member and object columns
     * match stored nulls.
     */
    private static final String SQL_LIMIT_KEY =
        "ent_group_id = ? AND member_id IS NOT DISTINCT FROM ? AND member_type IS NOT DISTINCT FROM ? AND limit_name = ? "
        + "AND object_type IS NOT DISTINCT FROM ? AND object_id IS NOT DISTINCT FROM ? AND period = ?";

    /**
     * FOR UPDATE locks an existing running total row until the transaction ends, so a concurrent
     * check on another node waits at this row instead of reading the same old total.
     */
    private static final String SQL_GET_RT =
        "SELECT rt_id, amount FROM entitlement_running_total WHERE limit_id = ? AND member_key = ? AND start_date = ? FOR UPDATE";
    private static final String SQL_ADD_RT =
        "INSERT INTO entitlement_running_total (limit_id, member_key, start_date, amount, channel_id, modified_date) VALUES (?,?,?,?,?,?)";
    /**
     * GREATEST floors the stored total at zero: a total of 100 moved by -150 becomes 0, not -50.
     */
    private static final String SQL_MOD_RT =
        "UPDATE entitlement_running_total SET amount = GREATEST(amount + ?, 0), channel_id = ?, modified_date = ? WHERE rt_id = ?";
    private static final String SQL_DEL_RT_OF_LIMIT = "DELETE FROM entitlement_running_total WHERE limit_id = ?";
    /**
     * Deletes old totals only of limits with the given period; SQL_CLEANUP_RT_ALL ignores the
     * period.
     */
    private static final String SQL_CLEANUP_RT =
        "DELETE FROM entitlement_running_total WHERE start_date < ? AND limit_id IN (SELECT limit_id FROM entitlement_limit WHERE period = ?)";
    private static final String SQL_CLEANUP_RT_ALL = "DELETE FROM entitlement_running_total WHERE start_date < ?";

    /**
     * The left join keeps types that have no properties; they come back with null property columns
     * and end up with an empty property map in types().
     */
    private static final String SQL_ENT_TYPES =
        "SELECT a.operation_name, b.prop_name, b.prop_value FROM entitlement_list a LEFT JOIN entitlement_type_props b "
        + "ON a.operation_name = b.operation_name ORDER BY a.operation_name";
    private static final String SQL_LIMIT_TYPES =
        "SELECT a.limit_name, b.prop_name, b.prop_value FROM limit_list a LEFT JOIN limit_type_props b "
        + "ON a.limit_name = b.limit_name ORDER BY a.limit_name";
    private static final String SQL_OBJECT_TYPES =
        "SELECT a.object_type, b.prop_name, b.prop_value FROM object_type_list a LEFT JOIN object_type_props b "
        + "ON a.object_type = b.object_type ORDER BY a.object_type";

    /**
     * change_time holds milliseconds since the epoch, taken from System.currentTimeMillis in
     * recordChange.
     */
    private static final String SQL_ADD_CHANGE =
        "INSERT INTO entitlement_cache_changes (ent_group_id, member_id, member_type, member_subtype, change_time) VALUES (?,?,?,?,?)";
    /**
     * The window is open at its start and closed at its end, so successive polls that pass the
     * previous currentTime as lastCheckTime see each change once.
     */
    private static final String SQL_GET_CHANGES =
        "SELECT ent_group_id, member_id, member_type, member_subtype, change_time FROM entitlement_cache_changes "
        + "WHERE change_time > ? AND change_time <= ?";
    private static final String SQL_DEL_CHANGES = "DELETE FROM entitlement_cache_changes WHERE change_time < ?";

    /**
     * Any restriction or limit naming exactly this object makes the result non-empty; UNION ALL
     * needs no deduplication because only emptiness is tested.
     */
    private static final String SQL_OBJECT_IN_USE =
        "SELECT 1 FROM entitlement_restrict WHERE object_type = ? AND object_id = ? "
        + "UNION ALL SELECT 1 FROM entitlement_limit WHERE object_type = ? AND object_id = ?";

    // ---- collaborators

    @Autowired
    private DataSource dataSource;

    /**
     * Supplies the database type under which the pool is registered in initialize.
     */
    @Autowired
    private DatasourceConfigService datasourceConfigService;

    /**
     * Used only to pass the profile update and removal calls through.
     */
    @Autowired
    @Qualifier("entitlementAdapterImpl")
    private EntitlementAdapter entitlementAdapter;

    /**
     * Lazy injection gives a proxy that resolves the bean on first call; profiles, features and
     * transaction channel records are all delegated to it.
     */
    @Autowired
    @Lazy
    @Qualifier("entitlementProfileAdapterRef")
    private EntitlementProfileAdapter profileAdapter;

    /**
     * Holds the requires-approval settings; this class adds administrator checks and the walk up
     * the group hierarchy on top of it.
     */
    @Autowired
    @Lazy
    private RequiresApprovalAdapter requiresApprovalAdapter;

    /**
     * Consulted only by checkAccountEntitlement, to find the account groups that hold an account
     * when the caller passes none.
     */
    @Autowired
    @Lazy
    @Qualifier("accountGroupAdapterRef")
    private AccountGroupAdapter accountGroupAdapter;

    /**
     * Supplies the base currency for limit checks.
     */
    @Autowired
    @Qualifier("entitlementsSettingImplRef")
    private EntitlementsSetting entitlementsSetting;

    /**
     * Optional: when it is absent, notifyNodes does nothing and only this node's caches are
     * cleared on a change.
     */
    @Autowired(required = false)
    @Lazy
    private NotifierService notifierService;

    /**
     * Set by initialize; every database helper passes it to DBUtil, so initialize has to run
     * before any other call.
     */
    private String poolName;
    /**
     * Can be set at any time; volatile so that afterChange on any thread sees the latest bridge,
     * which it reads once into a local.
     */
    private volatile EntitlementNotificationBridge notificationBridge;
    /**
     * Only consulted by amountIn, to word its error message.
     */
    private volatile ForeignExchangeService fxService;

    /** Held by every change and limit check; acquireWriteLock hands it to a caller. */
    private final ReentrantLock writeLock = new ReentrantLock();

    // ---- caches (values are never handed out; callers get copies)

    private final Object cacheMonitor = new Object();
    /**
     * Raised under cacheMonitor by every clear. A loader notes it before reading the database and
     * stores its result only if it has not moved, so data read before a change cannot land in a
     * cache after that change cleared it.
     */
    private long cacheGeneration;
    /**
     * Cached group objects; group() hands these out uncopied for internal use, and the public
     * getters copy them.
     */
    private final Map<Integer, EntitlementGroup> groupCache = new ConcurrentHashMap<Integer, EntitlementGroup>();
    /**
     * Restrictions a group holds itself (rows with no member), keyed by group ID.
     */
    private final Map<Integer, List<Entitlement>> groupRestrictionCache = new ConcurrentHashMap<Integer, List<Entitlement>>();
    /**
     * Restrictions held by one member, keyed by memberKey.
     */
    private final Map<String, List<Entitlement>> memberRestrictionCache = new ConcurrentHashMap<String, List<Entitlement>>();
    /**
     * Restrictions of a group merged with those of all its ancestors; any group change clears the
     * whole map, because every descendant's entry may depend on that group.
     */
    private final Map<Integer, List<Entitlement>> cumulativeGroupCache = new ConcurrentHashMap<Integer, List<Entitlement>>();
    /**
     * Keyed by memberKey plus '#' and the group ID, so a member resolved to different groups gets
     * separate entries and a member clear can remove all of them by prefix.
     */
    private final Map<String, List<Entitlement>> cumulativeMemberCache = new ConcurrentHashMap<String, List<Entitlement>>();
    /**
     * Limits a group holds itself, in limit_id order.
     */
    private final Map<Integer, List<Limit>> groupLimitCache = new ConcurrentHashMap<Integer, List<Limit>>();
    /**
     * Limits held by one member, keyed by memberKey.
     */
    private final Map<String, List<Limit>> memberLimitCache = new ConcurrentHashMap<String, List<Limit>>();
    /**
     * Type property lists of the three kinds (entitlement, limit, object), keyed by kind; each
     * maps a type name to its property names and their values.
     */
    private final Map<String, Map<String, Map<String, List<String>>>> typeCache =
        new ConcurrentHashMap<String, Map<String, Map<String, List<String>>>>();
    /**
     * Iterators of the cookie-based child reads. Weak keys let an entry vanish once the caller
     * drops its cookie, and the wrapper synchronizes access because WeakHashMap is not
     * thread-safe.
     */
    private final Map<DBCookie, Iterator<EntitlementGroup>> cookieReads =
        Collections.synchronizedMap(new WeakHashMap<DBCookie, Iterator<EntitlementGroup>>());

    /**
     * Registers the data source as this adapter's connection pool.
     */
    public void initialize() {
        // Registration returns the pool name that all later connections are taken from.
        poolName = ConnectionPool.registerDataSource(dataSource, datasourceConfigService.getDbType());
        logger.info("EntitlementCachedAdapterImpl initialized on pool {}", poolName);
    }

    // =====================================================================================
    // entitlement checks
    // =====================================================================================

    @Override
    public boolean checkEntitlement(EntitlementGroupMember member, Entitlement ent) throws EntitlementException {
        // A member is entitled when none of its own, its group's or its ancestors' restrictions
        // matches; the cumulative list comes from the cache keyed by member and group.
        return !isRestricted(cumulativeRestrictions(member, true), ent);
    }

    @Override
    public Entitlement checkEntitlement(EntitlementGroupMember member, MultiEntitlement multiEnt) throws EntitlementException {
        // Returns the first operation granted on all of the objects, or null when every operation
        // is refused somewhere.
        return grantedOf(cumulativeRestrictions(member, true), multiEnt);
    }

    @Override
    public boolean checkEntitlement(int groupId, Entitlement ent) throws EntitlementException {
        // An unknown group is refused with code 3; without this, selfAndAncestors would give an
        // empty chain with no restrictions and the check would pass.
        requireGroup(groupId, "EntitlementAdapter.checkEntitlement");
        return !isRestricted(cumulativeRestrictions(groupId, true), ent);
    }

    @Override
    public Entitlement checkEntitlement(int groupId, MultiEntitlement multiEnt) throws EntitlementException {
        requireGroup(groupId, "EntitlementAdapter.checkEntitlement");
        return grantedOf(cumulativeRestrictions(groupId, true), multiEnt);
    }

    @Override
    public boolean checkEntitlementUnsafe(EntitlementGroupMember member, Entitlement ent) throws EntitlementException {
        // Same check as checkEntitlement for a member; neither form makes an administrator check.
        return checkEntitlement(member, ent);
    }

    @Override
    public boolean checkEntitlementForChannel(String channel, Entitlement ent) throws EntitlementException {
        // The channel group is the group of type Channel named after the channel; with no such
        // group, or a null channel, the channel is entitled to everything.
        EntitlementGroup channelGroup = channelGroup(channel);
        return channelGroup == null || checkEntitlement(channelGroup.getGroupId(), ent);
    }

    @Override
    public boolean checkEntitlementForChannel(int channelEntGroupId, Entitlement ent) throws EntitlementException {
        // Unlike the channel-name form, an unknown group ID here is refused with code 3.
        return checkEntitlement(channelEntGroupId, ent);
    }

    @Override
    public boolean checkEntitlementForParentBusinessGroup(int groupId, String channel, Entitlement ent)
            throws EntitlementException {
        // Fallback order: the channel group under the nearest Business or BusinessAdmin ancestor,
        // then the nearest Business group, then the nearest BusinessAdmin group (both starting at
        // the group itself), and finally the group itself.
        EntitlementGroup target = getParentBusinessChannelGroup(groupId, channel);
        if (target == null) {
            target = getParentGroupByGroupType(groupId, "Business");
        }
        if (target == null) {
            target = getParentGroupByGroupType(groupId, "BusinessAdmin");
        }
        return checkEntitlement(target == null ? groupId : target.getGroupId(), ent);
    }

    @Override
    public Entitlement checkAccountEntitlement(EntitlementGroupMember member, int groupId, boolean useMember,
            MultiEntitlement multiEnt, int businessId, boolean addInitAccess, Map<String, ArrayList<String>> acctGrpInfo)
            throws EntitlementException {
        final String thisMethod = "EntitlementAdapter.checkAccountEntitlement";
        String[] types = multiEnt.getObjectTypes();
        String[] ids = multiEnt.getObjectIds();
        String[] ops = multiEnt.getOperations();
        // With no objects at all there is no account to check and the result is null, even if the
        // operations themselves are granted.
        if (types == null && ids == null) {
            return null;
        }
        // Only one of the arrays present, or arrays of different lengths, cannot be paired
        // position by position.
        if (types == null || ids == null || types.length != ids.length) {
            throw new EntitlementException(thisMethod, ERR_OBJECT_ARRAYS, "Object types and IDs do not pair up.");
        }
        // Find the one account; the operations checked on it are the requested ones plus Access.
        int acctLoc = -1;
        // Stays the caller's array when there is no account or addInitAccess is off; it is only
        // read below, never written.
        String[] checkOps = ops;
        for (int i = 0; i < types.length; i++) {
            // Example: ops [Transfer], types [Account, Payee] and addInitAccess true give acctLoc
            // 0 and checkOps [Transfer, Access].
            if ("Account".equals(types[i])) {
                if (acctLoc != -1) {
                    throw new EntitlementException(thisMethod, 30, "More than one account in the entitlement.");
                }
                acctLoc = i;
                if (addInitAccess) {
                    // ops may be null; then Access is the only operation checked.
                    checkOps = new String[ops == null ? 1 : ops.length + 1];
                    if (ops != null) {
                        System.arraycopy(ops, 0, checkOps, 0, ops.length);
                    }
                    checkOps[checkOps.length - 1] = "Access";
                }
            } else if ("AccountGroup".equals(types[i])) {
                throw new EntitlementException(thisMethod, 31, "Account groups are not accepted in the entitlement.");
            }
        }
        // useMember picks the member's restrictions (its own, its group's and its ancestors') over
        // those of the bare group.
        List<Entitlement> restrictions = useMember ? cumulativeRestrictions(member, true) : cumulativeRestrictions(groupId, true);
        // Copies, because the loop below overwrites the account slot with the account and then
        // each account group in turn; the caller's arrays stay untouched.
        String[] checkTypes = types.clone();
        String[] checkIds = ids.clone();
        Entitlement ent = grantedOf(restrictions, checkOps, checkTypes, checkIds);
        // No account-group check follows when nothing is granted, there is no account, the account
        // has no ID or no business is given.
        if (ent == null || acctLoc == -1 || ids[acctLoc] == null || businessId == 0) {
            return ent;
        }
        List<String> groupIds;
        // Without caller-supplied information the account groups are looked up for the one
        // account; a failure there becomes code 32.
        if (acctGrpInfo == null) {
            ArrayList<String> accounts = new ArrayList<String>();
            accounts.add(ids[acctLoc]);
            try {
                groupIds = accountGroupAdapter.getAccountGroupIds(businessId, accounts, new HashMap());
            } catch (BusinessAccountGroupException e) {
                throw new EntitlementException(e, thisMethod, 32);
            }
        } else {
            // acctGrpInfo maps an account ID to the IDs of the account groups that hold it; an
            // account missing from it counts as being in no group.
            groupIds = acctGrpInfo.get(ids[acctLoc]);
        }
        if (groupIds == null || groupIds.isEmpty()) {
            return ent;
        }
        // One operation must be granted on the account and on every account group that holds it.
        for (String op : checkOps) {
            // Each operation is tried alone, so one operation has to pass on the account and on
            // every group holding it. Example: op Transfer, account 5 in groups 7 and 9,
            // restriction (Transfer, AccountGroup, 9): the account and group 7 pass, group 9
            // fails, and the next operation is tried.
            String[] single = { op };
            checkTypes[acctLoc] = "Account";
            checkIds[acctLoc] = ids[acctLoc];
            boolean granted = grantedOf(restrictions, single, checkTypes, checkIds) != null;
            checkTypes[acctLoc] = "AccountGroup";
            for (Iterator<String> it = groupIds.iterator(); granted && it.hasNext();) {
                checkIds[acctLoc] = it.next();
                granted = grantedOf(restrictions, single, checkTypes, checkIds) != null;
            }
            // The entitlement returned is the one found earlier on all the original objects, not
            // the operation that passed here.
            if (granted) {
                return ent;
            }
        }
        // No operation passed on the account together with all its groups.
        return null;
    }

    // =====================================================================================
    // limit checks
    // =====================================================================================

    @Override
    public Limits checkLimitsAdd(EntitlementGroupMember user, Entitlement ent, float amount, Date transactionDate)
            throws EntitlementException {
        // An add has only a new amount; the float becomes a decimal through its string form, and a
        // missing transaction currency is taken as the base currency.
        return checkLimits(null, user, targets(ent), null, null, toAmount(amount), transactionDate, null, true);
    }

    @Override
    public Limits checkLimitsAdd(EntitlementGroupMember user, Entitlement ent, BigDecimal amount, Date transactionDate)
            throws EntitlementException {
        return checkLimits(null, user, targets(ent), null, null, amount, transactionDate, null, true);
    }

    @Override
    public Limits checkLimitsAdd(EntitlementGroupMember user, MultiEntitlement multiEnt, BigDecimal amount,
            Date transactionDate) throws EntitlementException {
        return checkLimits(null, user, targets(multiEnt), null, null, amount, transactionDate, null, true);
    }

    @Override
    public Limits checkLimitsAdd(EntitlementGroupMember user, Entitlement ent, BigDecimal amount, String currencyCode,
            Date transactionDate) throws EntitlementException {
        return checkLimits(null, user, targets(ent), null, null, amount, transactionDate, currencyCode, true);
    }

    @Override
    public Limits checkLimitsAdd(EntitlementGroupMember user, MultiEntitlement multiEnt, BigDecimal amount,
            String currencyCode, Date transactionDate) throws EntitlementException {
        return checkLimits(null, user, targets(multiEnt), null, null, amount, transactionDate, currencyCode, true);
    }

    @Override
    public Limits checkLimitsAdd(Connection con, EntitlementGroupMember user, Entitlement ent, BigDecimal amount,
            String currencyCode, Date transactionDate) throws EntitlementException {
        return checkLimits(con, user, targets(ent), null, null, amount, transactionDate, currencyCode, true);
    }

    @Override
    public Limits checkLimitsAdd(Connection con, EntitlementGroupMember user, MultiEntitlement multiEnt,
            BigDecimal amount, String currencyCode, Date transactionDate) throws EntitlementException {
        return checkLimits(con, user, targets(multiEnt), null, null, amount, transactionDate, currencyCode, true);
    }

    @Override
    public void checkLimitsDelete(EntitlementGroupMember user, Entitlement ent, float amount, Date transactionDate)
            throws EntitlementException {
        // A delete passes only an old amount and date: the amount leaves the running totals and,
        // with no new amount, can never exceed a limit.
        checkLimits(null, user, targets(ent), toAmount(amount), transactionDate, null, null, null, true);
    }

    @Override
    public void checkLimitsDelete(EntitlementGroupMember user, Entitlement ent, BigDecimal amount, Date transactionDate)
            throws EntitlementException {
        checkLimits(null, user, targets(ent), amount, transactionDate, null, null, null, true);
    }

    @Override
    public void checkLimitsDelete(EntitlementGroupMember user, MultiEntitlement multiEnt, BigDecimal amount,
            Date transactionDate) throws EntitlementException {
        checkLimits(null, user, targets(multiEnt), amount, transactionDate, null, null, null, true);
    }

    @Override
    public void checkLimitsDelete(EntitlementGroupMember user, Entitlement ent, BigDecimal amount, String currencyCode,
            Date transactionDate) throws EntitlementException {
        checkLimits(null, user, targets(ent), amount, transactionDate, null, null, currencyCode, true);
    }

    @Override
    public void checkLimitsDelete(EntitlementGroupMember user, MultiEntitlement multiEnt, BigDecimal amount,
            String currencyCode, Date transactionDate) throws EntitlementException {
        checkLimits(null, user, targets(multiEnt), amount, transactionDate, null, null, currencyCode, true);
    }

    @Override
    public void checkLimitsDelete(Connection con, EntitlementGroupMember user, Entitlement ent, BigDecimal amount,
            String currencyCode, Date transactionDate) throws EntitlementException {
        checkLimits(con, user, targets(ent), amount, transactionDate, null, null, currencyCode, true);
    }

    @Override
    public void checkLimitsDelete(Connection con, EntitlementGroupMember user, MultiEntitlement multiEnt,
            BigDecimal amount, String currencyCode, Date transactionDate) throws EntitlementException {
        checkLimits(con, user, targets(multiEnt), amount, transactionDate, null, null, currencyCode, true);
    }

    @Override
    public Limits checkLimitsEdit(EntitlementGroupMember user, Entitlement ent, float oldAmount, float newAmount,
            Date oldDate, Date newDate) throws EntitlementException {
        // An edit moves the old amount out of the old date's period and the new amount into the
        // new date's period, which may be the same period.
        return checkLimits(null, user, targets(ent), toAmount(oldAmount), oldDate, toAmount(newAmount), newDate, null, true);
    }

    @Override
    public Limits checkLimitsEdit(EntitlementGroupMember user, Entitlement ent, BigDecimal oldAmount,
            BigDecimal newAmount, Date oldDate, Date newDate) throws EntitlementException {
        return checkLimits(null, user, targets(ent), oldAmount, oldDate, newAmount, newDate, null, true);
    }

    @Override
    public Limits checkLimitsEdit(EntitlementGroupMember user, MultiEntitlement multiEnt, BigDecimal oldAmount,
            BigDecimal newAmount, Date oldDate, Date newDate) throws EntitlementException {
        return checkLimits(null, user, targets(multiEnt), oldAmount, oldDate, newAmount, newDate, null, true);
    }

    @Override
    public Limits checkLimitsEdit(EntitlementGroupMember user, Entitlement ent, BigDecimal oldAmount,
            BigDecimal newAmount, String currencyCode, Date oldDate, Date newDate) throws EntitlementException {
        return checkLimits(null, user, targets(ent), oldAmount, oldDate, newAmount, newDate, currencyCode, true);
    }

    @Override
    public Limits checkLimitsEdit(EntitlementGroupMember user, MultiEntitlement multiEnt, BigDecimal oldAmount,
            BigDecimal newAmount, String currencyCode, Date oldDate, Date newDate) throws EntitlementException {
        return checkLimits(null, user, targets(multiEnt), oldAmount, oldDate, newAmount, newDate, currencyCode, true);
    }

    @Override
    public Limits checkLimitsEdit(Connection con, EntitlementGroupMember user, Entitlement ent, BigDecimal oldAmount,
            BigDecimal newAmount, String currencyCode, Date oldDate, Date newDate) throws EntitlementException {
        return checkLimits(con, user, targets(ent), oldAmount, oldDate, newAmount, newDate, currencyCode, true);
    }

    @Override
    public Limits checkLimitsEdit(Connection con, EntitlementGroupMember user, MultiEntitlement multiEnt,
            BigDecimal oldAmount, BigDecimal newAmount, String currencyCode, Date oldDate, Date newDate)
            throws EntitlementException {
        return checkLimits(con, user, targets(multiEnt), oldAmount, oldDate, newAmount, newDate, currencyCode, true);
    }

    @Override
    public Limits confirmLimitsBeforeAdd(EntitlementGroupMember user, Entitlement ent, float amount,
            Date transactionDate) throws EntitlementException {
        // update false: the check runs and reads the totals, but nothing is written, so the same
        // transaction can later be added with checkLimitsAdd.
        return checkLimits(null, user, targets(ent), null, null, toAmount(amount), transactionDate, null, false);
    }

    @Override
    public Limits confirmLimitsBeforeAdd(EntitlementGroupMember user, Entitlement ent, BigDecimal amount,
            String currencyCode, Date transactionDate) throws EntitlementException {
        return checkLimits(null, user, targets(ent), null, null, amount, transactionDate, currencyCode, false);
    }

    @Override
    public Limits confirmLimitsBeforeAdd(EntitlementGroupMember user, MultiEntitlement multiEnt, BigDecimal amount,
            String currencyCode, Date transactionDate) throws EntitlementException {
        return checkLimits(null, user, targets(multiEnt), null, null, amount, transactionDate, currencyCode, false);
    }

    /**
     * Checks a transaction against the limits of the user and its groups and, when update is set,
     * moves the running totals: the old amount leaves the period of the old date, the new amount
     * joins the period of the new date (an add has no old amount, a delete no new one, and a
     * delete is never refused). Runs on the caller's connection, which it neither commits nor
     * closes, or else on its own transaction.
     */
    private Limits checkLimits(Connection con, final EntitlementGroupMember user, final List<Entitlement> targets,
            final BigDecimal oldAmount, final Date oldDate, final BigDecimal newAmount, final Date newDate,
            String currencyCode, final boolean update) throws EntitlementException {
        final String thisMethod = "EntitlementAdapter.checkLimits";
        // The currencies and the applicable limits are worked out from the caches before the lock
        // is taken, so the lock covers only the database work.
        final String baseCurrency = baseCurrency();
        final String txCurrency = currencyCode != null ? currencyCode : baseCurrency;
        final List<Limit> applicable = applicableLimits(user, targets);
        // Serializes limit checks with each other and with entitlement changes in this process;
        // reentrant, so a caller holding it through acquireWriteLock can still call in.
        writeLock.lock();
        try {
            return onConnection(con, thisMethod, c -> {
                // Limits that were exceeded but allow approval; an empty result means the
                // transaction is within every limit.
                Limits toApprove = new Limits();
                // Running total moves are only collected during the checks and written after all
                // of them, so a refusal midway leaves nothing written, even on the caller's
                // connection.
                List<RunningTotal> changes = new ArrayList<RunningTotal>();
                // Converted amounts per kind of limit, kept apart for the old and the new amount,
                // so limits sharing object type, period, running total type, approval and currency
                // are converted once.
                Map<CLHelperCacheKey, CLAmount> oldAmounts = new HashMap<CLHelperCacheKey, CLAmount>();
                Map<CLHelperCacheKey, CLAmount> newAmounts = new HashMap<CLHelperCacheKey, CLAmount>();
                for (Limit limit : applicable) {
                    String limitCurrency = limit.getCurrencyCode() != null ? limit.getCurrencyCode() : baseCurrency;
                    // A limit in another currency that is not cross-currency does not apply to
                    // this transaction at all. Example: a limit in EUR that is not cross-currency
                    // and a transaction in USD: the limit is skipped.
                    if (!limit.isCrossCurrency() && !limitCurrency.equals(txCurrency)) {
                        continue;
                    }
                    CLHelperCacheKey key = new CLHelperCacheKey(limit.getObjectType(), limit.getPeriod(),
                        limit.getRunningTotalType(), limit.isAllowApproval(), limitCurrency, limit.isCrossCurrency());
                    CLAmount oldAmt = oldAmount == null ? null : amountIn(oldAmounts, key, oldAmount, txCurrency, limitCurrency);
                    CLAmount newAmt = newAmount == null ? null : amountIn(newAmounts, key, newAmount, txCurrency, limitCurrency);
                    // Period 1 (or less) caps each transaction: only the new amount is compared,
                    // and no running total is read or kept.
                    if (limit.getPeriod() <= 1) {
                        if (newAmt != null && newAmt.getAmount().compareTo(limit.getAmount()) > 0) {
                            exceeded(limit, toApprove, thisMethod);
                        }
                        continue;
                    }
                    // 'G' totals use the empty string as member key, so every user's transactions
                    // add to one row per period.
                    String memberKey = rtMemberKey(limit, user);
                    // The old amount is negated so that applying it takes it back out of the old
                    // period's total.
                    RunningTotal leaving = oldAmt == null ? null
                        : runningTotal(c, limit, memberKey, oldDate, oldAmt.getAmount().negate(), user.getChannelId());
                    RunningTotal joining = newAmt == null ? null
                        : runningTotal(c, limit, memberKey, newDate, newAmt.getAmount(), user.getChannelId());
                    if (leaving != null) {
                        changes.add(leaving);
                    }
                    if (joining != null) {
                        // The total stored so far for the new period, before this check.
                        BigDecimal current = currentTotal(c, joining);
                        // When old and new dates fall in one period the old amount comes out
                        // first. Example: daily limit 1000, stored 700, edit from 200 to 400 on
                        // the same day: 700 - 200 = 500, then 500 + 400 = 900, within the limit.
                        if (leaving != null && leaving.startDate.equals(joining.startDate)) {
                            // Clamped at zero, as the GREATEST floor does when the total is
                            // written.
                            current = current.add(leaving.amount).max(BigDecimal.ZERO);
                        }
                        // Only a total strictly above the limit counts as exceeding it: reaching
                        // the limit exactly is allowed.
                        if (current.add(joining.amount).compareTo(limit.getAmount()) > 0) {
                            exceeded(limit, toApprove, thisMethod);
                        }
                        changes.add(joining);
                    }
                }
                if (update) {
                    Timestamp now = now();
                    for (RunningTotal rt : changes) {
                        String memberKey = rtMemberKey(rt.limit, user);
                        Timestamp start = new Timestamp(rt.startDate.getTimeInMillis());
                        // Looked up again by the same limit, member key and period start, inside
                        // the same transaction as runningTotal's read.
                        List<Integer> rows = query(c, SQL_GET_RT, rs -> rs.getInt(1), rt.limit.getLimitId(), memberKey, start);
                        if (!rows.isEmpty()) {
                            rt.newRTId = rows.get(0);
                            update(c, SQL_MOD_RT, rt.amount, rt.channelId, now, rt.newRTId);
                        } else if (rt.amount.signum() > 0) {
                            rt.newRTId = insert(c, SQL_ADD_RT, "rt_id", rt.limit.getLimitId(), memberKey, start, rt.amount,
                                rt.channelId, now);
                        }
                    }
                }
                return toApprove;
            });
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Approvable limits are collected and checking goes on; the first limit without approval
     * aborts the whole check with code 25, dropping any approvable ones found so far.
     */
    private static void exceeded(Limit limit, Limits toApprove, String thisMethod) throws EntitlementException {
        if (limit.isAllowApproval()) {
            toApprove.add(copyLimit(limit));
            return;
        }
        throw new EntitlementException(thisMethod, ERR_LIMIT_EXCEEDED, "The transaction exceeds the limit '"
            + limit.getLimitName() + "' of " + limit.getAmount() + " (period " + limit.getPeriod() + ") of group "
            + limit.getGroupId() + (limit.getMemberId() != null ? " member " + limit.getMemberId() : "") + ".");
    }

    /** Running totals of a 'G' limit are the group's; of a 'U' limit, each user's. */
    private static String rtMemberKey(Limit limit, EntitlementGroupMember user) {
        return limit.getRunningTotalType() == 'G' ? "" : memberKey(user);
    }

    /**
     * A change of the given amount to the running total of the limit in the period of the date,
     * with the ID of the row that holds that total so far (-1 when there is none).
     */
    private static RunningTotal runningTotal(Connection con, Limit limit, String memberKey, Date date, BigDecimal amount,
            String channelId) throws Exception {
        // currentTotal treats a row ID of 0 or less as no stored total.
        RunningTotal rt = new RunningTotal();
        rt.limit = limit;
        rt.amount = amount;
        rt.channelId = channelId;
        // Transaction-period limits never get here; periods 2 to 4 start at midnight of the day,
        // of the week's first day or of the month's first day.
        rt.startDate = periodStart(limit.getPeriod(), date);
        List<Integer> rows = query(con, SQL_GET_RT, rs -> rs.getInt(1), limit.getLimitId(), memberKey,
            new Timestamp(rt.startDate.getTimeInMillis()));
        if (!rows.isEmpty()) {
            rt.oldRTId = rows.get(0);
        }
        return rt;
    }

    private static BigDecimal currentTotal(Connection con, RunningTotal rt) throws Exception {
        // No row yet means a total of zero for the period.
        if (rt.oldRTId <= 0) {
            return BigDecimal.ZERO;
        }
        // Reads the amount by row ID rather than by key; runningTotal found that row earlier in
        // the same transaction.
        List<BigDecimal> rows = query(con, "SELECT amount FROM entitlement_running_total WHERE rt_id = ?",
            rs -> rs.getBigDecimal(1), rt.oldRTId);
        return rows.isEmpty() ? BigDecimal.ZERO : rows.get(0);
    }

    /**
     * The transaction amount in the limit's currency, worked out once for each kind of limit.
     * Without a foreign exchange rate only amounts in the limit's own currency can be counted.
     */
    private CLAmount amountIn(Map<CLHelperCacheKey, CLAmount> amounts, CLHelperCacheKey key, BigDecimal amount,
            String fromCurrency, String toCurrency) throws EntitlementException {
        // The cache key includes the limit currency, so a stored amount is already in toCurrency;
        // the currency test only guards a reused key.
        CLAmount result = amounts.get(key);
        if (result == null || !toCurrency.equals(result.getCurrencyCode())) {
            // Amounts are taken as they are: when transaction and limit currencies differ the
            // check fails with code 33, and the message says whether a foreign exchange service is
            // set.
            if (!fromCurrency.equals(toCurrency)) {
                throw new EntitlementException("EntitlementAdapter.checkLimits", ERR_NO_CONVERSION, "No exchange rate from "
                    + fromCurrency + " to " + toCurrency + (fxService == null ? " (no foreign exchange service)." : "."));
            }
            result = new CLAmount(amount, toCurrency);
            amounts.put(key, result);
        }
        return result;
    }

    /** The limits of the user (its own, its group's and its ancestors') that bear on the targets. */
    private List<Limit> applicableLimits(EntitlementGroupMember user, List<Entitlement> targets) throws EntitlementException {
        List<Limit> result = new ArrayList<Limit>();
        // The member's own limits first, then the group's, then each ancestor's; limits on the
        // same thing are not merged here, so each one is checked.
        List<Limit> all = cumulativeLimits(user);
        for (Limit limit : all) {
            for (Entitlement target : targets) {
                // A limit applies when its name is the operation or one of its control parents and
                // its object matches; the break makes a limit that matches several targets count
                // once.
                if (parentsAndSelf(target.getOperationName()).contains(limit.getLimitName()) && objectMatches(limit, target)) {
                    result.add(limit);
                    break;
                }
            }
        }
        return result;
    }

    private static boolean objectMatches(Limit limit, Entitlement target) {
        // A limit with no object type caps the operation on every object; one with a type but no
        // ID caps every object of that type. Example: limit (Pay, Account, null) applies to target
        // (Pay, Account, 42) but not to (Pay, null, null).
        return limit.getObjectType() == null || (limit.getObjectType().equals(target.getObjectType())
            && (limit.getObjectId() == null || limit.getObjectId().equals(target.getObjectId())));
    }

    private static List<Entitlement> targets(Entitlement ent) {
        return Collections.singletonList(ent);
    }

    private static List<Entitlement> targets(MultiEntitlement multiEnt) throws EntitlementException {
        List<Entitlement> result = new ArrayList<Entitlement>();
        String[] ops = multiEnt.getOperations();
        String[] types = multiEnt.getObjectTypes();
        String[] ids = multiEnt.getObjectIds();
        checkObjectArrays(types, ids);
        // Every operation is paired with every object. Example: ops [Pay, Send], types [Account],
        // ids [5] give (Pay, Account, 5) and (Send, Account, 5); with no types each operation
        // stands alone.
        for (String op : ops == null ? new String[0] : ops) {
            if (types == null || types.length == 0) {
                result.add(new Entitlement(op, null, null));
            } else {
                for (int i = 0; i < types.length; i++) {
                    result.add(new Entitlement(op, types[i], ids[i]));
                }
            }
        }
        return result;
    }

    private static BigDecimal toAmount(float amount) {
        // Going through Float.toString keeps the decimal the float prints as: 0.1f becomes 0.1,
        // not the binary value 0.100000001490116...
        return new BigDecimal(Float.toString(amount));
    }

    /** The start of the period (2 day, 3 week, 4 month) that holds the date (today when null). */
    static Calendar periodStart(int period, Date date) {
        // Uses the JVM's default time zone and locale, so period boundaries and the first day of
        // the week follow them.
        Calendar c = Calendar.getInstance();
        c.setTime(date == null ? new Date() : date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (period == 3) {
            // Steps back to the locale's first day of the week. Example: a Wednesday (DAY_OF_WEEK
            // 4) with Sunday first (1) goes back (4 - 1 + 7) % 7 = 3 days; with Monday first (2)
            // it goes back 2.
            c.add(Calendar.DATE, -((c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7));
        } else if (period == 4) {
            c.set(Calendar.DAY_OF_MONTH, 1);
        }
        return c;
    }

    private String baseCurrency() throws EntitlementException {
        // With no configured base currency, limits and transactions without a currency are taken
        // as USD.
        String base = entitlementsSetting.getLimitBaseCurrency();
        return base != null ? base : "USD";
    }

    // =====================================================================================
    // entitlement groups
    // =====================================================================================

    @Override
    public EntitlementGroup getEntitlementGroup(int groupId) throws EntitlementException {
        // A copy, so callers cannot alter the cached group that every other reader sees.
        EntitlementGroup group = group(groupId);
        return group == null ? null : copyGroup(group);
    }

    @Override
    public EntitlementGroup getEntitlementGroupNoCache(int groupId) throws EntitlementException {
        // Bypasses the group cache and leaves it untouched.
        return loadGroup(groupId);
    }

    @Override
    public EntitlementGroup getEntitlementGroupByNameAndSvcBureau(String name, String groupType, int svcBureauId)
            throws EntitlementException {
        // When several groups match, only the first in name and then ID order is returned.
        EntitlementGroups groups = groupsWhere("name = ? AND ent_group_type = ? AND svc_bureau_id = ?", name, groupType,
            String.valueOf(svcBureauId));
        return groups.isEmpty() ? null : groups.get(0);
    }

    @Override
    public EntitlementGroups getEntitlementGroupsByType(String groupType) throws EntitlementException {
        return groupsWhere("ent_group_type = ?", groupType);
    }

    @Override
    public EntitlementGroups getEntitlementGroupsByTypeAndSvcBureau(String groupType, int svcBureauId)
            throws EntitlementException {
        return groupsWhere("ent_group_type = ? AND svc_bureau_id = ?", groupType, String.valueOf(svcBureauId));
    }

    @Override
    public EntitlementGroups getTopEntitlementGroups() throws EntitlementException {
        // Top groups are those with parent_id 0.
        return groupsWhere("parent_id = ?", 0);
    }

    @Override
    public EntitlementGroups getTopEntitlementGroupsBySvcBureau(int svcBureauId) throws EntitlementException {
        return groupsWhere("parent_id = ? AND svc_bureau_id = ?", 0, String.valueOf(svcBureauId));
    }

    @Override
    public EntitlementGroups getChildrenEntitlementGroups(int parentId) throws EntitlementException {
        return groupsWhere("parent_id = ?", parentId);
    }

    /**
     * Each call with the same cookie returns the next child of the parent, then null.
     */
    @Override
    public EntitlementGroup getChildrenEntitlementGroups(int parentId, ReopenableDBCookie cookie)
            throws EntitlementException {
        // The first call with a cookie loads all children at once; later calls walk the stored
        // iterator.
        return nextOf(cookie, () -> getChildrenEntitlementGroups(parentId));
    }

    @Override
    public EntitlementGroups getChildrenByGroupType(int parentId, String groupType) throws EntitlementException {
        return groupsWhere("parent_id = ? AND ent_group_type = ?", parentId, groupType);
    }

    /**
     * Each call with the same cookie returns the next child of the type, then null.
     */
    @Override
    public EntitlementGroup getChildrenByGroupType(int parentId, String groupType, DBCookie cookie)
            throws EntitlementException {
        return nextOf(cookie, () -> getChildrenByGroupType(parentId, groupType));
    }

    @Override
    public EntitlementGroups getDescendentGroupsByGroupType(int parentId, String groupType) throws EntitlementException {
        EntitlementGroups result = new EntitlementGroups();
        for (EntitlementGroup group : descendants(parentId)) {
            // A null group type returns every descendant, at any depth.
            if (groupType == null || groupType.equals(group.getEntGroupType())) {
                result.add(group);
            }
        }
        return result;
    }

    /**
     * The nearest group of the type, starting with the group itself and going up.
     */
    @Override
    public EntitlementGroup getParentGroupByGroupType(int groupId, String groupType) throws EntitlementException {
        // The search includes the group itself; an unknown group yields null.
        for (EntitlementGroup group : selfAndAncestors(groupId)) {
            if (groupType.equals(group.getEntGroupType())) {
                return copyGroup(group);
            }
        }
        return null;
    }

    /**
     * The group of the channel (group property CHANNEL_ID) directly under the nearest Business or
     * BusinessAdmin group above the given group that has one.
     */
    @Override
    public EntitlementGroup getParentBusinessChannelGroup(int groupId, String channelId) throws EntitlementException {
        if (channelId == null) {
            return null;
        }
        List<EntitlementGroup> chain = selfAndAncestors(groupId);
        // Starts above the group itself; the isEmpty test keeps subList valid for an unknown
        // group, whose chain is empty.
        for (EntitlementGroup ancestor : chain.subList(chain.isEmpty() ? 0 : 1, chain.size())) {
            if ("Business".equals(ancestor.getEntGroupType()) || "BusinessAdmin".equals(ancestor.getEntGroupType())) {
                for (EntitlementGroup child : getChildrenEntitlementGroups(ancestor.getGroupId())) {
                    // The group itself is skipped, so a channel group asking about its own channel
                    // finds a sibling with that channel or nothing.
                    if (child.getGroupId() != groupId && channelId.equals(property(child, PROP_CHANNEL_ID))) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The group followed by its ancestors up to the top.
     */
    @Override
    public EntitlementGroups getGroupParentHirerachy(EntitlementGroup group, Map<String, Object> extra)
            throws EntitlementException {
        EntitlementGroups result = new EntitlementGroups();
        // An unknown group gives an empty result rather than an error.
        for (EntitlementGroup g : selfAndAncestors(group.getGroupId())) {
            result.add(copyGroup(g));
        }
        return result;
    }

    /**
     * The IDs of the ancestors of the group, nearest first.
     */
    @Override
    public List getAllParentIds(int groupId) throws EntitlementException {
        List<Integer> ids = new ArrayList<Integer>();
        List<EntitlementGroup> chain = selfAndAncestors(groupId);
        // Index 0 is the group itself and is left out.
        for (int i = 1; i < chain.size(); i++) {
            ids.add(chain.get(i).getGroupId());
        }
        return ids;
    }

    /**
     * The group property ENT_SYS_TYPE of the group or of its nearest ancestor that has it.
     */
    @Override
    public String getEntSystemType(int groupId) throws EntitlementException {
        return inheritedProperty(groupId, PROP_ENT_SYS_TYPE);
    }

    /**
     * Whether the group property SMALL_BUSINESS of the group or an ancestor is "1" or "true".
     */
    @Override
    public boolean isSmallBusiness(int groupId) throws EntitlementException {
        String value = inheritedProperty(groupId, PROP_SMALL_BUSINESS);
        // Only '1' or 'true' in any case count as true; any other value, or no value up the chain,
        // is false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    @Override
    public boolean entitlementGroupExists(String groupName, String groupType, int svcBureauId) throws EntitlementException {
        return getEntitlementGroupByNameAndSvcBureau(groupName, groupType, svcBureauId) != null;
    }

    @Override
    public EntitlementGroup addEntitlementGroup(EntitlementGroupMember member, EntitlementGroup group)
            throws EntitlementException {
        final String thisMethod = "EntitlementAdapter.addEntitlementGroup";
        // Name and type are the only required fields; the service bureau and parent are stored as
        // given.
        if (group == null || group.getGroupName() == null || group.getEntGroupType() == null) {
            throw new EntitlementException(thisMethod, ERR_BAD_ARGUMENT, "A group needs a name and a type.");
        }
        // A top group (parent 0 or less) needs no administrator; a child needs an existing parent
        // that the operator administers.
        if (group.getParentId() > 0) {
            requireGroup(group.getParentId(), thisMethod);
            requireAdministrator(member, group.getParentId(), thisMethod);
        }
        // The group row, its properties and the change record go in one transaction, so a failure
        // leaves no partial group.
        int groupId = change(thisMethod, con -> {
            int id = insert(con, SQL_ADD_GROUP, "ent_group_id", group.getGroupName(), group.getEntGroupType(),
                group.getParentId(), group.getSvcBureauId(), now());
            writeProperties(con, id, group.getProperties());
            recordChange(con, id, null);
            return id;
        });
        // existingGroup false: caches are cleared and the nodes told, but the notification bridge
        // is not called for a new group.
        afterChange(groupId, null, member, false);
        // Read back through the cache, so the copy returned shows what the database stored.
        return getEntitlementGroup(groupId);
    }

    @Override
    public void modifyEntitlementGroup(EntitlementGroupMember member, EntitlementGroup group, boolean checkAdmin)
            throws EntitlementException {
        final String thisMethod = "EntitlementAdapter.modifyEntitlementGroup";
        // An unknown group fails with code 3 before any administrator check; current supplies the
        // name and type when the caller leaves them null.
        EntitlementGroup current = requireGroup(group.getGroupId(), thisMethod);
        if (checkAdmin) {
            requireAdministrator(member, group.getGroupId(), thisMethod);
            // Moving the group also needs administration of the new parent; a move to the top
            // (parent 0) needs none beyond the group itself.
            if (group.getParentId() > 0 && group.getParentId() != current.getParentId()) {
                requireAdministrator(member, group.getParentId(), thisMethod);
            }
        }
        // Checked after the administrator checks, so an operator without rights gets code 9 before
        // this code 4.
        if (group.getParentId() == group.getGroupId()) {
            throw new EntitlementException(thisMethod, ERR_BAD_ARGUMENT, "A group cannot be its own parent.");
        }
        change(thisMethod, con -> {
            // A null name or type keeps the current value; parent and service bureau always come
            // from the argument.
            update(con, SQL_MOD_GROUP, group.getGroupName() != null ? group.getGroupName() : current.getGroupName(),
                group.getEntGroupType() != null ? group.getEntGroupType() : current.getEntGroupType(), group.getParentId(),
                group.getSvcBureauId(), now(), group.getGroupId());
            // Null properties leave the stored ones as they are; a non-null map, even an empty
            // one, replaces them all.
            if (group.getProperties() != null) {
                update(con, SQL_DEL_GPROPS, group.getGroupId());
                writeProperties(con, group.getGroupId(), group.getProperties());
            }
            recordChange(con, group.getGroupId(), null);
            return null;
        });
        afterChange(group.getGroupId(), null, member, true);
    }

    /**
     * Deletes a group that has no child groups and no members, with its properties,
     * restrictions, limits and administration grants.
     */
    @Override
    public void deleteEntitlementGroup(EntitlementGroupMember member, EntitlementGroup group) throws EntitlementException {
        final String thisMethod = "EntitlementAdapter.deleteEntitlementGroup";
        int groupId = group.getGroupId();
        requireGroup(groupId, thisMethod);
        requireAdministrator(member, groupId, thisMethod);
        // Children are read from the database and members include profile members; either refuses
        // the delete with code 10 before any row is touched.
        if (!getChildrenEntitlementGroups(groupId).isEmpty() || getNumMembersIncludingProfiles(groupId) > 0) {
            throw new EntitlementException(thisMethod, ERR_IN_USE, "Group " + groupId + " still has child groups or members.");
        }
        change(thisMethod, con -> {
            // Running totals go first because they are found through the group's limits; deleted
            // after the limits, the subquery would find none. Grants are removed in both
            // directions, then the properties and finally the group row.
            update(con, "DELETE FROM entitlement_running_total WHERE limit_id IN (SELECT limit_id FROM entitlement_limit WHERE ent_group_id = ?)",
                groupId);
            update(con, "DELETE FROM entitlement_limit WHERE ent_group_id = ?", groupId);
            update(con, "DELETE FROM entitlement_restrict WHERE ent_group_id = ?", groupId);
            update(con, "DELETE FROM entitlement_admin WHERE grantee_group_id = ? OR target_group_id = ?", groupId, groupId);
            update(con, SQL_DEL_GPROPS, groupId);
            update(con, SQL_DEL_GROUP, groupId);
            recordChange(con, groupId, null);
            return null;
        });
        afterChange(groupId, null, member, true);
    }

    // =====================================================================================
    // members
    // =====================================================================================

    /**
     * Fills in the entitlement group of the member (found by ID, type and sub type) and returns it.
     */
    @Override
    public EntitlementGroupMember getMember(EntitlementGroupMember member) throws EntitlementException {
        // Code 3 when the member is in no group; the member object itself is changed and returned.
        member.setEntitlementGroupId(memberGroupId(member, "EntitlementAdapter.getMember", true));
        return member;
    }

    @Override
    public boolean verifyMemberExists(EntitlementGroupMember member) throws EntitlementException {
        // A null member or one without ID is reported missing without a query; otherwise any group
        // ID above zero counts.
        return member != null && member.getId() != null && memberGroupId(member, "EntitlementAdapter.verifyMemberExists", false) > 0;
    }

    @Override
    public EntitlementGroupMembers getMembers(int groupId) throws EntitlementException {
        // Without profiles: members of type PROFILE are left out.
        return members(groupId, null, true);
    }

    @Override
    public EntitlementGroupMembers getMembersIncludingProfiles(int groupId) throws EntitlementException {
        return members(groupId, null, false);
    }

    /**
     * All members of the given type, profiles included; a null type returns every member.
     */
    @Override
    public EntitlementGroupMembers getMembersForCleanup(int groupId, String memberType) throws EntitlementException {
        return members(groupId, memberType, false);
    }

    @Override
    public int getNumMembers(int groupId) throws EntitlementException {
        return getMembers(groupId).size();
    }

    @Override
    public int getNumMembersIncludingProfiles(int groupId) throws EntitlementException {
        return getMembersIncludingProfiles(groupId).size();
    }

    @Override
    public void addMember(EntitlementGroupMember member, EntitlementGroupMember memberToAdd) throws EntitlementException {
        final String thisMethod = "EntitlementAdapter.addMember";
        requireMemberId(memberToAdd, thisMethod);
        requireGroup(memberToAdd.getEntitlementGroupId(), thisMethod);
        requireAdministrator(member, memberToAdd.getEntitlementGroupId(), thisMethod);
        // A member belongs to at most one group; one already in any group, even this one, is
        // refused with code 8.
        if (memberGroupId(memberToAdd, thisMethod, false) > 0) {
            throw new EntitlementException(thisMethod, ERR_DUPLICATE, "Member " + memberToAdd.getId() + " is already in a group.");
        }
        // The member row and the change record share one transaction.
        change(thisMethod, con -> {
            update(con, SQL_ADD_MEMBER, memberToAdd.getId(), memberToAdd.getMemberType(), memberToAdd.getMemberSubType(),
                memberToAdd.getEntitlementGroupId(), now());
            recordChange(con, memberToAdd.getEntitlementGroupId(), memberToAdd);
            return null;
        });
        afterChange(memberToAdd.getEntitlementGroupId(), memberToAdd, member, true);
    }

    /**
     * Moves the member into the group it names.
     */
    @Override
    public void modifyMember(EntitlementGroupMember member, EntitlementGroupMember memberToModify)
            throws EntitlementException {
        final String thisMethod = "EntitlementAdapter.modifyMember";
        requireMemberId(memberToModify, thisMethod);
        // Code 3 when the member is in no group yet; modifyMember only moves existing members.
        int oldGroupId = memberGroupId(memberToModify, thisMethod, true);
        int newGroupId = memberToModify.getEntitlementGroupId();
        requireGroup(newGroupId, thisMethod);
        // The operator has to administer both the group the member leaves and the group it joins.
        requireAdministrator(member, oldGroupId, thisMethod);
        requireAdministrator(member, newGroupId, thisMethod);
        change(thisMethod, con -> {
            update(con, SQL_MOD_MEMBER, newGroupId, now(), memberToModify.getId(), memberToModify.getMemberType(),
                memberToModify.getMemberSubType());
            // Only the new group is recorded; the member's own entries and all cumulative entries
            // are cleared by afterChange, and the old group's own cached restrictions and limits
            // do not depend on its members.
            recordChange(con, newGroupId, memberToModify);
            return null;
        });
        afterChange(newGroupId, memberToModify, member, true);
    }

    /**
     * Removes the member with its own restrictions and limits.
     */
    @Override
    public void removeMember(EntitlementGroupMember member, EntitlementGroupMember memberToRemove)
            throws EntitlementException {
        final String thisMethod = "EntitlementAdapter.removeMember";
        requireMemberId(memberToRemove, thisMethod);
        int groupId = memberGroupId(memberToRemove, thisMethod, true);
        requireAdministrator(member, groupId, thisMethod);
        change(thisMethod, con -> {
            Object[] key = { memberToRemove.getId(), memberToRemove.getMemberType(), memberToRemove.getMemberSubType() };
            // Running totals of the member's limits go before those limits, through which they are
            // found; then the restrictions and the membership row.
            update(con, "DELETE FROM entitlement_running_total WHERE limit_id IN (SELECT limit_id FROM entitlement_limit WHERE "
                + SQL_MEMBER_KEY + ")", key);
            update(con, "DELETE FROM entitlement_limit WHERE " + SQL_MEMBER_KEY, key);
            update(con, "DELETE FROM entitlement_restrict WHERE " + SQL_MEMBER_KEY, key);
            update(con, SQL_DEL_MEMBER, key);
            recordChange(con, groupId, memberToRemove);
            return null;
        });
        afterChange(groupId, memberToRemove, member, true);
    }

    // =====================================================================================
    // administrators
    // =====================================================================================

    @Override
    public EntitlementGroups getAdministratorsFor(int groupId) throws EntitlementException {
        EntitlementGroups result = new EntitlementGroups();
        // Only direct grants on this group are listed; grants on its ancestors, which also
        // administer it, are not.
        for (EntitlementAdmin admin : admins("target_group_id = ?", groupId)) {
            EntitlementGroup group = getEntitlementGroup(admin.getGranteeGroupId());
            if (group != null) {
                result.add(group);
            }
        }
        return result;
    }

    @Override
    public EntitlementAdmins getAdminsForGroup(int groupId) throws EntitlementException {
        return admins("target_group_id = ?", groupId);
    }

    @Override
    public EntitlementAdmins getAdminInfoFor(EntitlementGroupMember member) throws EntitlementException {
        // The member's group comes from the member or from its membership; code 3 when it has
        // none.
        return getAdminInfoFor(resolveGroupId(member, "EntitlementAdapter.getAdminInfoFor"));
    }

    @Override
    public EntitlementAdmins getAdminInfoFor(int groupId) throws EntitlementException {
        return admins("grantee_group_id = ?", groupId);
    }

    @Override
    public EntitlementGroups getGroupsAdministeredBy(EntitlementGroupMember member) throws EntitlementException {
        return getGroupsAdministeredBy(resolveGroupId(member, "EntitlementAdapter.getGroupsAdministeredBy"), null);
    }

    @Override
    public EntitlementGroups getGroupsAdministeredBy(int groupId) throws EntitlementException {
        return getGroupsAdministeredBy(groupId, null);
    }

    /**
     * The targets of the group's grants and their descendants, of the type when one is given.
     */
    @Override
    public EntitlementGroups getGroupsAdministeredBy(int groupId, String groupType) throws EntitlementException {
        EntitlementGroups result = new EntitlementGroups();
        Set<Integer> seen = new HashSet<Integer>();
        // Each grant covers its target and every descendant; the seen set keeps a group reached
        // through two grants from appearing twice.
        for (EntitlementAdmin admin : admins("grantee_group_id = ?", groupId)) {
            EntitlementGroup target = getEntitlementGroup(admin.getTargetGroupId());
            // A grant on a group that no longer exists is skipped.
            if (target == null) {
                continue;
            }
            List<EntitlementGroup> groups = new ArrayList<EntitlementGroup>();
            groups.add(target);
            groups.addAll(descendants(target.getGroupId()));
            for (EntitlementGroup group : groups) {
                if (seen.add(group.getGroupId()) && (groupType == null || groupType.equals(group.getEntGroupType()))) {
                    result.add(group);
                }
            }
        }
        return result;
    }

    @Override
    public boolean canAdminister(EntitlementAdmin admin) throws EntitlementException {
        // True when the grantee has a grant on the target or on any of its ancestors.
        return grantFor(admin.getGranteeGroupId(), admin.getTargetGroupId(), false);
    }

    @Override
    public boolean canAdministerAnyGroup(EntitlementGroupMember member) throws EntitlementException {
        // Any grant at all counts, even one whose target group no longer exists.
        return !getAdminInfoFor(member).isEmpty();
    }

    @Override
    public boolean canAdministerAnyGroupOfType(EntitlementGroupMember member, String groupType) throws EntitlementException {
        return !getGroupsAdministeredBy(resolveGroupId(member, "EntitlementAdapter.canAdministerAnyGroupOfType"), groupType)
            .isEmpty();
    }

    @Override
    public boolean canExtend(EntitlementAdmin admin) throws EntitlementException {
        return grantFor(admin.getGranteeGroupId(), admin.getTargetGroupId(), true);
    }

    @Override
    public void addAdministratorGroup(EntitlementGroupMember member, EntitlementAdmin admin) throws EntitlementException {
        // Granting administration of a group needs a grant with the right to extend on it or on an
        // ancestor.
        requireExtend(member, admin.getTargetGroupId(), "EntitlementAdapter.addAdministratorGroup");
        addPreValidatedAdministratorGroup(member, admin);
    }

    @Override
    public void addPreValidatedAdministratorGroup(EntitlementGroupMember member, EntitlementAdmin admin)
            throws EntitlementException {
        final String thisMethod = "EntitlementAdapter.addAdministratorGroup";
        requireGroup(admin.getGranteeGroupId(), thisMethod);
        requireGroup(admin.getTargetGroupId(), thisMethod);
        // Only the exact grantee and target pair counts as a duplicate (code 8); a grant on an
        // ancestor does not block this one.
        if (!admins("grantee_group_id = ? AND target_group_id = ?", admin.getGranteeGroupId(), admin.getTargetGroupId()).isEmpty()) {
            throw new EntitlementException(thisMethod, ERR_DUPLICATE, "Group " + admin.getGranteeGroupId()
                + " already administers group " + admin.getTargetGroupId() + ".");
        }
        change(thisMethod, con -> {
            update(con, SQL_ADD_ADMIN, admin.getGranteeGroupId(), admin.getTargetGroupId(), admin.isCanExtend());
            // The change is recorded against the target group, whose administrators changed.
            recordChange(con, admin.getTargetGroupId(), null);
            return null;
        });
        afterChange(admin.getTargetGroupId(), null, member, true);
    }

    @Override
    public void modifyAdministratorGroup(EntitlementGroupMember member, EntitlementAdmin adminToModify,
            EntitlementAdmin newAdminValues) throws EntitlementException {
        final String thisMethod = "EntitlementAdapter.modifyAdministratorGroup";
        // The right to extend is needed on both the old and the new target, since the grant moves
        // from one to the other.
        requireExtend(member, adminToModify.getTargetGroupId(), thisMethod);
        requireExtend(member, newAdminValues.getTargetGroupId(), thisMethod);
        int rows = change(thisMethod, con -> {
            int n = update(con, SQL_MOD_ADMIN, newAdminValues.getGranteeGroupId(), newAdminValues.getTargetGroupId(),
                newAdminValues.isCanExtend(), adminToModify.getGranteeGroupId(), adminToModify.getTargetGroupId());
            recordChange(con, adminToModify.getTargetGroupId(), null);
            return n;
        });
        // Checked once the transaction has committed; with no matching grant the call fails with
        // code 3 and afterChange is skipped.
        if (rows == 0) {
            throw new EntitlementException(thisMethod, ERR_NOT_FOUND, "No such administration grant.");
        }
        afterChange(adminToModify.getTargetGroupId(), null, member, true);
    }

    @Override
    public void deleteAdministratorGroup(EntitlementGroupMember member, EntitlementAdmin admin) throws EntitlementException {
        final String thisMethod = "EntitlementAdapter.deleteAdministratorGroup";
        requireExtend(member, admin.getTargetGroupId(), thisMethod);
        int rows = change(thisMethod, con -> {
            int n = update(con, SQL_DEL_ADMIN, admin.getGranteeGroupId(), admin.getTargetGroupId());
            recordChange(con, admin.getTargetGroupId(), null);
            return n;
        });
        if (rows == 0) {
            throw new EntitlementException(thisMethod, ERR_NOT_FOUND, "No such administration grant.");
        }
        afterChange(admin.getTargetGroupId(), null, member, true);
    }

    /**
     * Replaces the administration grants on the group with the given ones.
     */
    @Override
    public void setAdministratorGroup(EntitlementGroupMember member, int groupId, EntitlementAdmins admins)
            throws EntitlementException {
        final String thisMethod = "EntitlementAdapter.setAdministratorGroup";
        requireGroup(groupId, thisMethod);
        requireExtend(member, groupId, thisMethod);
        change(thisMethod, con -> {
            // All grants on the group are removed first, then the given ones inserted; a grantee
            // listed twice is inserted once with the first entry's flag. Example: [(5, extend),
            // (5, no extend), (6, no extend)] stores 5 with extend and 6 without.
            update(con, "DELETE FROM entitlement_admin WHERE target_group_id = ?", groupId);
            Set<Integer> grantees = new HashSet<Integer>();
            for (EntitlementAdmin admin : admins) {
                if (grantees.add(admin.getGranteeGroupId())) {
                    update(con, SQL_ADD_ADMIN, admin.getGranteeGroupId(), groupId, admin.isCanExtend());
                }
            }
            recordChange(con, groupId, null);
            return null;
        });
        afterChange(groupId, null, member, true);
    }

    // =====================================================================================
    // cumulative and restricted entitlements
    // =====================================================================================

    /**
     * The restrictions in force for the member: its own, its group's and its ancestors'.
     */
    @Override
    public Entitlements getCumulativeEntitlements(EntitlementGroupMember member) throws EntitlementException {
        // Restrictions repeated on several levels appear once, in member, group, ancestor order.
        return toEntitlements(cumulativeRestrictions(member, true));
    }

    /**
     * The restrictions in force for the group: its own and its ancestors'.
     */
    @Override
    public Entitlements getCumulativeEntitlements(int groupId) throws EntitlementException {
        return toEntitlements(cumulativeRestrictions(groupId, true));
    }

    @Override
    public Entitlements getCumulativeEntitlementsNoCache(EntitlementGroupMember member) throws EntitlementException {
        // Reads every level straight from the database and stores nothing in the caches.
        return toEntitlements(cumulativeRestrictions(member, false));
    }

    @Override
    public Entitlements getCumulativeEntitlementsNoCache(int groupId) throws EntitlementException {
        return toEntitlements(cumulativeRestrictions(groupId, false));
    }

    /**
     * The entitlements granted to the member among those formed from the operations (keys of the
     * first map, with the object type or types each applies to as values) and the object IDs of
     * each object type (second map).
     */
    @Override
    public Entitlements getPositiveEntitlements(EntitlementGroupMember member, HashMap operationsObjectTypesMap,
            HashMap objectTypeObjectIdsMap) throws EntitlementException {
        List<Entitlement> restrictions = cumulativeRestrictions(member, true);
        Entitlements result = new Entitlements();
        // Example: operations {Pay -> [Account]} and object IDs {Account -> [1, 2]} try (Pay,
        // Account, 1) and (Pay, Account, 2); an operation with no types is tried without object, a
        // type with no IDs without ID.
        for (Object opKey : operationsObjectTypesMap.keySet()) {
            String op = (String) opKey;
            // Map values may be a collection, an array or a single object; asCollection accepts
            // all three and treats null as none.
            Collection<?> objectTypes = asCollection(operationsObjectTypesMap.get(op));
            if (objectTypes.isEmpty()) {
                addIfGranted(result, restrictions, new Entitlement(op, null, null));
            }
            for (Object type : objectTypes) {
                Collection<?> objectIds = objectTypeObjectIdsMap == null ? Collections.emptyList()
                    : asCollection(objectTypeObjectIdsMap.get(type));
                if (objectIds.isEmpty()) {
                    addIfGranted(result, restrictions, new Entitlement(op, (String) type, null));
                }
                for (Object id : objectIds) {
                    // IDs of any class are compared as their strings.
                    addIfGranted(result, restrictions, new Entitlement(op, (String) type, String.valueOf(id)));
                }
            }
        }
        return result;
    }

    @Override
    public Entitlements getRestrictedEntitlements(EntitlementGroupMember member, EntitlementGroupMember memberToList)
            throws EntitlementException {
        // Only the member's own restrictions, not those inherited from its groups.
        return toEntitlements(memberRestrictions(memberToList));
    }

    @Override
    public Entitlements getRestrictedEntitlements(EntitlementGroupMember member, int groupId) throws EntitlementException {
        return toEntitlements(groupRestrictions(groupId));
    }

    /**
     * The restrictions of the entitlement group of the channel (type Channel, named after it).
     */
    @Override
    public Entitlements getRestrictedEntitlements(String channel) throws EntitlementException {
        EntitlementGroup channelGroup = channelGroup(channel);
        // A channel with no group yields an empty list.
        return channelGroup == null ? new Entitlements() : toEntitlements(groupRestrictions(channelGroup.getGroupId()));
    }

    @Override
    public Entitlements getRestrictedEntitlementsUnsafe(EntitlementGroupMember member) throws EntitlementException {
        return toEntitlements(memberRestrictions(member));
    }

    @Override
    public Entitlements getRestrictedEntitlementsUnsafe(int groupId) throws EntitlementException {
        return toEntitlements(groupRestrictions(groupId));
    }

    /**
     * The holders of restrictions that match the entitlement (its null values match anything):
     * mode 1 the member's own restrictions, else the group's. Each result is a member (without ID
     * for a group) whose value "ENTITLEMENT" is the restriction.
     */
    @Override
    public List searchRestrictedEntitlements(EntitlementGroupMember memberToSearch, Entitlement entToSearch, int mode)
            throws EntitlementException {
        if (mode == 1) {
            // Mode 1 selects by the member's ID, type and sub type; any other mode selects the
            // restrictions its group holds itself. The pattern is applied in memory after the
            // query.
            return searchRestrictions(new Holder(memberToSearch, 0).where(), new Holder(memberToSearch, 0).whereArgs(), entToSearch);
        }
        return searchRestrictions("ent_group_id = ? AND member_id IS NULL", new Object[] { memberToSearch.getEntitlementGroupId() },
            entToSearch);
    }

    /**
     * As above for several groups: mode 1 the restrictions of their members, else their own.
     */
    @Override
    public List searchRestrictedEntitlements(Collection groupIds, Entitlement entToSearch, int mode)
            throws EntitlementException {
        // Group IDs may be any Number; mode 1 returns the restrictions of every member of each
        // group, other modes the groups' own.
        List result = new ArrayList();
        for (Object groupId : groupIds) {
            result.addAll(searchRestrictions("ent_group_id = ? AND member_id IS " + (mode == 1 ? "NOT NULL" : "NULL"),
                new Object[] { ((Number) groupId).intValue() }, entToSearch));
        }
        return result;
    }

    @Override
    public void setRestrictedEntitlements(EntitlementGroupMember member, int groupId, Entitlements restrictedEnts)
            throws EntitlementException {
        // The added and removed lists computed by the diff are dropped.
        setRestrictedEntitlementsDiffs(member, groupId, restrictedEnts);
    }

    @Override
    public void setRestrictedEntitlements(EntitlementGroupMember member, EntitlementGroupMember memberToRestrict,
            Entitlements restrictedEnts) throws EntitlementException {
        setRestrictedEntitlementsDiffs(member, memberToRestrict, restrictedEnts);
    }

    /**
     * Replaces the group's restrictions; returns the added ones and the removed ones.
     */
    @Override
    public Entitlements[] setRestrictedEntitlementsDiffs(EntitlementGroupMember member, int groupId,
            Entitlements restrictedEnts) throws EntitlementException {
        // Administrator check on the group; the diff is computed against the database, not the
        // cache.
        return replaceRestrictions(member, new Holder(null, groupId), restrictedEnts, true);
    }

    @Override
    public Entitlements[] setRestrictedEntitlementsDiffs(EntitlementGroupMember member,
            EntitlementGroupMember memberToRestrict, Entitlements restrictedEnts) throws EntitlementException {
        return replaceRestrictions(member, memberHolder(memberToRestrict), restrictedEnts, true);
    }

    @Override
    public void setRestrictedEntitlementsUnsafe(EntitlementGroupMember member, int groupId, Entitlements restrictedEnts)
            throws EntitlementException {
        replaceRestrictions(member, new Holder(null, groupId), restrictedEnts, false);
    }

    @Override
    public void setRestrictedEntitlementsUnsafe(EntitlementGroupMember memberToRestrict, Entitlements restrictedEnts)
            throws EntitlementException {
        replaceRestrictions(null, memberHolder(memberToRestrict), restrictedEnts, false);
    }

    /**
     * Adds restrictions to the group; one that is already there is refused (code 8).
     */
    @Override
    public void addRestrictedEntitlements(EntitlementGroupMember member, int groupId, Entitlements restrictedEnts)
            throws EntitlementException {
        addRestrictions(member, new Holder(null, groupId), restrictedEnts, true, true);
    }

    @Override
    public void addRestrictedEntitlements(EntitlementGroupMember member, EntitlementGroupMember targetMember,
            Entitlements restrictedEnts) throws EntitlementException {
        addRestrictions(member, memberHolder(targetMember), restrictedEnts, true, true);
    }

    /**
     * Adds those of the restrictions that the group lacks; returns them (and no removed ones).
     */
    @Override
    public Entitlements[] addRestrictedEntitlementsDiffs(EntitlementGroupMember member, int groupId,
            Entitlements restrictedEnts) throws EntitlementException {
        // Duplicates are skipped silently; the second array is always empty because adding removes
        // nothing.
        return new Entitlements[] { addRestrictions(member, new Holder(null, groupId), restrictedEnts, true, false), new Entitlements() };
    }

    @Override
    public void addRestrictedEntitlementsUnsafeNoDupCheck(EntitlementGroupMember member, int groupId,
            Entitlements restrictedEnts, boolean updateCache) throws EntitlementException {
        // No administrator check, and restrictions already present are skipped without error.
        addRestrictions(member, new Holder(null, groupId), restrictedEnts, false, false);
    }

    @Override
    public void addRestrictedEntitlementsUnsafeNoDupCheck(EntitlementGroupMember member,
            EntitlementGroupMember targetMember, Entitlements restrictedEnts, boolean updateCache)
            throws EntitlementException {
        addRestrictions(member, memberHolder(targetMember), restrictedEnts, false, false);
    }

    /**
     * Removes restrictions of the group; one that is not there is refused (code 3).
     */
    @Override
    public void removeRestrictedEntitlements(EntitlementGroupMember member, int groupId, Entitlements restrictedEnts)
            throws EntitlementException {
        removeRestrictions(member, new Holder(null, groupId), restrictedEnts, true, true);
    }

    @Override
    public void removeRestrictedEntitlements(EntitlementGroupMember member, EntitlementGroupMember targetMember,
            Entitlements restrictedEnts) throws EntitlementException {
        removeRestrictions(member, memberHolder(targetMember), restrictedEnts, true, true);
    }

    @Override
    public void removeRestrictedEntitlementsSkipNotExisted(EntitlementGroupMember member, int groupId,
            Entitlements restrictedEnts) throws EntitlementException {
        // Restrictions that do not exist are not refused; their delete simply matches no row.
        removeRestrictions(member, new Holder(null, groupId), restrictedEnts, true, false);
    }

    @Override
    public void removeRestrictedEntitlementsSkipNotExisted(EntitlementGroupMember member,
            EntitlementGroupMember targetMember, Entitlements restrictedEnts) throws EntitlementException {
        removeRestrictions(member, memberHolder(targetMember), restrictedEnts, true, false);
    }

    @Override
    public void removeRestrictedEntitlementsUnsafe(int groupId, Entitlements restrictedEnts) throws EntitlementException {
        removeRestrictions(null, new Holder(null, groupId), restrictedEnts, false, false);
    }

    @Override
    public void removeRestrictedEntitlementsUnsafe(EntitlementGroupMember targetMember, Entitlements restrictedEnts)
            throws EntitlementException {
        removeRestrictions(null, memberHolder(targetMember), restrictedEnts, false, false);
    }

    /**
     * The recorded changes in the time span, each as an item change of a member (without ID for a
     * change of a whole group) and its time.
     */
    @Override
    public HashSet getEntitlementChangesSince(long lastCheckTime, long currentTime) throws EntitlementException {
        // Changes of whole groups come back with a null member ID.
        List<ItemChange> changes = read("EntitlementAdapter.getEntitlementChangesSince", con -> query(con, SQL_GET_CHANGES, rs -> {
            EntitlementGroupMember m = new EntitlementGroupMember();
            m.setEntitlementGroupId(rs.getInt(1));
            m.setId(rs.getString(2));
            m.setMemberType(rs.getString(3));
            m.setMemberSubType(rs.getString(4));
            return new ItemChange(m, rs.getLong(5));
        }, lastCheckTime, currentTime));
        // Rows that ItemChange considers equal are merged by the set.
        return new HashSet<ItemChange>(changes);
    }

    @Override
    public boolean isObjectInUse(String objectType, String objectId) throws EntitlementException {
        // Every holder, group or member, is checked; only an exact type and ID pair counts.
        return read("EntitlementAdapter.isObjectInUse",
            con -> !query(con, SQL_OBJECT_IN_USE, rs -> 1, objectType, objectId, objectType, objectId).isEmpty());
    }

    // =====================================================================================
    // limits
    // =====================================================================================

    @Override
    public Limits getCompressedLimits(int groupId) throws EntitlementException {
        // The cumulative limits of the group and its ancestors, with limits on the same thing
        // reduced to the lowest amount.
        return compress(cumulativeLimits(groupId), null);
    }

    @Override
    public Limits getCompressedLimits(EntitlementGroupMember member) throws EntitlementException {
        return compress(cumulativeLimits(member), null);
    }

    @Override
    public Limits getCompressedLimits(EntitlementGroupMember user, Limit search) throws EntitlementException {
        return compress(cumulativeLimits(user), search);
    }

    @Override
    public Limits getCompressedLimits(EntitlementGroupMember user, EntitlementGroupMember memberToGet, Limit search)
            throws EntitlementException {
        return compress(cumulativeLimits(memberToGet), search);
    }

    @Override
    public Limits getCompressedLimits(EntitlementGroupMember user, int groupToGet, Limit search)
            throws EntitlementException {
        return compress(cumulativeLimits(groupToGet), search);
    }

    @Override
    public Limits getCumulativeLimits(int groupId) throws EntitlementException {
        // Every limit of the group and its ancestors as copies, nearest group first; limits on the
        // same thing are all kept.
        return toLimits(cumulativeLimits(groupId), null);
    }

    @Override
    public Limits getCumulativeLimits(EntitlementGroupMember member) throws EntitlementException {
        return toLimits(cumulativeLimits(member), null);
    }

    @Override
    public Limits getCumulativeLimits(EntitlementGroupMember user, Limit search) throws EntitlementException {
        return toLimits(cumulativeLimits(user), search);
    }

    @Override
    public Limits getCumulativeLimits(EntitlementGroupMember user, EntitlementGroupMember memberToGet, Limit search)
            throws EntitlementException {
        return toLimits(cumulativeLimits(memberToGet), search);
    }

    @Override
    public Limits getCumulativeLimits(EntitlementGroupMember user, int groupToGet, Limit search)
            throws EntitlementException {
        return toLimits(cumulativeLimits(groupToGet), search);
    }

    /**
     * The cumulative limits of the member less those on operations restricted for it.
     */
    @Override
    public Limits getCumulativeLimitsWithRestrictions(EntitlementGroupMember member) throws EntitlementException {
        // Example: a limit named Pay is dropped when the member is restricted from Pay outright or
        // on the limit's object.
        return withoutRestricted(cumulativeLimits(member), cumulativeRestrictions(member, true));
    }

    @Override
    public Limits getGroupLimits(int groupId) throws EntitlementException {
        return toLimits(groupLimits(groupId), null);
    }

    /**
     * The limits set on the member itself.
     */
    @Override
    public Limits getGroupLimits(EntitlementGroupMember member) throws EntitlementException {
        return toLimits(memberLimits(member), null);
    }

    @Override
    public Limits getGroupLimits(EntitlementGroupMember member, int groupId, Limit search, HashMap extra)
            throws EntitlementException {
        return toLimits(groupLimits(groupId), search);
    }

    @Override
    public Limits getGroupLimits(EntitlementGroupMember member, EntitlementGroupMember memberToGet, Limit search,
            HashMap extra) throws EntitlementException {
        return toLimits(memberLimits(memberToGet), search);
    }

    @Override
    public Limits getGroupLimitsWithRestrictions(EntitlementGroupMember member) throws EntitlementException {
        return withoutRestricted(memberLimits(member), cumulativeRestrictions(member, true));
    }

    /**
     * The limits that match the entitlement (limit name = operation; null values match anything):
     * mode 1 the member's own limits, else those of the member's group.
     */
    @Override
    public List searchLimits(EntitlementGroupMember memberToSearch, Entitlement entToSearch, int mode)
            throws EntitlementException {
        // Mode 1: limits set on the member itself; otherwise limits set directly on the member's
        // group, without its ancestors.
        List<Limit> limits = mode == 1 ? memberLimits(memberToSearch) : groupLimits(memberToSearch.getEntitlementGroupId());
        return matchingLimits(limits, entToSearch);
    }

    /**
     * As above for several groups: mode 1 the limits of their members, else their own.
     */
    @Override
    public List searchLimits(Set groupIds, Entitlement entToSearch, int mode) throws EntitlementException {
        List result = new ArrayList();
        for (Object groupId : groupIds) {
            int id = ((Number) groupId).intValue();
            // Members' limits of a group are read straight from the database on every call; the
            // groups' own limits come from the cache.
            List<Limit> limits = mode == 1
                ? read("EntitlementAdapter.searchLimits", con -> query(con, SQL_LIMIT_COLS + "ent_group_id = ? AND member_id IS NOT NULL",
                    EntitlementCachedAdapterImpl::limitRow, id))
                : groupLimits(id);
            result.addAll(matchingLimits(limits, entToSearch));
        }
        return result;
    }

    @Override
    public boolean limitExists(Limit limit) throws EntitlementException {
        return findLimitId(limit) > 0;
    }

    @Override
    public Limit addGroupLimit(EntitlementGroupMember member, Limit limit) throws EntitlementException {
        // The operator has to administer the limit's group, found from the member when the limit
        // names no group.
        requireAdministrator(member, limitGroupId(limit, "EntitlementAdapter.addGroupLimit"), "EntitlementAdapter.addGroupLimit");
        return addGroupLimitUnsafe(member, limit);
    }

    /**
     * Adds the limit to its group, or to its member when the member fields are set; returns it
     * with its new limit ID.
     */
    @Override
    public Limit addGroupLimitUnsafe(EntitlementGroupMember member, Limit limit) throws EntitlementException {
        final String thisMethod = "EntitlementAdapter.addGroupLimit";
        // A name, an amount and a period of 1 (transaction) to 4 (month) are required; a period of
        // 0 or 5 is refused with code 4.
        if (limit.getLimitName() == null || limit.getAmount() == null || limit.getPeriod() < 1 || limit.getPeriod() > 4) {
            throw new EntitlementException(thisMethod, ERR_BAD_ARGUMENT, "A limit needs a name, an amount and a period of 1 to 4.");
        }
        int groupId = limitGroupId(limit, thisMethod);
        // The limit passed in is changed: it receives its group here and its ID after the insert.
        limit.setGroupId(groupId);
        requireGroup(groupId, thisMethod);
        // A limit with the same holder, name, object and period already stored is refused with
        // code 8.
        if (findLimitId(limit) > 0) {
            throw new EntitlementException(thisMethod, ERR_DUPLICATE, "The limit '" + limit.getLimitName() + "' already exists.");
        }
        int limitId = change(thisMethod, con -> {
            // The running total type is stored as a one-character string; limitRow reads it back,
            // taking a missing one as 'U'.
            int id = insert(con, SQL_ADD_LIMIT, "limit_id", groupId, limit.getMemberId(), limit.getMemberType(),
                limit.getMemberSubType(), limit.getLimitName(), limit.getObjectType(), limit.getObjectId(), limit.getAmount(),
                limit.getPeriod(), limit.getCurrencyCode(), limit.isCrossCurrency(), limit.isAllowApproval(),
                String.valueOf(limit.getRunningTotalType()), now());
            // The change is recorded for the member when the limit belongs to one, else for the
            // group.
            recordChange(con, groupId, limitMember(limit));
            return id;
        });
        limit.setLimitId(limitId);
        afterChange(groupId, limitMember(limit), member, true);
        // A copy, detached from the caller's argument.
        return copyLimit(limit);
    }

    @Override
    public void modifyGroupLimit(EntitlementGroupMember member, Limit limit) throws EntitlementException {
        requireAdministrator(member, limitGroupId(limit, "EntitlementAdapter.modifyGroupLimit"), "EntitlementAdapter.modifyGroupLimit");
        modifyGroupLimitUnsafe(member, limit);
    }

    /**
     * Changes the amount, currency, approval and running-total settings of the limit, found by its
     * limit ID or else by its group, member, name, object and period.
     */
    @Override
    public void modifyGroupLimitUnsafe(EntitlementGroupMember member, Limit limit) throws EntitlementException {
        final String thisMethod = "EntitlementAdapter.modifyGroupLimit";
        // Found by limit ID when set, else by the natural key; code 3 when no row matches.
        int limitId = requireLimit(limit, thisMethod);
        int groupId = limitGroupId(limit, thisMethod);
        change(thisMethod, con -> {
            // Name, object and holder stay as stored; amount and settings, the period included,
            // come from the argument. Running totals already kept for the limit are left as they
            // are.
            update(con, SQL_MOD_LIMIT, limit.getAmount(), limit.getPeriod(), limit.getCurrencyCode(), limit.isCrossCurrency(),
                limit.isAllowApproval(), String.valueOf(limit.getRunningTotalType()), now(), limitId);
            recordChange(con, groupId, limitMember(limit));
            return null;
        });
        afterChange(groupId, limitMember(limit), member, true);
    }

    @Override
    public void deleteGroupLimit(EntitlementGroupMember member, Limit limit) throws EntitlementException {
        requireAdministrator(member, limitGroupId(limit, "EntitlementAdapter.deleteGroupLimit"), "EntitlementAdapter.deleteGroupLimit");
        deleteGroupLimitUnsafe(member, limit);
    }

    @Override
    public void deleteGroupLimitUnsafe(EntitlementGroupMember member, Limit limit) throws EntitlementException {
        final String thisMethod = "EntitlementAdapter.deleteGroupLimit";
        int limitId = requireLimit(limit, thisMethod);
        int groupId = limitGroupId(limit, thisMethod);
        change(thisMethod, con -> {
            // Totals go first, before the limit row they belong to.
            update(con, SQL_DEL_RT_OF_LIMIT, limitId);
            update(con, SQL_DEL_LIMIT, limitId);
            recordChange(con, groupId, limitMember(limit));
            return null;
        });
        afterChange(groupId, limitMember(limit), member, true);
    }

    @Override
    public void deleteGroupLimitUnsafe(Limit limit) throws EntitlementException {
        deleteGroupLimitUnsafe(null, limit);
    }

    // =====================================================================================
    // entitlement, limit and object types
    // =====================================================================================

    @Override
    public ArrayList getEntitlementTypes(String propName, String propValue) throws EntitlementException {
        // With a null property name every entitlement type is returned; a null value matches any
        // value of the property.
        return typeNames(ENT_TYPES, propertyFilter(propName, propValue), null);
    }

    @Override
    public ArrayList getEntitlementTypes(HashMap properties) throws EntitlementException {
        return typeNames(ENT_TYPES, properties, null);
    }

    @Override
    public EntitlementTypePropertyList getEntitlementTypeWithProperties(String operationName) throws EntitlementException {
        // Null for an unknown operation name.
        Map<String, List<String>> props = types(ENT_TYPES).get(operationName);
        return props == null ? null : entType(operationName, props);
    }

    @Override
    public EntitlementTypePropertyLists getEntitlementTypesWithProperties(String propName, String propValue)
            throws EntitlementException {
        return getEntitlementTypesWithProperties(propertyFilter(propName, propValue));
    }

    @Override
    public EntitlementTypePropertyLists getEntitlementTypesWithProperties(HashMap properties) throws EntitlementException {
        return entTypes(typeNames(ENT_TYPES, properties, null));
    }

    /**
     * The entitlement types (with the property) restricted outright on the group itself.
     */
    @Override
    public ArrayList getRestrictedEntitlementTypes(int groupId, String propName, String propValue)
            throws EntitlementException {
        // Only operations restricted without an object type count; a restriction on one object
        // does not make the type restricted.
        return typeNames(ENT_TYPES, propertyFilter(propName, propValue), restrictedOps(groupRestrictions(groupId)));
    }

    @Override
    public ArrayList getRestrictedEntitlementTypes(EntitlementGroupMember member, String propName, String propValue)
            throws EntitlementException {
        return typeNames(ENT_TYPES, propertyFilter(propName, propValue), restrictedOps(memberRestrictions(member)));
    }

    @Override
    public EntitlementTypePropertyLists getRestrictedEntitlementTypesWithProperties(int groupId, String propName,
            String propValue) throws EntitlementException {
        return entTypes(getRestrictedEntitlementTypes(groupId, propName, propValue));
    }

    @Override
    public EntitlementTypePropertyLists getRestrictedEntitlementTypesWithProperties(EntitlementGroupMember member,
            String propName, String propValue) throws EntitlementException {
        return entTypes(getRestrictedEntitlementTypes(member, propName, propValue));
    }

    /**
     * The entitlement types (with the property) restricted outright on the group or an ancestor.
     */
    @Override
    public ArrayList getCumulativeEntitlementTypes(int groupId, String propName, String propValue)
            throws EntitlementException {
        return typeNames(ENT_TYPES, propertyFilter(propName, propValue), restrictedOps(cumulativeRestrictions(groupId, true)));
    }

    @Override
    public ArrayList getCumulativeEntitlementTypes(EntitlementGroupMember member, String propName, String propValue)
            throws EntitlementException {
        return typeNames(ENT_TYPES, propertyFilter(propName, propValue), restrictedOps(cumulativeRestrictions(member, true)));
    }

    @Override
    public EntitlementTypePropertyLists getCumulativeEntitlementTypesWithProperties(int groupId, String propName,
            String propValue) throws EntitlementException {
        return entTypes(getCumulativeEntitlementTypes(groupId, propName, propValue));
    }

    @Override
    public EntitlementTypePropertyLists getCumulativeEntitlementTypesWithProperties(EntitlementGroupMember member,
            String propName, String propValue) throws EntitlementException {
        return entTypes(getCumulativeEntitlementTypes(member, propName, propValue));
    }

    @Override
    public boolean entitlementTypeExists(String typeName) throws EntitlementException {
        // Answered from the cached type list, so a type added to the database is seen only after
        // the caches are cleared.
        return types(ENT_TYPES).containsKey(typeName);
    }

    @Override
    public ArrayList getLimitTypes(String propName, String propValue) throws EntitlementException {
        return typeNames(LIMIT_TYPES, propertyFilter(propName, propValue), null);
    }

    @Override
    public ArrayList getLimitTypes(HashMap properties) throws EntitlementException {
        return typeNames(LIMIT_TYPES, properties, null);
    }

    @Override
    public LimitTypePropertyList getLimitTypeWithProperties(String limitName) throws EntitlementException {
        Map<String, List<String>> props = types(LIMIT_TYPES).get(limitName);
        return props == null ? null : limitType(limitName, props);
    }

    @Override
    public LimitTypePropertyLists getLimitTypesWithProperties(String propName, String propValue)
            throws EntitlementException {
        return getLimitTypesWithProperties(propertyFilter(propName, propValue));
    }

    @Override
    public LimitTypePropertyLists getLimitTypesWithProperties(HashMap properties) throws EntitlementException {
        return limitTypes(typeNames(LIMIT_TYPES, properties, null));
    }

    /**
     * The limit types (with the property) that have limits on the group itself.
     */
    @Override
    public ArrayList getGroupLimitTypes(int groupId, String propName, String propValue) throws EntitlementException {
        // Limit types with at least one limit on the group itself, filtered by the property.
        return typeNames(LIMIT_TYPES, propertyFilter(propName, propValue), limitNames(groupLimits(groupId)));
    }

    @Override
    public ArrayList getGroupLimitTypes(EntitlementGroupMember member, String propName, String propValue)
            throws EntitlementException {
        return typeNames(LIMIT_TYPES, propertyFilter(propName, propValue), limitNames(memberLimits(member)));
    }

    @Override
    public LimitTypePropertyLists getGroupLimitTypesWithProperties(int groupId, String propName, String propValue)
            throws EntitlementException {
        return limitTypes(getGroupLimitTypes(groupId, propName, propValue));
    }

    @Override
    public LimitTypePropertyLists getGroupLimitTypesWithProperties(EntitlementGroupMember member, String propName,
            String propValue) throws EntitlementException {
        return limitTypes(getGroupLimitTypes(member, propName, propValue));
    }

    /**
     * The limit types (with the property) that have limits on the group or an ancestor.
     */
    @Override
    public ArrayList getCumulativeLimitTypes(int groupId, String propName, String propValue) throws EntitlementException {
        return typeNames(LIMIT_TYPES, propertyFilter(propName, propValue), limitNames(cumulativeLimits(groupId)));
    }

    @Override
    public ArrayList getCumulativeLimitTypes(EntitlementGroupMember member, String propName, String propValue)
            throws EntitlementException {
        return typeNames(LIMIT_TYPES, propertyFilter(propName, propValue), limitNames(cumulativeLimits(member)));
    }

    @Override
    public LimitTypePropertyLists getCumulativeLimitTypesWithProperties(int groupId, String propName, String propValue)
            throws EntitlementException {
        return limitTypes(getCumulativeLimitTypes(groupId, propName, propValue));
    }

    @Override
    public LimitTypePropertyLists getCumulativeLimitTypesWithProperties(EntitlementGroupMember member, String propName,
            String propValue) throws EntitlementException {
        return limitTypes(getCumulativeLimitTypes(member, propName, propValue));
    }

    @Override
    public boolean limitTypeExists(String typeName) throws EntitlementException {
        return types(LIMIT_TYPES).containsKey(typeName);
    }

    @Override
    public ObjectTypePropertyList getObjectTypeWithProperties(String objectType) throws EntitlementException {
        Map<String, List<String>> props = types(OBJECT_TYPES).get(objectType);
        if (props == null) {
            return null;
        }
        ObjectTypePropertyList list = new ObjectTypePropertyList();
        list.setObjectType(objectType);
        // Every value of a multi-valued property is added, in query order.
        fill(list, props);
        return list;
    }

    // =====================================================================================
    // requires approval
    // =====================================================================================

    @Override
    public ReqApprTypePropertyLists getReqApprTypesWithProperties(HashMap properties) throws EntitlementException {
        return requiresApprovalAdapter.getReqApprTypesWithProperties(properties);
    }

    @Override
    public List<RequiresApprovalBean> getRequiresApprovalSettings(EntitlementGroupMember member)
            throws EntitlementException {
        return requiresApprovalAdapter.getRequiresApprovalSettings(member);
    }

    /**
     * The setting of the member (when users are searched) or of the group, else the nearest one
     * up the group hierarchy.
     */
    @Override
    public RequiresApprovalBean cumulativeRequiresApprovalSettings(RequiresApprovalSearchBean searchBean)
            throws EntitlementException {
        // The exact setting asked for wins; otherwise the member's group is tried, then the
        // ancestors.
        RequiresApprovalBean bean = requiresApprovalAdapter.getRequiresApprovalSetting(searchBean);
        if (bean != null) {
            return bean;
        }
        int groupId = searchBean.getGroupId();
        if (searchBean.isSearchUsers()) {
            // A user search without a group finds the member's group from its membership; no group
            // means no setting.
            if (groupId <= 0) {
                EntitlementGroupMember member = new EntitlementGroupMember();
                member.setId(searchBean.getMemberId());
                member.setMemberType(searchBean.getMemberType());
                member.setMemberSubType(searchBean.getMemberSubType());
                groupId = memberGroupId(member, "EntitlementAdapter.cumulativeRequiresApprovalSettings", false);
            }
            if (groupId <= 0) {
                return null;
            }
            // The group search copies only operation, object type and object ID, with the user
            // search switched off.
            bean = requiresApprovalAdapter.getRequiresApprovalSetting(groupSearch(searchBean, groupId));
            if (bean != null) {
                return bean;
            }
        }
        return getParentRequiresApprovalSettings(groupId, searchBean);
    }

    /**
     * The setting of the nearest ancestor of the group that has one for the operation and object.
     */
    @Override
    public RequiresApprovalBean getParentRequiresApprovalSettings(int groupId, RequiresApprovalSearchBean searchBean)
            throws EntitlementException {
        // Nearest ancestor first; the group itself is not asked here.
        for (Object parentId : getAllParentIds(groupId)) {
            RequiresApprovalBean bean = requiresApprovalAdapter.getRequiresApprovalSetting(
                groupSearch(searchBean, (Integer) parentId));
            if (bean != null) {
                return bean;
            }
        }
        return null;
    }

    @Override
    public boolean checkRequiresApprovalIsValid(RequiresApprovalBean beanToTest) {
        return requiresApprovalAdapter.checkRequiresApprovalIsValid(beanToTest);
    }

    @Override
    public void setRequiresApprovalSettings(EntitlementGroupMember member, int groupId, List reqApprList)
            throws EntitlementException {
        // The operator has to administer the group before the settings are handed over.
        requireAdministrator(member, groupId, "EntitlementAdapter.setRequiresApprovalSettings");
        requiresApprovalAdapter.setRequiresApprovalSettings(groupId, reqApprList);
    }

    @Override
    public void setRequiresApprovalSettings(EntitlementGroupMember member, EntitlementGroupMember targetMember,
            List reqApprList) throws EntitlementException {
        // For a member, the operator has to administer the member's group.
        requireAdministrator(member, resolveGroupId(targetMember, "EntitlementAdapter.setRequiresApprovalSettings"),
            "EntitlementAdapter.setRequiresApprovalSettings");
        requiresApprovalAdapter.setRequiresApprovalSettings(targetMember, reqApprList);
    }

    /**
     * Removes the group's settings for the operations of the list; the flag is handed on as the
     * requires approval adapter's remove-members flag.
     */
    @Override
    public void removeRequiresApprovalSettings(int groupId, List reqApprList, boolean checkAdmin)
            throws EntitlementException {
        requiresApprovalAdapter.removeRequiresApproval(groupId, reqApprList, checkAdmin);
    }

    @Override
    public void removeRequiresApprovalSettings(EntitlementGroupMember targetMember, List reqApprList)
            throws EntitlementException {
        requiresApprovalAdapter.removeRequiresApproval(targetMember, reqApprList);
    }

    private static RequiresApprovalSearchBean groupSearch(RequiresApprovalSearchBean searchBean, int groupId) {
        RequiresApprovalSearchBean groupSearch = new RequiresApprovalSearchBean();
        groupSearch.setSearchUsers(false);
        groupSearch.setGroupId(groupId);
        groupSearch.setOperationName(searchBean.getOperationName());
        groupSearch.setObjectType(searchBean.getObjectType());
        groupSearch.setObjectId(searchBean.getObjectId());
        return groupSearch;
    }

    // =====================================================================================
    // entitlement profiles and features
    // =====================================================================================

    @Override
    public EntitlementProfile getEntitlementProfile(EntitlementGroupMember member) throws EntitlementException {
        return profileAdapter.getEntitlementProfile(member);
    }

    @Override
    public EntitlementProfile getEntitlementProfile(String profileId) throws EntitlementException {
        return profileAdapter.getEntitlementProfile(profileId);
    }

    @Override
    public EntitlementProfile checkGetEntitlementProfile(String profileId) throws EntitlementException {
        return profileAdapter.checkGetEntitlementProfile(profileId);
    }

    @Override
    public EntitlementGroupMember getEntitlementProfileAsMember(EntitlementGroupMember member) throws EntitlementException {
        return profileAdapter.getEntitlementProfileAsMember(member);
    }

    @Override
    public EntitlementProfile getEntitlementProfileForGroup(int groupId) throws EntitlementException {
        // A missing profile is code 39 rather than null.
        EntitlementProfile profile = profileAdapter.getEntitlementProfileForGroup(groupId);
        if (profile == null) {
            throw new EntitlementException("EntitlementAdapter.getEntitlementProfileForGroup", 39,
                "Entitlement profile not found.");
        }
        return profile;
    }

    /**
     * The member's personal channel profile for the channel: the child group of its personal
     * profile whose CHANNEL_ID is the channel, or null.
     */
    @Override
    public EntitlementProfile getPersonalChannelProfileOfMember(String memberId, String channelId,
            Map<String, Object> extra) throws EntitlementException {
        // The personal profile's ID is its group ID; the channel profile is the child group of it
        // whose CHANNEL_ID matches.
        EntitlementProfile personal = profileAdapter.getPersonalProfileOfMember(memberId, extra);
        if (personal == null || personal.getProfileId() == null || channelId == null) {
            return null;
        }
        // A profile ID that is not a number makes parseInt throw NumberFormatException.
        for (EntitlementGroup child : getChildrenEntitlementGroups(Integer.parseInt(personal.getProfileId()))) {
            if (channelId.equals(property(child, PROP_CHANNEL_ID))) {
                // The channel profile's ID is the child group's ID as a string, and its parent
                // profile is the personal one.
                EntitlementProfile profile = new EntitlementProfile(memberId, String.valueOf(child.getGroupId()), channelId);
                profile.setProfileIdValue(child.getGroupId());
                profile.setParentProfileId(personal.getProfileId());
                profile.setProfileName(child.getGroupName());
                return profile;
            }
        }
        return null;
    }

    @Override
    public EntitlementProfiles getAllEntitlementProfiles(EntitlementGroupMember member) throws EntitlementException {
        return profileAdapter.getAllEntitlementProfiles(member);
    }

    @Override
    public EntitlementProfiles getBusinessDefaultProfiles(int groupId) throws EntitlementException {
        return profileAdapter.getBusinessDefaultProfiles(groupId);
    }

    @Override
    public List<Integer> getAllEntitlementProfileIds(int groupId) throws EntitlementException {
        return profileAdapter.getAllEntitlementProfileIds(groupId);
    }

    @Override
    public EntitlementGroupMembers getEntitlementProfilesInGroup(int groupId) throws EntitlementException {
        return read("EntitlementAdapter.getEntitlementProfilesInGroup",
            con -> profileAdapter.getEntitlementProfilesInGroup(groupId, con, false));
    }

    @Override
    public EntitlementGroupMembers getMembersForEntitlementProfile(String profileId) throws EntitlementException {
        return profileAdapter.getMembersForEntitlementProfile(profileId);
    }

    @Override
    public EntitlementGroupMembers getProfileUsersByGroupId(int groupId) throws EntitlementException {
        return profileAdapter.getProfileUsersByGroupId(groupId);
    }

    @Override
    public int getMemberCountForEntitlementProfile(EntitlementGroupMember operator, String entProfileId)
            throws EntitlementException {
        return profileAdapter.getMemberCountForEntitlementProfile(entProfileId);
    }

    /**
     * One more than the number of child groups of the group.
     */
    @Override
    public int getNextEntitlementProfileSequence(EntitlementGroup group) throws EntitlementException {
        // Example: a group with three child groups gives 4.
        return getChildrenEntitlementGroups(group.getGroupId()).size() + 1;
    }

    /**
     * 1 when the group (or an ancestor) has the PROFILE entitlement system type, else 0.
     */
    @Override
    public int entitlementProfilesEnabledWorker(int groupId) throws EntitlementException {
        // Walks up the group chain through getEntSystemType; the comparison ignores case.
        return "PROFILE".equalsIgnoreCase(getEntSystemType(groupId)) ? 1 : 0;
    }

    @Override
    public void addEntitlementProfile(EntitlementGroupMember operator, EntitlementProfile profile)
            throws EntitlementException {
        profileAdapter.addEntitlementProfile(profile);
    }

    @Override
    public EntitlementProfile modifyEntitlementProfile(EntitlementGroupMember operator, EntitlementProfile profile)
            throws EntitlementException {
        return profileAdapter.modifyEntitlementProfile(profile);
    }

    @Override
    public boolean deleteEntitlementProfile(EntitlementGroupMember operator, EntitlementProfile profile)
            throws EntitlementException {
        return profileAdapter.deleteEntitlementProfile(profile);
    }

    @Override
    public void setEntitlementProfile(EntitlementGroupMember operator, EntitlementGroupMember member,
            EntitlementProfile profile) throws EntitlementException {
        // The profile takes the member's ID only when it carries none.
        if (profile.getMemberId() == null) {
            profile.setMemberId(member.getId());
        }
        profileAdapter.setEntitlementProfile(profile);
    }

    @Override
    public void updateEntitlementProfile(EntitlementGroupMember operator, EntitlementGroupMember member,
            EntitlementProfile profile, EntitlementProfile oldProfile) throws EntitlementException {
        entitlementAdapter.updateEntitlementProfile(member, profile, oldProfile);
    }

    @Override
    public void removeMembersForProfile(EntitlementGroupMember operator, EntitlementProfile profile)
            throws EntitlementException {
        profileAdapter.removeMembersForProfile(profile.getProfileId());
    }

    @Override
    public List<EntitlementProfile> getCrossEntitlementProfileChild(EntitlementProfile crossProfile)
            throws EntitlementException {
        return profileAdapter.getCrossEntitlementProfileChild(crossProfile);
    }

    /**
     * Copies the restrictions and limits of the source profile's group onto the destination's.
     */
    @Override
    public boolean cloneEntitlementProfilePermissions(EntitlementProfile sourceProfile, EntitlementProfile destinationProfile)
            throws EntitlementException {
        final String thisMethod = "EntitlementAdapter.cloneEntitlementProfilePermissions";
        // profileGroupId prefers the numeric ID value and otherwise parses the string ID.
        int source = profileGroupId(sourceProfile);
        int destination = profileGroupId(destinationProfile);
        requireGroup(source, thisMethod);
        requireGroup(destination, thisMethod);
        // Restrictions the destination already has are skipped, and no administrator check is
        // made.
        addRestrictions(null, new Holder(null, destination), toEntitlements(groupRestrictions(source)), false, false);
        for (Limit limit : groupLimits(source)) {
            // Each copy drops its limit ID so that findLimitId searches the destination by natural
            // key and addGroupLimitUnsafe assigns a new ID; limits already there are left as they
            // are.
            Limit clone = copyLimit(limit);
            clone.setGroupId(destination);
            clone.setLimitId(0);
            if (findLimitId(clone) <= 0) {
                addGroupLimitUnsafe(null, clone);
            }
        }
        // Always true; failures surface as exceptions.
        return true;
    }

    @Override
    public void removeEntitlementProfile(EntitlementGroupMember operator, EntitlementGroupMember member)
            throws EntitlementException {
        entitlementAdapter.removeEntitlementProfile(member);
    }

    @Override
    public void removeAllEntitlementProfilesOfMember(EntitlementGroupMember operator, EntitlementGroupMember member)
            throws EntitlementException {
        entitlementAdapter.removeAllEntitlementProfilesOfMember(member);
    }

    @Override
    public Feature getFeatureByFeatureId(int featureId) throws EntitlementException {
        return profileAdapter.getFeatureByFeatureId(featureId);
    }

    @Override
    public Feature getFeatureByFeatureName(String featureName, String locale) throws EntitlementException {
        return profileAdapter.getFeatureByFeatureName(featureName, locale);
    }

    @Override
    public Features getFeatures(int profileGroupId, String locale) throws EntitlementException {
        return profileAdapter.getFeatures(profileGroupId, locale);
    }

    @Override
    public Features getMasterFeatureList() throws EntitlementException {
        return profileAdapter.getMasterFeatureList();
    }

    // =====================================================================================
    // channels
    // =====================================================================================

    /**
     * The channels of the master list on which the group is not restricted from Access.
     */
    @Override
    public List<Channel> getEntitledChannels(int groupId, List<Channel> masterChannels) throws EntitlementException {
        List<Entitlement> restrictions = cumulativeRestrictions(groupId, true);
        List<Channel> result = new ArrayList<Channel>();
        for (Channel channel : masterChannels) {
            // A channel is entitled unless Access on (Channel, its ID) is restricted for the group
            // or an ancestor; the channels returned are clones.
            if (!isRestricted(restrictions, new Entitlement("Access", "Channel", channel.getId()))) {
                result.add((Channel) channel.clone());
            }
        }
        return result;
    }

    /**
     * The entitled channels for which the group, or one of its child groups, has the channel as
     * its CHANNEL_ID.
     */
    @Override
    public List<Channel> getSubscribedChannels(int groupId, List<Channel> masterChannels) throws EntitlementException {
        Set<String> channelIds = new HashSet<String>();
        EntitlementGroup group = requireGroup(groupId, "EntitlementAdapter.getSubscribedChannels");
        // Collects the CHANNEL_ID of the group and of its direct children only; deeper descendants
        // are not looked at.
        channelIds.add(property(group, PROP_CHANNEL_ID));
        for (EntitlementGroup child : getChildrenEntitlementGroups(groupId)) {
            channelIds.add(property(child, PROP_CHANNEL_ID));
        }
        List<Channel> result = new ArrayList<Channel>();
        // The result is the entitled channels whose ID is in that set, as the clones
        // getEntitledChannels returned.
        for (Channel channel : getEntitledChannels(groupId, masterChannels)) {
            if (channelIds.contains(channel.getId())) {
                result.add(channel);
            }
        }
        return result;
    }

    @Override
    public EntChannelOps getChannelIdForTrn(EntitlementGroupMember member, String trnId, String opType)
            throws EntitlementException {
        return profileAdapter.getChannelIdForTrn(member, trnId, opType);
    }

    @Override
    public EntChannelOps getChannelIdForTrn(String memberId, String trnId, String opType) throws EntitlementException {
        return profileAdapter.getChannelIdForTrn(memberId, trnId, opType);
    }

    @Override
    public EntChannelOps getEntChannelOpsByTrnId(String trnId) throws EntitlementException {
        return profileAdapter.getEntChannelOpsByTrnId(trnId);
    }

    @Override
    public void addChannelInfoForTrn(EntChannelOps ecOps) throws EntitlementException {
        profileAdapter.addChannelInfoForTrn(ecOps);
    }

    @Override
    public void deleteChannelInfoForTrn(EntChannelOps ecOps) throws EntitlementException {
        profileAdapter.deleteChannelInfoForTrn(ecOps);
    }

    @Override
    public void deleteChannelInfoForTrns(List<EntChannelOps> ecOpsList) throws EntitlementException {
        profileAdapter.deleteChannelInfoForTrns(ecOpsList);
    }

    @Override
    public int updatechannelInfoForBatch(EntChannelOps ecOps) throws EntitlementException {
        return profileAdapter.updatechannelInfoForBatch(ecOps);
    }

    @Override
    public int updateChannelInfoForTrn(EntChannelOps ecOps, String oldTrnId) throws EntitlementException {
        return profileAdapter.updateChannelInfoForTrn(ecOps, oldTrnId);
    }

    @Override
    public int updateChannelInfoForTrn(String oldProfileId, String newProfileId, Connection con, boolean commit)
            throws EntitlementException {
        return profileAdapter.updateChannelInfoForTrn(oldProfileId, newProfileId, con, commit);
    }

    /**
     * The profile adapter takes the age in milliseconds.
     */
    @Override
    public int cleanUpChannelTrnInfo(long ageInDays) throws EntitlementException {
        // Example: 30 days becomes 30 * 86 400 000 = 2 592 000 000 ms; the long factor keeps the
        // product from overflowing.
        return profileAdapter.cleanUpChannelTrnInfo(ageInDays * 24L * 60 * 60 * 1000);
    }

    @Override
    public int setActiveStatus(int groupId, ArrayList<String> channelIds, boolean activate, Connection con)
            throws EntitlementException {
        return profileAdapter.setActiveStatus(groupId, channelIds, activate, con);
    }

    // =====================================================================================
    // housekeeping and caches
    // =====================================================================================

    /**
     * Deletes the running totals of the period (all periods when it is 0 or less) that started
     * more than the given number of days ago.
     */
    @Override
    public void cleanup(int period, int numDays, HashMap extra) throws EntitlementException {
        // Multiplying by a long keeps large day counts from overflowing int. Example: 90 days puts
        // the cutoff 7 776 000 000 ms before now.
        Timestamp cutoff = new Timestamp(System.currentTimeMillis() - numDays * 86400000L);
        write("EntitlementAdapter.cleanup",
            con -> period > 0 ? update(con, SQL_CLEANUP_RT, cutoff, period) : update(con, SQL_CLEANUP_RT_ALL, cutoff));
    }

    @Override
    public int cleanupCacheChanges(long ageInMillis) throws EntitlementException {
        // The cutoff is compared with change_time in milliseconds; the number of rows deleted is
        // returned.
        return write("EntitlementAdapter.cleanupCacheChanges",
            con -> update(con, SQL_DEL_CHANGES, System.currentTimeMillis() - ageInMillis));
    }

    /**
     * Clears the caches of this node and has the other nodes clear theirs.
     */
    @Override
    public void cleanUpEntitlementCache() throws EntitlementException {
        // This node is cleared first, so it is current even when the notifier is absent or fails;
        // the others get an empty payload with REFRESH_CACHE.
        cleanUpLocalEntitlementCache();
        notifyNodes(new EntitlementGroupMember(), NotificationCommandType.REFRESH_CACHE);
    }

    @Override
    public void cleanUpLocalEntitlementCache() throws EntitlementException {
        synchronized (cacheMonitor) {
            // Raising the generation stops any load started before this clear from putting stale
            // data back.
            cacheGeneration++;
            groupCache.clear();
            groupRestrictionCache.clear();
            memberRestrictionCache.clear();
            cumulativeGroupCache.clear();
            cumulativeMemberCache.clear();
            groupLimitCache.clear();
            memberLimitCache.clear();
            typeCache.clear();
        }
    }

    @Override
    public void cleanupCumulativeAndRawCache(EntitlementGroupMember member) throws EntitlementException {
        String key = memberKey(member);
        // Done under the monitor so that the generation bump and the removals happen as one step
        // for putIfCurrent.
        synchronized (cacheMonitor) {
            cacheGeneration++;
            memberRestrictionCache.remove(key);
            memberLimitCache.remove(key);
            // Cumulative entries are keyed memberKey#groupId; the prefix removes them for every
            // group the member was resolved to.
            cumulativeMemberCache.keySet().removeIf(k -> k.startsWith(key + "#"));
        }
    }

    @Override
    public void cleanupCumulativeAndRawCache(int groupId) throws EntitlementException {
        // The group's raw entries go together with the generation bump, so no reader stores a
        // value loaded before this clear.
        synchronized (cacheMonitor) {
            cacheGeneration++;
            groupCache.remove(groupId);
            groupRestrictionCache.remove(groupId);
            groupLimitCache.remove(groupId);
            // The cumulative values of every group below it change too.
            cumulativeGroupCache.clear();
            cumulativeMemberCache.clear();
        }
    }

    @Override
    public void acquireWriteLock() {
        // Has to be paired with releaseWriteLock on the same thread; while it is held, changes and
        // limit checks from other threads wait.
        writeLock.lock();
    }

    @Override
    public void releaseWriteLock() throws EntitlementException {
        // An unlock by a thread that does not hold the lock is refused with code 34 instead of the
        // IllegalMonitorStateException ReentrantLock would throw.
        if (!writeLock.isHeldByCurrentThread()) {
            throw new EntitlementException("EntitlementAdapter.releaseWriteLock", ERR_LOCK,
                "The write lock is not held by this thread.");
        }
        writeLock.unlock();
    }

    @Override
    public void setEntitlementNotificationHandler(EntitlementNotificationBridge bridge) {
        this.notificationBridge = bridge;
    }

    @Override
    public void setFXService(ForeignExchangeService fxService) {
        this.fxService = fxService;
    }

    // =====================================================================================
    // restriction helpers
    // =====================================================================================

    /**
     * Whether a restriction refuses the entitlement.
     */
    static boolean isRestricted(List<Entitlement> restrictions, Entitlement ent) {
        for (Entitlement r : restrictions) {
            // Example: restriction (Pay, Account, null) refuses (Pay, Account, 7) but not (Pay,
            // null, null) or (Pay, Payee, 7); restriction (Pay, null, null) refuses every Pay. A
            // restriction without operation never matches.
            if (r.getOperationName() != null && r.getOperationName().equals(ent.getOperationName())
                && (r.getObjectType() == null || (r.getObjectType().equals(ent.getObjectType())
                    && (r.getObjectId() == null || r.getObjectId().equals(ent.getObjectId()))))) {
                return true;
            }
        }
        return false;
    }

    private static Entitlement grantedOf(List<Entitlement> restrictions, MultiEntitlement multiEnt) throws EntitlementException {
        return grantedOf(restrictions, multiEnt.getOperations(), multiEnt.getObjectTypes(), multiEnt.getObjectIds());
    }

    /**
     * The first operation granted on all of the objects, as an entitlement on the first object;
     * null when none is.
     */
    private static Entitlement grantedOf(List<Entitlement> restrictions, String[] ops, String[] types, String[] ids)
            throws EntitlementException {
        // Mismatched arrays are refused with code 29 before anything is checked.
        checkObjectArrays(types, ids);
        if (ops == null) {
            return null;
        }
        // Operations are tried in order and the first granted on every object wins. Example: ops
        // [Approve, Create] on (Account, 1) and (Payee, 2) with restriction (Approve, Payee, 2):
        // Approve fails on the payee, Create passes on both, and (Create, Account, 1) is returned.
        for (String op : ops) {
            boolean granted = true;
            if (types == null || types.length == 0) {
                granted = !isRestricted(restrictions, new Entitlement(op, null, null));
            } else {
                for (int i = 0; granted && i < types.length; i++) {
                    granted = !isRestricted(restrictions, new Entitlement(op, types[i], ids[i]));
                }
            }
            if (granted) {
                return types == null || types.length == 0 ? new Entitlement(op, null, null) : new Entitlement(op, types[0], ids[0]);
            }
        }
        return null;
    }

    private static void checkObjectArrays(String[] types, String[] ids) throws EntitlementException {
        // Both arrays null is fine (no objects); one null or different lengths is code 29.
        if ((types == null) != (ids == null) || (types != null && types.length != ids.length)) {
            throw new EntitlementException("EntitlementAdapter.checkEntitlement", ERR_OBJECT_ARRAYS,
                "Object types and IDs do not pair up.");
        }
    }

    private static void addIfGranted(Entitlements result, List<Entitlement> restrictions, Entitlement ent) {
        if (!isRestricted(restrictions, ent)) {
            result.add(ent);
        }
    }

    /**
     * A null value counts as no values; a single value of any other kind becomes a one-element
     * list.
     */
    private static Collection<?> asCollection(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<Object>();
            Collections.addAll(list, (Object[]) value);
            return list;
        }
        return Collections.singletonList(value);
    }

    private List<Entitlement> groupRestrictions(int groupId) throws EntitlementException {
        // Only restrictions the group holds itself, cached per group ID.
        return cached(groupRestrictionCache, groupId, () -> loadRestrictions(new Holder(null, groupId)));
    }

    private List<Entitlement> memberRestrictions(EntitlementGroupMember member) throws EntitlementException {
        return cached(memberRestrictionCache, memberKey(member), () -> loadRestrictions(new Holder(member, 0)));
    }

    private List<Entitlement> loadRestrictions(Holder holder) throws EntitlementException {
        return read("EntitlementAdapter.getRestrictedEntitlements", con -> query(con, SQL_RESTRICT_COLS + holder.where(),
            rs -> new Entitlement(rs.getString(5), rs.getString(6), rs.getString(7)), holder.whereArgs()));
    }

    private List<Entitlement> cumulativeRestrictions(int groupId, boolean useCache) throws EntitlementException {
        if (!useCache) {
            // Uncached path: groups and their restrictions are read fresh, and the LinkedHashSet
            // drops duplicates across levels while keeping nearest-first order.
            Set<Entitlement> all = new LinkedHashSet<Entitlement>();
            for (EntitlementGroup group : ancestorsNoCache(groupId)) {
                all.addAll(loadRestrictions(new Holder(null, group.getGroupId())));
            }
            return new ArrayList<Entitlement>(all);
        }
        // Built from the per-group caches, so clearing one group's raw restrictions also has to
        // clear this map, which cleanupCumulativeAndRawCache does.
        return cached(cumulativeGroupCache, groupId, () -> {
            Set<Entitlement> all = new LinkedHashSet<Entitlement>();
            for (EntitlementGroup group : selfAndAncestors(groupId)) {
                all.addAll(groupRestrictions(group.getGroupId()));
            }
            return new ArrayList<Entitlement>(all);
        });
    }

    private List<Entitlement> cumulativeRestrictions(EntitlementGroupMember member, boolean useCache)
            throws EntitlementException {
        // Resolved before the cache lookup so the key includes the group: a member carrying a
        // different group ID gets its own entry.
        int groupId = resolveGroupId(member, "EntitlementAdapter.checkEntitlement");
        if (!useCache) {
            // The member's own restrictions first, then the group chain's.
            Set<Entitlement> all = new LinkedHashSet<Entitlement>(loadRestrictions(new Holder(member, 0)));
            all.addAll(cumulativeRestrictions(groupId, false));
            return new ArrayList<Entitlement>(all);
        }
        return cached(cumulativeMemberCache, memberKey(member) + "#" + groupId, () -> {
            Set<Entitlement> all = new LinkedHashSet<Entitlement>(memberRestrictions(member));
            all.addAll(cumulativeRestrictions(groupId, true));
            return new ArrayList<Entitlement>(all);
        });
    }

    private Entitlements[] replaceRestrictions(EntitlementGroupMember operator, Holder holder, Entitlements wanted,
            boolean checkAdmin) throws EntitlementException {
        final String thisMethod = "EntitlementAdapter.setRestrictedEntitlements";
        // For a member holder this is the member's group; for a group holder it also checks that
        // the group exists.
        int groupId = holder.groupId(thisMethod);
        if (checkAdmin) {
            requireAdministrator(operator, groupId, thisMethod);
        }
        // Read from the database, not the cache, so the diff is against what is stored.
        List<Entitlement> current = loadRestrictions(holder);
        Entitlements added = new Entitlements();
        Entitlements removed = new Entitlements();
        // The sets drop repeated entries of the input and of the stored list, comparing by
        // Entitlement's equality. Example: stored {A, B} and wanted {B, C} give added {C} and
        // removed {A}.
        for (Entitlement ent : new LinkedHashSet<Entitlement>(wanted)) {
            if (!current.contains(ent)) {
                added.add(ent);
            }
        }
        for (Entitlement ent : new LinkedHashSet<Entitlement>(current)) {
            if (!wanted.contains(ent)) {
                removed.add(ent);
            }
        }
        // No difference: no transaction, no change record and no notification.
        if (added.isEmpty() && removed.isEmpty()) {
            return new Entitlements[] { added, removed };
        }
        change(thisMethod, con -> {
            // Deletions before insertions, all in one transaction with the change record.
            for (Entitlement ent : removed) {
                deleteRestriction(con, holder, ent);
            }
            for (Entitlement ent : added) {
                insertRestriction(con, holder, groupId, ent);
            }
            recordChange(con, groupId, holder.member);
            return null;
        });
        afterChange(groupId, holder.member, operator, true);
        return new Entitlements[] { added, removed };
    }

    private Entitlements addRestrictions(EntitlementGroupMember operator, Holder holder, Entitlements ents,
            boolean checkAdmin, boolean refuseDuplicates) throws EntitlementException {
        final String thisMethod = "EntitlementAdapter.addRestrictedEntitlements";
        int groupId = holder.groupId(thisMethod);
        if (checkAdmin) {
            requireAdministrator(operator, groupId, thisMethod);
        }
        List<Entitlement> current = loadRestrictions(holder);
        Entitlements added = new Entitlements();
        for (Entitlement ent : ents) {
            // An entitlement repeated in the input counts as a duplicate too, so it is inserted
            // once or refused.
            if (current.contains(ent) || added.contains(ent)) {
                if (refuseDuplicates) {
                    throw new EntitlementException(thisMethod, ERR_DUPLICATE, "The restriction '" + ent.getOperationName()
                        + "' on " + ent.getObjectType() + ":" + ent.getObjectId() + " already exists.");
                }
            } else {
                added.add(ent);
            }
        }
        if (added.isEmpty()) {
            return added;
        }
        change(thisMethod, con -> {
            for (Entitlement ent : added) {
                insertRestriction(con, holder, groupId, ent);
            }
            recordChange(con, groupId, holder.member);
            return null;
        });
        afterChange(groupId, holder.member, operator, true);
        return added;
    }

    private void removeRestrictions(EntitlementGroupMember operator, Holder holder, Entitlements ents, boolean checkAdmin,
            boolean refuseMissing) throws EntitlementException {
        final String thisMethod = "EntitlementAdapter.removeRestrictedEntitlements";
        int groupId = holder.groupId(thisMethod);
        if (checkAdmin) {
            requireAdministrator(operator, groupId, thisMethod);
        }
        List<Entitlement> current = loadRestrictions(holder);
        // Every restriction is checked before anything is deleted, so a refusal (code 3) leaves
        // them all in place.
        if (refuseMissing) {
            for (Entitlement ent : ents) {
                if (!current.contains(ent)) {
                    throw new EntitlementException(thisMethod, ERR_NOT_FOUND, "There is no restriction '" + ent.getOperationName()
                        + "' on " + ent.getObjectType() + ":" + ent.getObjectId() + ".");
                }
            }
        }
        // An empty request writes nothing; otherwise the change is recorded even when none of the
        // listed restrictions existed.
        if (ents.isEmpty()) {
            return;
        }
        change(thisMethod, con -> {
            for (Entitlement ent : ents) {
                deleteRestriction(con, holder, ent);
            }
            recordChange(con, groupId, holder.member);
            return null;
        });
        afterChange(groupId, holder.member, operator, true);
    }

    private static void insertRestriction(Connection con, Holder holder, int groupId, Entitlement ent) throws Exception {
        EntitlementGroupMember m = holder.member;
        // Group holders store null member columns; member holders store the member's columns with
        // its resolved group ID.
        update(con, SQL_ADD_RESTRICT, groupId, m == null ? null : m.getId(), m == null ? null : m.getMemberType(),
            m == null ? null : m.getMemberSubType(), ent.getOperationName(), ent.getObjectType(), ent.getObjectId(), now());
    }

    private static void deleteRestriction(Connection con, Holder holder, Entitlement ent) throws Exception {
        // Example: group holder 7 and (Pay, Account, null) bind [7, Pay, Account, null] to
        // 'ent_group_id = ? AND member_id IS NULL' followed by SQL_RESTRICT_ENT.
        Object[] args = concat(holder.whereArgs(), ent.getOperationName(), ent.getObjectType(), ent.getObjectId());
        update(con, "DELETE FROM entitlement_restrict WHERE " + holder.where() + SQL_RESTRICT_ENT, args);
    }

    private List searchRestrictions(String where, Object[] args, Entitlement pattern) throws EntitlementException {
        List<EntitlementGroupMember> rows = read("EntitlementAdapter.searchRestrictedEntitlements", con -> query(con,
            SQL_RESTRICT_COLS + where, rs -> {
                EntitlementGroupMember holder = new EntitlementGroupMember();
                holder.setEntitlementGroupId(rs.getInt(1));
                holder.setId(rs.getString(2));
                holder.setMemberType(rs.getString(3));
                holder.setMemberSubType(rs.getString(4));
                // Each result member carries its restriction as a value under
                // SEARCH_RESULT_ENTITLEMENT.
                holder.set(SEARCH_RESULT_ENTITLEMENT, new Entitlement(rs.getString(5), rs.getString(6), rs.getString(7)));
                return holder;
            }, args));
        List result = new ArrayList();
        for (EntitlementGroupMember row : rows) {
            Entitlement e = (Entitlement) row.get(SEARCH_RESULT_ENTITLEMENT);
            // Null fields of the pattern match anything; fields that are set must be equal.
            if (pattern == null || (matches(pattern.getOperationName(), e.getOperationName())
                && matches(pattern.getObjectType(), e.getObjectType()) && matches(pattern.getObjectId(), e.getObjectId()))) {
                result.add(row);
            }
        }
        return result;
    }

    private static boolean matches(String pattern, String value) {
        return pattern == null || pattern.equals(value);
    }

    private static Set<String> restrictedOps(List<Entitlement> restrictions) {
        Set<String> ops = new HashSet<String>();
        for (Entitlement r : restrictions) {
            // Only outright restrictions, those with no object type, mark an operation as
            // restricted.
            if (r.getObjectType() == null) {
                ops.add(r.getOperationName());
            }
        }
        return ops;
    }

    private static Entitlements toEntitlements(List<Entitlement> list) {
        Entitlements ents = new Entitlements();
        ents.addAll(list);
        return ents;
    }

    /**
     * The group (with no member) or the member whose restrictions are meant.
     */
    private final class Holder {
        final EntitlementGroupMember member;
        final int group;

        Holder(EntitlementGroupMember member, int group) {
            this.member = member;
            this.group = group;
        }

        String where() {
            // A group holder matches the group's rows with no member; a member holder matches by
            // member ID, type and sub type whatever the group.
            return member == null ? "ent_group_id = ? AND member_id IS NULL" : SQL_MEMBER_KEY;
        }

        Object[] whereArgs() {
            return member == null ? new Object[] { group }
                : new Object[] { member.getId(), member.getMemberType(), member.getMemberSubType() };
        }

        /**
         * The group the holder's rows belong to: checked for existence for a group, resolved from
         * the member otherwise.
         */
        int groupId(String where) throws EntitlementException {
            if (member == null) {
                requireGroup(group, where);
                return group;
            }
            return resolveGroupId(member, where);
        }
    }

    private Holder memberHolder(EntitlementGroupMember member) throws EntitlementException {
        // Code 5 for a null member or one without ID.
        requireMemberId(member, "EntitlementAdapter.restrictions");
        return new Holder(member, 0);
    }

    // =====================================================================================
    // limit helpers
    // =====================================================================================

    private List<Limit> groupLimits(int groupId) throws EntitlementException {
        // Ordered by limit_id, so compress keeps the earliest of equal amounts in a stable way.
        return cached(groupLimitCache, groupId, () -> read("EntitlementAdapter.getGroupLimits",
            con -> query(con, SQL_LIMIT_COLS + "ent_group_id = ? AND member_id IS NULL ORDER BY limit_id",
                EntitlementCachedAdapterImpl::limitRow, groupId)));
    }

    private List<Limit> memberLimits(EntitlementGroupMember member) throws EntitlementException {
        return cached(memberLimitCache, memberKey(member), () -> read("EntitlementAdapter.getGroupLimits",
            con -> query(con, SQL_LIMIT_COLS + SQL_MEMBER_KEY + " ORDER BY limit_id", EntitlementCachedAdapterImpl::limitRow,
                member.getId(), member.getMemberType(), member.getMemberSubType())));
    }

    private List<Limit> cumulativeLimits(int groupId) throws EntitlementException {
        List<Limit> all = new ArrayList<Limit>();
        for (EntitlementGroup group : selfAndAncestors(groupId)) {
            all.addAll(groupLimits(group.getGroupId()));
        }
        return all;
    }

    private List<Limit> cumulativeLimits(EntitlementGroupMember member) throws EntitlementException {
        // A member without ID has no limits of its own; only its group chain's limits are
        // gathered.
        List<Limit> all = new ArrayList<Limit>(member.getId() == null ? Collections.<Limit>emptyList() : memberLimits(member));
        // The member's own limits come before those of its group and ancestors.
        all.addAll(cumulativeLimits(resolveGroupId(member, "EntitlementAdapter.getCumulativeLimits")));
        return all;
    }

    private static Limit limitRow(ResultSet rs) throws SQLException {
        Limit limit = new Limit();
        limit.setLimitId(rs.getInt(1));
        limit.setGroupId(rs.getInt(2));
        limit.setMemberId(rs.getString(3));
        limit.setMemberType(rs.getString(4));
        limit.setMemberSubType(rs.getString(5));
        limit.setLimitName(rs.getString(6));
        limit.setObjectType(rs.getString(7));
        limit.setObjectId(rs.getString(8));
        limit.setAmount(rs.getBigDecimal(9));
        limit.setPeriod(rs.getInt(10));
        limit.setCurrencyCode(rs.getString(11));
        limit.setCrossCurrency(rs.getBoolean(12));
        limit.setAllowApproval(rs.getBoolean(13));
        String rtType = rs.getString(14);
        // A null or empty running total type is read as 'U', per user.
        limit.setRunningTotalType(rtType == null || rtType.isEmpty() ? 'U' : rtType.charAt(0));
        return limit;
    }

    static Limit copyLimit(Limit l) {
        Limit c = new Limit();
        c.setLimitId(l.getLimitId());
        c.setGroupId(l.getGroupId());
        c.setMemberId(l.getMemberId());
        c.setMemberType(l.getMemberType());
        c.setMemberSubType(l.getMemberSubType());
        c.setLimitName(l.getLimitName());
        c.setObjectType(l.getObjectType());
        c.setObjectId(l.getObjectId());
        c.setAmount(l.getAmount());
        c.setPeriod(l.getPeriod());
        c.setCurrencyCode(l.getCurrencyCode());
        c.setCrossCurrency(l.isCrossCurrency());
        c.setAllowApproval(l.isAllowApproval());
        c.setRunningTotalType(l.getRunningTotalType());
        return c;
    }

    private static boolean limitMatches(Limit search, Limit limit) {
        // A search period of 0 or 1 matches any period; otherwise the periods have to be equal.
        // Null name or object fields match anything.
        return search == null || (matches(search.getLimitName(), limit.getLimitName())
            && matches(search.getObjectType(), limit.getObjectType()) && matches(search.getObjectId(), limit.getObjectId())
            && (search.getPeriod() <= 1 || search.getPeriod() == limit.getPeriod()));
    }

    private static Limits toLimits(List<Limit> limits, Limit search) {
        Limits result = new Limits();
        for (Limit limit : limits) {
            if (limitMatches(search, limit)) {
                result.add(copyLimit(limit));
            }
        }
        return result;
    }

    /**
     * Of the limits that cap the same thing in the same way, only the lowest.
     */
    private static Limits compress(List<Limit> limits, Limit search) {
        Map<String, Limit> lowest = new LinkedHashMap<String, Limit>();
        for (Limit limit : limits) {
            if (!limitMatches(search, limit)) {
                continue;
            }
            // Limits with the same name, object, period, currency, cross-currency and approval
            // flag cap the same thing; the lowest amount is kept, and on equal amounts the first
            // seen. Example: daily Pay 1000 on the group and 500 on its parent: 500 is kept.
            String key = limit.getLimitName() + "|" + limit.getObjectType() + "|" + limit.getObjectId() + "|" + limit.getPeriod()
                + "|" + limit.getCurrencyCode() + "|" + limit.isCrossCurrency() + "|" + limit.isAllowApproval();
            Limit kept = lowest.get(key);
            if (kept == null || limit.getAmount().compareTo(kept.getAmount()) < 0) {
                lowest.put(key, limit);
            }
        }
        // Copies, in the order their keys were first seen.
        return toLimits(new ArrayList<Limit>(lowest.values()), null);
    }

    private static Limits withoutRestricted(List<Limit> limits, List<Entitlement> restrictions) {
        Limits result = new Limits();
        for (Limit limit : limits) {
            // The limit's name is checked as an operation on the limit's object.
            if (!isRestricted(restrictions, new Entitlement(limit.getLimitName(), limit.getObjectType(), limit.getObjectId()))) {
                result.add(copyLimit(limit));
            }
        }
        return result;
    }

    private static List matchingLimits(List<Limit> limits, Entitlement pattern) {
        List result = new ArrayList();
        for (Limit limit : limits) {
            if (pattern == null || (matches(pattern.getOperationName(), limit.getLimitName())
                && matches(pattern.getObjectType(), limit.getObjectType()) && matches(pattern.getObjectId(), limit.getObjectId()))) {
                result.add(copyLimit(limit));
            }
        }
        return result;
    }

    private static Set<String> limitNames(List<Limit> limits) {
        Set<String> names = new HashSet<String>();
        for (Limit limit : limits) {
            names.add(limit.getLimitName());
        }
        return names;
    }

    /** The group of the limit, or of its member when the limit names a member but no group. */
    private int limitGroupId(Limit limit, String where) throws EntitlementException {
        // A limit with a group, or with no member, keeps its group, even 0; only a member limit
        // without group takes the member's group.
        if (limit.getGroupId() > 0 || limit.getMemberId() == null) {
            return limit.getGroupId();
        }
        return resolveGroupId(limitMember(limit), where);
    }

    private static EntitlementGroupMember limitMember(Limit limit) {
        if (limit.getMemberId() == null) {
            return null;
        }
        EntitlementGroupMember member = new EntitlementGroupMember();
        member.setId(limit.getMemberId());
        member.setMemberType(limit.getMemberType());
        member.setMemberSubType(limit.getMemberSubType());
        member.setEntitlementGroupId(limit.getGroupId());
        return member;
    }

    private int findLimitId(Limit limit) throws EntitlementException {
        return read("EntitlementAdapter.limitExists", con -> {
            // By limit ID when the limit has one, else by group, member, name, object and period;
            // -1 when nothing matches.
            List<Integer> ids = limit.getLimitId() > 0
                ? query(con, "SELECT limit_id FROM entitlement_limit WHERE limit_id = ?", rs -> rs.getInt(1), limit.getLimitId())
                : query(con, "SELECT limit_id FROM entitlement_limit WHERE " + SQL_LIMIT_KEY, rs -> rs.getInt(1),
                    limitGroupId(limit, "EntitlementAdapter.limitExists"), limit.getMemberId(), limit.getMemberType(),
                    limit.getLimitName(), limit.getObjectType(), limit.getObjectId(), limit.getPeriod());
            return ids.isEmpty() ? -1 : ids.get(0);
        });
    }

    private int requireLimit(Limit limit, String where) throws EntitlementException {
        int limitId = findLimitId(limit);
        if (limitId <= 0) {
            throw new EntitlementException(where, ERR_NOT_FOUND, "There is no limit '" + limit.getLimitName() + "'.");
        }
        return limitId;
    }

    // =====================================================================================
    // type helpers
    // =====================================================================================

    private static final String ENT_TYPES = "entitlement";
    private static final String LIMIT_TYPES = "limit";
    private static final String OBJECT_TYPES = "object";

    /**
     * The types of the kind with their properties (name to values), loaded once.
     */
    private Map<String, Map<String, List<String>>> types(String kind) throws EntitlementException {
        // Any kind other than entitlement or limit reads the object types.
        String sql = ENT_TYPES.equals(kind) ? SQL_ENT_TYPES : LIMIT_TYPES.equals(kind) ? SQL_LIMIT_TYPES : SQL_OBJECT_TYPES;
        return cached(typeCache, kind, () -> read("EntitlementAdapter.getTypes", con -> {
            Map<String, Map<String, List<String>>> types = new LinkedHashMap<String, Map<String, List<String>>>();
            for (String[] row : query(con, sql, rs -> new String[] { rs.getString(1), rs.getString(2), rs.getString(3) })) {
                // LinkedHashMap keeps query order: types sorted by name, properties in row order.
                Map<String, List<String>> props = types.computeIfAbsent(row[0], k -> new LinkedHashMap<String, List<String>>());
                if (row[1] != null) {
                    // A type with no properties (a null property name from the left join) keeps an
                    // empty map.
                    props.computeIfAbsent(row[1], k -> new ArrayList<String>()).add(row[2]);
                }
            }
            return types;
        }));
    }

    private static HashMap propertyFilter(String propName, String propValue) {
        // An empty filter matches every type.
        HashMap filter = new HashMap();
        if (propName != null) {
            filter.put(propName, propValue);
        }
        return filter;
    }

    /**
     * The names of the types that have every property of the filter (a null value: any value),
     * restricted to the given names when they are given.
     */
    private ArrayList typeNames(String kind, Map filter, Set<String> among) throws EntitlementException {
        ArrayList names = new ArrayList();
        for (Map.Entry<String, Map<String, List<String>>> type : types(kind).entrySet()) {
            if (among != null && !among.contains(type.getKey())) {
                continue;
            }
            boolean ok = true;
            if (filter != null) {
                for (Object entry : filter.entrySet()) {
                    Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
                    List<String> values = type.getValue().get(String.valueOf(e.getKey()));
                    // Example: filter {category: null} accepts any type having a category
                    // property, while {category: x} needs x among its values; a type lacking the
                    // property always fails.
                    ok = ok && values != null && (e.getValue() == null || values.contains(String.valueOf(e.getValue())));
                }
            }
            if (ok) {
                names.add(type.getKey());
            }
        }
        return names;
    }

    private static void fill(TypePropertyList list, Map<String, List<String>> props) {
        for (Map.Entry<String, List<String>> prop : props.entrySet()) {
            for (String value : prop.getValue()) {
                list.addProperty(prop.getKey(), value);
            }
        }
    }

    private static EntitlementTypePropertyList entType(String name, Map<String, List<String>> props) {
        EntitlementTypePropertyList list = new EntitlementTypePropertyList();
        list.setOperationName(name);
        fill(list, props);
        return list;
    }

    private static LimitTypePropertyList limitType(String name, Map<String, List<String>> props) {
        LimitTypePropertyList list = new LimitTypePropertyList();
        list.setLimitName(name);
        fill(list, props);
        return list;
    }

    private EntitlementTypePropertyLists entTypes(List names) throws EntitlementException {
        EntitlementTypePropertyLists lists = new EntitlementTypePropertyLists();
        for (Object name : names) {
            // Names come from typeNames, so each one has an entry in the cached map.
            lists.add(entType((String) name, types(ENT_TYPES).get(name)));
        }
        return lists;
    }

    private LimitTypePropertyLists limitTypes(List names) throws EntitlementException {
        LimitTypePropertyLists lists = new LimitTypePropertyLists();
        for (Object name : names) {
            lists.add(limitType((String) name, types(LIMIT_TYPES).get(name)));
        }
        return lists;
    }

    /**
     * The operation and its parents through the entitlement type property "control parent".
     */
    private Set<String> parentsAndSelf(String op) throws EntitlementException {
        // Breadth-first walk up through control parents; the result set doubles as the visited
        // set, so a cycle of parents ends. Example: Pay with control parent Transfers, whose
        // control parent is Payments, gives {Pay, Transfers, Payments}.
        Set<String> result = new LinkedHashSet<String>();
        Deque<String> todo = new ArrayDeque<String>();
        todo.add(op);
        Map<String, Map<String, List<String>>> types = types(ENT_TYPES);
        while (!todo.isEmpty()) {
            String next = todo.poll();
            if (next != null && result.add(next)) {
                Map<String, List<String>> props = types.get(next);
                if (props != null && props.get(TYPE_PROP_CONTROL_PARENT) != null) {
                    todo.addAll(props.get(TYPE_PROP_CONTROL_PARENT));
                }
            }
        }
        return result;
    }

    // =====================================================================================
    // group, member and administration helpers
    // =====================================================================================

    /** The cached group itself (not a copy), or null. */
    private EntitlementGroup group(int groupId) throws EntitlementException {
        // IDs of 0 or less are never groups; this also ends the upward walk at the top, whose
        // parent_id is 0.
        if (groupId <= 0) {
            return null;
        }
        EntitlementGroup group = groupCache.get(groupId);
        if (group != null) {
            return group;
        }
        // The generation is taken before the load, so a clear during it keeps this group out of
        // the cache.
        long generation = generation();
        group = loadGroup(groupId);
        if (group != null) {
            putIfCurrent(groupCache, groupId, group, generation);
        }
        return group;
    }

    /** The group as the database holds it, or null (the entitlement adapter refuses unknown groups). */
    private EntitlementGroup loadGroup(int groupId) throws EntitlementException {
        return read("EntitlementAdapter.getEntitlementGroup", con -> EntitlementAdapterImpl.readGroup(con, groupId));
    }

    private EntitlementGroup requireGroup(int groupId, String where) throws EntitlementException {
        EntitlementGroup group = group(groupId);
        if (group == null) {
            throw new EntitlementException(where, ERR_NOT_FOUND, "There is no entitlement group " + groupId + ".");
        }
        return group;
    }

    static EntitlementGroup copyGroup(EntitlementGroup g) {
        EntitlementGroup c = new EntitlementGroup();
        c.setGroupId(g.getGroupId());
        c.setGroupName(g.getGroupName());
        c.setEntGroupType(g.getEntGroupType());
        c.setParentId(g.getParentId());
        c.setSvcBureauId(g.getSvcBureauId());
        EntitlementGroupProperties props = new EntitlementGroupProperties();
        if (g.getProperties() != null) {
            // Properties go into a new map, so edits to the copy do not reach the cached group.
            props.putAll(g.getProperties());
        }
        c.setProperties(props);
        return c;
    }

    private static String property(EntitlementGroup group, String name) {
        return group.getProperties() == null ? null : group.getProperties().get(name);
    }

    private String inheritedProperty(int groupId, String name) throws EntitlementException {
        // The nearest value wins: the group's own, then its parent's, and so on up.
        for (EntitlementGroup group : selfAndAncestors(groupId)) {
            String value = property(group, name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /** The group and its ancestors, nearest first (empty for an unknown group). */
    private List<EntitlementGroup> selfAndAncestors(int groupId) throws EntitlementException {
        List<EntitlementGroup> chain = new ArrayList<EntitlementGroup>();
        Set<Integer> seen = new HashSet<Integer>();
        EntitlementGroup group = group(groupId);
        // The seen set ends the walk if a parent link leads back to a group already in the chain.
        while (group != null && seen.add(group.getGroupId())) {
            chain.add(group);
            group = group(group.getParentId());
        }
        return chain;
    }

    private List<EntitlementGroup> ancestorsNoCache(int groupId) throws EntitlementException {
        List<EntitlementGroup> chain = new ArrayList<EntitlementGroup>();
        Set<Integer> seen = new HashSet<Integer>();
        // Same walk as selfAndAncestors, but every group is read from the database and nothing is
        // cached.
        EntitlementGroup group = groupId > 0 ? loadGroup(groupId) : null;
        while (group != null && seen.add(group.getGroupId())) {
            chain.add(group);
            group = group.getParentId() > 0 ? loadGroup(group.getParentId()) : null;
        }
        return chain;
    }

    private List<EntitlementGroup> descendants(int groupId) throws EntitlementException {
        List<EntitlementGroup> result = new ArrayList<EntitlementGroup>();
        Set<Integer> seen = new HashSet<Integer>();
        // The start group is marked seen so it is never returned as its own descendant.
        seen.add(groupId);
        Deque<Integer> todo = new ArrayDeque<Integer>();
        todo.add(groupId);
        while (!todo.isEmpty()) {
            // Breadth-first: children, then grandchildren, with one query per group visited.
            for (EntitlementGroup child : getChildrenEntitlementGroups(todo.poll())) {
                if (seen.add(child.getGroupId())) {
                    result.add(child);
                    todo.add(child.getGroupId());
                }
            }
        }
        return result;
    }

    private EntitlementGroups groupsWhere(String where, Object... args) throws EntitlementException {
        // Only IDs are queried; each group then comes from the cache as a copy, and a group
        // deleted in between is dropped.
        List<Integer> ids = read("EntitlementAdapter.getEntitlementGroups",
            con -> query(con, SQL_GROUP_IDS + where + SQL_GROUP_ORDER, rs -> rs.getInt(1), args));
        EntitlementGroups groups = new EntitlementGroups();
        for (Integer id : ids) {
            EntitlementGroup group = getEntitlementGroup(id);
            if (group != null) {
                groups.add(group);
            }
        }
        return groups;
    }

    private EntitlementGroup channelGroup(String channel) throws EntitlementException {
        if (channel == null) {
            return null;
        }
        // A channel's group is found by name among groups of type Channel; the lowest ID wins when
        // names repeat.
        EntitlementGroups groups = groupsWhere("ent_group_type = ? AND name = ?", GROUP_TYPE_CHANNEL, channel);
        return groups.isEmpty() ? null : groups.get(0);
    }

    private interface GroupsSource {
        List<EntitlementGroup> load() throws EntitlementException;
    }

    private EntitlementGroup nextOf(DBCookie cookie, GroupsSource source) throws EntitlementException {
        // The iterator is shared by every caller holding the same cookie.
        Iterator<EntitlementGroup> it = cookieReads.get(cookie);
        if (it == null) {
            it = source.load().iterator();
            cookieReads.put(cookie, it);
        }
        if (it.hasNext()) {
            return it.next();
        }
        // Exhausted: the entry is removed, so a later call with this cookie starts again from a
        // fresh load.
        cookieReads.remove(cookie);
        return null;
    }

    private static void writeProperties(Connection con, int groupId, EntitlementGroupProperties props) throws Exception {
        if (props != null) {
            for (Map.Entry<String, String> prop : props.entrySet()) {
                // Entries with a null name are skipped; null values are stored as SQL nulls.
                if (prop.getKey() != null) {
                    update(con, SQL_ADD_GPROP, groupId, prop.getKey(), prop.getValue());
                }
            }
        }
    }

    static String memberKey(EntitlementGroupMember member) {
        // Example: type USER with no sub type and ID u1 gives 'USER|null|u1'.
        return member.getMemberType() + "|" + member.getMemberSubType() + "|" + member.getId();
    }

    private static void requireMemberId(EntitlementGroupMember member, String where) throws EntitlementException {
        if (member == null || member.getId() == null) {
            throw new EntitlementException(where, 5, "The member has no ID.");
        }
    }

    /** The group of the member in ENTITLEMENT_GMEMB; -1 (or code 3 when required) if it has none. */
    private int memberGroupId(EntitlementGroupMember member, String where, boolean required) throws EntitlementException {
        requireMemberId(member, where);
        // Member lookups always go to the database; membership is not cached.
        List<Integer> ids = read(where, con -> query(con, SQL_GET_MEMBER, rs -> rs.getInt(1), member.getId(),
            member.getMemberType(), member.getMemberSubType()));
        if (ids.isEmpty()) {
            if (required) {
                throw new EntitlementException(where, ERR_NOT_FOUND, "Member " + member.getId() + " (" + member.getMemberType()
                    + "/" + member.getMemberSubType() + ") is in no entitlement group.");
            }
            return -1;
        }
        return ids.get(0);
    }

    /** The member's entitlement group: the one it carries, else the one it is a member of. */
    private int resolveGroupId(EntitlementGroupMember member, String where) throws EntitlementException {
        if (member == null) {
            throw new EntitlementException(where, 5, "No member given.");
        }
        // A group ID carried by the member is used as it is, without checking membership.
        return member.getEntitlementGroupId() > 0 ? member.getEntitlementGroupId() : memberGroupId(member, where, true);
    }

    private EntitlementGroupMembers members(int groupId, String memberType, boolean withoutProfiles) throws EntitlementException {
        List<EntitlementGroupMember> rows = read("EntitlementAdapter.getMembers", con -> query(con, SQL_MEMBERS
            + (memberType != null ? " AND member_type = ?" : "") + " ORDER BY member_type, member_id", rs -> {
                EntitlementGroupMember m = new EntitlementGroupMember();
                m.setId(rs.getString(1));
                m.setMemberType(rs.getString(2));
                m.setMemberSubType(rs.getString(3));
                m.setEntitlementGroupId(rs.getInt(4));
                return m;
            }, memberType != null ? new Object[] { groupId, memberType } : new Object[] { groupId }));
        EntitlementGroupMembers members = new EntitlementGroupMembers();
        for (EntitlementGroupMember m : rows) {
            // PROFILE members are dropped only when asked; the comparison is case-sensitive.
            if (!withoutProfiles || !MEMBER_TYPE_PROFILE.equals(m.getMemberType())) {
                members.add(m);
            }
        }
        return members;
    }

    private EntitlementAdmins admins(String where, Object... args) throws EntitlementException {
        List<EntitlementAdmin> rows = read("EntitlementAdapter.getAdmins", con -> query(con, SQL_ADMINS + where
            + " ORDER BY grantee_group_id, target_group_id", rs -> {
                EntitlementAdmin admin = new EntitlementAdmin();
                admin.setGranteeGroupId(rs.getInt(1));
                admin.setTargetGroupId(rs.getInt(2));
                admin.setCanExtend(rs.getBoolean(3));
                return admin;
            }, args));
        EntitlementAdmins admins = new EntitlementAdmins();
        admins.addAll(rows);
        return admins;
    }

    /** Whether the grantee has a grant (with the right to extend, if asked) on the target or an ancestor. */
    private boolean grantFor(int granteeGroupId, int targetGroupId, boolean extend) throws EntitlementException {
        Set<Integer> chain = new HashSet<Integer>();
        // The target and its ancestors: a grant on any of them covers the target. Example: grant
        // 10 to 20 and group 30 under 20: grantFor(10, 30) is true.
        for (EntitlementGroup group : selfAndAncestors(targetGroupId)) {
            chain.add(group.getGroupId());
        }
        for (EntitlementAdmin admin : admins("grantee_group_id = ?", granteeGroupId)) {
            // With extend, only grants whose can_extend flag is set count.
            if (chain.contains(admin.getTargetGroupId()) && (!extend || admin.isCanExtend())) {
                return true;
            }
        }
        return false;
    }

    private void requireAdministrator(EntitlementGroupMember operator, int targetGroupId, String where)
            throws EntitlementException {
        requireGrant(operator, targetGroupId, where, false);
    }

    private void requireExtend(EntitlementGroupMember operator, int targetGroupId, String where) throws EntitlementException {
        requireGrant(operator, targetGroupId, where, true);
    }

    private void requireGrant(EntitlementGroupMember operator, int targetGroupId, String where, boolean extend)
            throws EntitlementException {
        // A null operator is refused with code 9; the methods without checks pass checkAdmin false
        // instead of reaching here.
        if (operator == null) {
            throw new EntitlementException(where, ERR_NOT_ADMINISTRATOR, "No operator given.");
        }
        // The operator's group comes from the member or its membership; an operator in no group
        // gets code 3.
        int operatorGroup = resolveGroupId(operator, where);
        if (!grantFor(operatorGroup, targetGroupId, extend)) {
            throw new EntitlementException(where, ERR_NOT_ADMINISTRATOR, "Group " + operatorGroup + " may not "
                + (extend ? "grant the administration of" : "administer") + " group " + targetGroupId + ".");
        }
    }

    private static int profileGroupId(EntitlementProfile profile) {
        // Throws NumberFormatException when there is no positive numeric value and the string ID
        // is not a number.
        return profile.getProfileIdValue() > 0 ? profile.getProfileIdValue() : Integer.parseInt(profile.getProfileId());
    }

    // =====================================================================================
    // change handling, caching and notification
    // =====================================================================================

    private void recordChange(Connection con, int groupId, EntitlementGroupMember member) throws Exception {
        // Written in the same transaction as the change it records, so a rolled-back change leaves
        // no record.
        update(con, SQL_ADD_CHANGE, groupId, member == null ? null : member.getId(), member == null ? null : member.getMemberType(),
            member == null ? null : member.getMemberSubType(), System.currentTimeMillis());
    }

    /**
     * After a committed change: clears this node's caches for it, tells the other nodes and the
     * notification handler.
     */
    private void afterChange(int groupId, EntitlementGroupMember member, EntitlementGroupMember operator, boolean existingGroup)
            throws EntitlementException {
        // The payload names the group and, for a member change, the member; other nodes receive it
        // with INVALIDATE_CACHE.
        EntitlementGroupMember payload = new EntitlementGroupMember();
        payload.setEntitlementGroupId(groupId);
        if (member != null) {
            payload.setId(member.getId());
            payload.setMemberType(member.getMemberType());
            payload.setMemberSubType(member.getMemberSubType());
            // The member's entries go first, then the group's own entries and all cumulative
            // entries.
            cleanupCumulativeAndRawCache(member);
        }
        cleanupCumulativeAndRawCache(groupId);
        notifyNodes(payload, NotificationCommandType.INVALIDATE_CACHE);
        // Read once, so a concurrent setter cannot swap the bridge between the null test and the
        // call.
        EntitlementNotificationBridge bridge = notificationBridge;
        if (bridge != null && existingGroup) {
            // The business ID comes from the changed member, else from the operator, else 0.
            int businessId = member != null ? member.getBusinessID() : operator != null ? operator.getBusinessID() : 0;
            // A member change is reported as the member; any other change as a one-group list
            // carrying only the group ID.
            if (member != null && member.getId() != null) {
                bridge.notifyChangesLocal(businessId, member, null);
            } else {
                EntitlementGroups groups = new EntitlementGroups();
                EntitlementGroup group = new EntitlementGroup();
                group.setGroupId(groupId);
                groups.add(group);
                bridge.notifyChangesLocal(businessId, groups, null);
            }
        }
    }

    private void notifyNodes(EntitlementGroupMember payload, NotificationCommandType command) {
        NotifierService notifier = notifierService;
        // No notifier: only this node's caches were cleared.
        if (notifier == null) {
            return;
        }
        try {
            GenericNotificationMessage<EntitlementGroupMember> message = new GenericNotificationMessage<EntitlementGroupMember>(
                payload, NotificationMessageType.ENTITLEMENT_CACHE, command, NotificationModuleType.ENTITLEMENTS);
            // Scoped to the other nodes of this cluster and all nodes of other clusters; this node
            // has already cleared its own caches.
            message.setNotificationScopeTypeId(NotificationScopeType.getNotificationScopeTypeValue(EnumSet.of(
                NotificationScopeType.REST_OF_THE_NODES_THIS_CLUSTER, NotificationScopeType.ALL_NODES_REST_OF_THE_CLUSTERS)));
            notifier.notify(message);
        } catch (Exception e) {
            logger.debug("The other nodes were not told of the entitlement change: {}", e.toString());
        }
    }

    private interface Loader<V> {
        V load() throws EntitlementException;
    }

    private long generation() {
        synchronized (cacheMonitor) {
            return cacheGeneration;
        }
    }

    private <K, V> void putIfCurrent(Map<K, V> cache, K key, V value, long generation) {
        synchronized (cacheMonitor) {
            // A clear since the load began has moved the generation; the value is dropped and the
            // next reader loads again.
            if (generation == cacheGeneration) {
                cache.put(key, value);
            }
        }
    }

    /** The cached value, loaded when missing; a load that a change overtook is not kept. */
    private <K, V> V cached(Map<K, V> cache, K key, Loader<V> loader) throws EntitlementException {
        // Two threads missing at once both load; the later put replaces the earlier one with data
        // read no earlier than the last clear.
        V value = cache.get(key);
        if (value == null) {
            long generation = generation();
            value = loader.load();
            putIfCurrent(cache, key, value, generation);
        }
        return value;
    }

    // =====================================================================================
    // database helpers
    // =====================================================================================

    private interface Work<T> {
        T run(Connection con) throws Exception;
    }

    private interface RowMapper<T> {
        T map(ResultSet rs) throws SQLException;
    }

    private <T> T read(String where, Work<T> work) throws EntitlementException {
        Connection con = null;
        try {
            // Read connections use READ COMMITTED; EntitlementExceptions from the work pass
            // through, and any other exception becomes code 2.
            con = DBUtil.getConnection(poolName, true, Connection.TRANSACTION_READ_COMMITTED);
            return work.run(con);
        } catch (EntitlementException e) {
            throw e;
        } catch (Exception e) {
            throw new EntitlementException(e, where, ERR_DB);
        } finally {
            // Handed back in finally, also when getting it failed and con is still null.
            DBUtil.returnConnection(poolName, con);
        }
    }

    private <T> T write(String where, Work<T> work) throws EntitlementException {
        Connection con = null;
        try {
            // Commits only when the work returns; any exception rolls the whole transaction back
            // before it is rethrown.
            con = DBUtil.getConnection(poolName, false, Connection.TRANSACTION_READ_COMMITTED);
            T result = work.run(con);
            DBUtil.commit(con);
            return result;
        } catch (EntitlementException e) {
            DBUtil.rollback(con);
            throw e;
        } catch (Exception e) {
            DBUtil.rollback(con);
            throw new EntitlementException(e, where, ERR_DB);
        } finally {
            DBUtil.returnConnection(poolName, con);
        }
    }

    /** A change of the entitlement data, under the write lock. */
    private <T> T change(String where, Work<T> work) throws EntitlementException {
        // The lock spans the whole transaction, so changes and limit checks in this process never
        // interleave.
        writeLock.lock();
        try {
            return write(where, work);
        } finally {
            writeLock.unlock();
        }
    }

    /** Runs on the caller's connection (neither committed nor closed), or else in its own transaction. */
    private <T> T onConnection(Connection con, String where, Work<T> work) throws EntitlementException {
        // Without a caller connection the work gets a transaction of its own that is committed.
        if (con == null) {
            return write(where, work);
        }
        try {
            // On the caller's connection nothing is committed or rolled back; the caller decides
            // what happens to the totals written.
            return work.run(con);
        } catch (EntitlementException e) {
            throw e;
        } catch (Exception e) {
            throw new EntitlementException(e, where, ERR_DB);
        }
    }

    private static <T> List<T> query(Connection con, String sql, RowMapper<T> mapper, Object... args) throws Exception {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = DBUtil.prepareStatement(con, sql);
            bind(stmt, args);
            rs = DBUtil.executeQuery(stmt, sql);
            List<T> rows = new ArrayList<T>();
            while (rs.next()) {
                rows.add(mapper.map(rs));
            }
            return rows;
        } finally {
            // Statement and result set are closed even when mapping a row throws.
            DBUtil.closeAll(stmt, rs);
        }
    }

    private static int update(Connection con, String sql, Object... args) throws Exception {
        PreparedStatement stmt = null;
        try {
            stmt = DBUtil.prepareStatement(con, sql);
            bind(stmt, args);
            return DBUtil.executeUpdate(stmt, sql);
        } finally {
            DBUtil.closeStatement(stmt);
        }
    }

    private static int insert(Connection con, String sql, String idColumn, Object... args) throws Exception {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Asks the driver for the named generated column and returns the first row's value as
            // the new ID.
            stmt = con.prepareStatement(sql, new String[] { idColumn });
            bind(stmt, args);
            DBUtil.executeUpdate(stmt, sql);
            rs = stmt.getGeneratedKeys();
            rs.next();
            return rs.getInt(1);
        } finally {
            DBUtil.closeAll(stmt, rs);
        }
    }

    private static void bind(PreparedStatement stmt, Object[] args) throws SQLException {
        for (int i = 0; args != null && i < args.length; i++) {
            Object arg = args[i];
            // Nulls are bound as VARCHAR nulls whatever the column; types not listed fall back to
            // their string form, as service bureau IDs passed as strings do.
            if (arg == null) {
                stmt.setNull(i + 1, Types.VARCHAR);
            } else if (arg instanceof Integer) {
                stmt.setInt(i + 1, (Integer) arg);
            } else if (arg instanceof Long) {
                stmt.setLong(i + 1, (Long) arg);
            } else if (arg instanceof BigDecimal) {
                stmt.setBigDecimal(i + 1, (BigDecimal) arg);
            } else if (arg instanceof Boolean) {
                stmt.setBoolean(i + 1, (Boolean) arg);
            } else if (arg instanceof Timestamp) {
                stmt.setTimestamp(i + 1, (Timestamp) arg);
            } else {
                stmt.setString(i + 1, arg.toString());
            }
        }
    }

    private static Object[] concat(Object[] first, Object... more) {
        // The first array's entries come first, followed by the extra ones in order.
        Object[] all = new Object[first.length + more.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }

    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }
}
