/*
 * Declares the whole entitlement API, used through the services. It checks whether a member or
 * group may perform an operation and validates amounts against limits on add, delete and edit. It
 * reads and writes groups, members, administrators, restrictions, limits, type property lists,
 * requires-approval settings, profiles and channel records, and flushes caches. Most operations
 * come in pairs, addressed either by an EntitlementGroupMember or by a numeric group id, and many
 * writes take the acting member first and the target second. Every method except
 * checkRequiresApprovalIsValid, acquireWriteLock and the two setters at the end reports failure
 * only through the checked EntitlementException.
 */
package com.galtezo.efs.adapters.entitlements.interfaces;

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
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.services.fx.interfaces.ForeignExchangeService;
import com.galtezo.util.db.DBCookie;
import com.galtezo.util.db.ReopenableDBCookie;
import com.sap.banking.commonutil.beans.entitlements.Feature;
import com.sap.banking.commonutil.beans.entitlements.Features;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The entitlement adapter with its caches: entitlement groups, members, administrators,
 * restricted entitlements, limits, entitlement types, requires-approval settings, entitlement
 * profiles and channels. The entitlement services delegate to it.
 */
public interface EntitlementCachedAdapter {

    // ---- entitlement checks

    boolean checkEntitlement(EntitlementGroupMember member, Entitlement ent) throws EntitlementException;

    /**
     * Unlike the single-entitlement form above, the MultiEntitlement form answers with an
     * Entitlement object rather than a boolean, so callers must test the returned object instead
     * of a flag.
     */
    Entitlement checkEntitlement(EntitlementGroupMember member, MultiEntitlement multiEnt) throws EntitlementException;

    /**
     * The group-id overloads check a group directly, with no member object; use them when only the
     * numeric id is at hand.
     */
    boolean checkEntitlement(int groupId, Entitlement ent) throws EntitlementException;

    Entitlement checkEntitlement(int groupId, MultiEntitlement multiEnt) throws EntitlementException;

    /**
     * Has exactly the parameters of the first checkEntitlement. The Unsafe suffix is the only
     * thing telling the two apart, so callers switching between them must look at both
     * implementations.
     */
    boolean checkEntitlementUnsafe(EntitlementGroupMember member, Entitlement ent) throws EntitlementException;

    /**
     * The channel is addressed either by its string name here or by the int id of the channel's
     * entitlement group in the next overload.
     */
    boolean checkEntitlementForChannel(String channel, Entitlement ent) throws EntitlementException;

    boolean checkEntitlementForChannel(int channelEntGroupId, Entitlement ent) throws EntitlementException;

    /**
     * Combines a group id with a channel string, so the caller names both the starting group and
     * the channel in one call.
     */
    boolean checkEntitlementForParentBusinessGroup(int groupId, String channel, Entitlement ent)
            throws EntitlementException;

    /**
     * The widest check. Identity arrives as both a member and a group id with the useMember flag,
     * the business is a separate int, and acctGrpInfo maps strings to lists of strings. Like the
     * other MultiEntitlement checks, it returns an Entitlement rather than a boolean.
     */
    Entitlement checkAccountEntitlement(EntitlementGroupMember member, int groupId, boolean useMember,
            MultiEntitlement multiEnt, int businessId, boolean addInitAccess,
            Map<String, ArrayList<String>> acctGrpInfo) throws EntitlementException;

    // ---- limit checks

    Limits checkLimitsAdd(EntitlementGroupMember user, Entitlement ent, float amount, Date transactionDate)
            throws EntitlementException;

    /**
     * The checkLimitsAdd overloads form a ladder: a float or BigDecimal amount, a single
     * Entitlement or a MultiEntitlement, with or without a currency code, and finally with a
     * caller-supplied Connection. A float amount is a binary approximation (0.1 is not stored
     * exactly), while the BigDecimal forms keep the exact decimal value.
     */
    Limits checkLimitsAdd(EntitlementGroupMember user, Entitlement ent, BigDecimal amount, Date transactionDate)
            throws EntitlementException;

    Limits checkLimitsAdd(EntitlementGroupMember user, MultiEntitlement multiEnt, BigDecimal amount,
            Date transactionDate) throws EntitlementException;

    /**
     * Adds a currency code beside the amount. The forms without it carry no currency information
     * in their parameters at all.
     */
    Limits checkLimitsAdd(EntitlementGroupMember user, Entitlement ent, BigDecimal amount, String currencyCode,
            Date transactionDate) throws EntitlementException;

    Limits checkLimitsAdd(EntitlementGroupMember user, MultiEntitlement multiEnt, BigDecimal amount,
            String currencyCode, Date transactionDate) throws EntitlementException;

    /**
     * The Connection forms take a JDBC connection from the caller; all other limit checks receive
     * no connection through their parameters.
     */
    Limits checkLimitsAdd(Connection con, EntitlementGroupMember user, Entitlement ent, BigDecimal amount,
            String currencyCode, Date transactionDate) throws EntitlementException;

    Limits checkLimitsAdd(Connection con, EntitlementGroupMember user, MultiEntitlement multiEnt,
            BigDecimal amount, String currencyCode, Date transactionDate) throws EntitlementException;

    /**
     * checkLimitsDelete returns void, while the add and edit checks return Limits. A delete check
     * can therefore signal a problem only by throwing EntitlementException.
     */
    void checkLimitsDelete(EntitlementGroupMember user, Entitlement ent, float amount, Date transactionDate)
            throws EntitlementException;

    void checkLimitsDelete(EntitlementGroupMember user, Entitlement ent, BigDecimal amount, Date transactionDate)
            throws EntitlementException;

    void checkLimitsDelete(EntitlementGroupMember user, MultiEntitlement multiEnt, BigDecimal amount,
            Date transactionDate) throws EntitlementException;

    void checkLimitsDelete(EntitlementGroupMember user, Entitlement ent, BigDecimal amount, String currencyCode,
            Date transactionDate) throws EntitlementException;

    void checkLimitsDelete(EntitlementGroupMember user, MultiEntitlement multiEnt, BigDecimal amount,
            String currencyCode, Date transactionDate) throws EntitlementException;

    void checkLimitsDelete(Connection con, EntitlementGroupMember user, Entitlement ent, BigDecimal amount,
            String currencyCode, Date transactionDate) throws EntitlementException;

    void checkLimitsDelete(Connection con, EntitlementGroupMember user, MultiEntitlement multiEnt,
            BigDecimal amount, String currencyCode, Date transactionDate) throws EntitlementException;

    /**
     * Edit checks take the before and after amount and the before and after date of the same
     * transaction. For example, changing 100.00 on one date to 150.00 on another passes both pairs
     * in one call, not a delete followed by an add.
     */
    Limits checkLimitsEdit(EntitlementGroupMember user, Entitlement ent, float oldAmount, float newAmount,
            Date oldDate, Date newDate) throws EntitlementException;

    Limits checkLimitsEdit(EntitlementGroupMember user, Entitlement ent, BigDecimal oldAmount,
            BigDecimal newAmount, Date oldDate, Date newDate) throws EntitlementException;

    Limits checkLimitsEdit(EntitlementGroupMember user, MultiEntitlement multiEnt, BigDecimal oldAmount,
            BigDecimal newAmount, Date oldDate, Date newDate) throws EntitlementException;

    Limits checkLimitsEdit(EntitlementGroupMember user, Entitlement ent, BigDecimal oldAmount,
            BigDecimal newAmount, String currencyCode, Date oldDate, Date newDate) throws EntitlementException;

    Limits checkLimitsEdit(EntitlementGroupMember user, MultiEntitlement multiEnt, BigDecimal oldAmount,
            BigDecimal newAmount, String currencyCode, Date oldDate, Date newDate) throws EntitlementException;

    /**
     * The Connection variants of the edit check mirror those of add and delete: the same
     * parameters with a caller's Connection placed first.
     */
    Limits checkLimitsEdit(Connection con, EntitlementGroupMember user, Entitlement ent, BigDecimal oldAmount,
            BigDecimal newAmount, String currencyCode, Date oldDate, Date newDate) throws EntitlementException;

    Limits checkLimitsEdit(Connection con, EntitlementGroupMember user, MultiEntitlement multiEnt,
            BigDecimal oldAmount, BigDecimal newAmount, String currencyCode, Date oldDate, Date newDate)
            throws EntitlementException;

    /**
     * confirmLimitsBeforeAdd reuses the parameter lists of checkLimitsAdd's float and currency
     * forms but is a separate entry point. It has no BigDecimal form without a currency and no
     * Connection form.
     */
    Limits confirmLimitsBeforeAdd(EntitlementGroupMember user, Entitlement ent, float amount,
            Date transactionDate) throws EntitlementException;

    Limits confirmLimitsBeforeAdd(EntitlementGroupMember user, Entitlement ent, BigDecimal amount,
            String currencyCode, Date transactionDate) throws EntitlementException;

    Limits confirmLimitsBeforeAdd(EntitlementGroupMember user, MultiEntitlement multiEnt, BigDecimal amount,
            String currencyCode, Date transactionDate) throws EntitlementException;

    // ---- entitlement groups

    EntitlementGroup getEntitlementGroup(int groupId) throws EntitlementException;

    /**
     * The NoCache twin of getEntitlementGroup lets a caller choose whether the lookup goes through
     * the adapter's group cache.
     */
    EntitlementGroup getEntitlementGroupNoCache(int groupId) throws EntitlementException;

    /**
     * Looks a group up by the same name, type and service bureau triple that
     * entitlementGroupExists tests further down.
     */
    EntitlementGroup getEntitlementGroupByNameAndSvcBureau(String name, String groupType, int svcBureauId)
            throws EntitlementException;

    EntitlementGroups getEntitlementGroupsByType(String groupType) throws EntitlementException;

    /**
     * Each ByType and Top lookup has a variant narrowed by a service bureau id.
     */
    EntitlementGroups getEntitlementGroupsByTypeAndSvcBureau(String groupType, int svcBureauId)
            throws EntitlementException;

    EntitlementGroups getTopEntitlementGroups() throws EntitlementException;

    EntitlementGroups getTopEntitlementGroupsBySvcBureau(int svcBureauId) throws EntitlementException;

    EntitlementGroups getChildrenEntitlementGroups(int parentId) throws EntitlementException;

    /**
     * Unlike the overload above, this one returns a single EntitlementGroup rather than
     * EntitlementGroups and takes a ReopenableDBCookie from the caller. The cookie type differs
     * from the plain DBCookie taken by getChildrenByGroupType below.
     */
    EntitlementGroup getChildrenEntitlementGroups(int parentId, ReopenableDBCookie cookie)
            throws EntitlementException;

    EntitlementGroups getChildrenByGroupType(int parentId, String groupType) throws EntitlementException;

    EntitlementGroup getChildrenByGroupType(int parentId, String groupType, DBCookie cookie)
            throws EntitlementException;

    /**
     * Where getChildrenByGroupType names only direct children, this method's name covers
     * descendants at any depth below the parent.
     */
    EntitlementGroups getDescendentGroupsByGroupType(int parentId, String groupType) throws EntitlementException;

    EntitlementGroup getParentGroupByGroupType(int groupId, String groupType) throws EntitlementException;

    /**
     * Finds a parent by channel id rather than by group type; otherwise it has the same shape as
     * getParentGroupByGroupType.
     */
    EntitlementGroup getParentBusinessChannelGroup(int groupId, String channelId) throws EntitlementException;

    /**
     * Takes the whole EntitlementGroup plus an extra map of string keys to objects; the method
     * name keeps its spelling as Hirerachy.
     */
    EntitlementGroups getGroupParentHirerachy(EntitlementGroup group, Map<String, Object> extra)
            throws EntitlementException;

    /**
     * Returns a raw List, so callers must cast its elements themselves.
     */
    List getAllParentIds(int groupId) throws EntitlementException;

    String getEntSystemType(int groupId) throws EntitlementException;

    boolean isSmallBusiness(int groupId) throws EntitlementException;

    /**
     * Uses the same name, type and service bureau key as getEntitlementGroupByNameAndSvcBureau and
     * reports a boolean instead of the group.
     */
    boolean entitlementGroupExists(String groupName, String groupType, int svcBureauId) throws EntitlementException;

    /**
     * Writes on groups take the acting member first. Add returns an EntitlementGroup, modify can
     * skip the admin check through checkAdmin, and delete takes the whole group rather than an id.
     */
    EntitlementGroup addEntitlementGroup(EntitlementGroupMember member, EntitlementGroup group)
            throws EntitlementException;

    void modifyEntitlementGroup(EntitlementGroupMember member, EntitlementGroup group, boolean checkAdmin)
            throws EntitlementException;

    void deleteEntitlementGroup(EntitlementGroupMember member, EntitlementGroup group) throws EntitlementException;

    // ---- members

    EntitlementGroupMember getMember(EntitlementGroupMember member) throws EntitlementException;

    /**
     * Answers with a boolean where getMember returns the member object.
     */
    boolean verifyMemberExists(EntitlementGroupMember member) throws EntitlementException;

    EntitlementGroupMembers getMembers(int groupId) throws EntitlementException;

    /**
     * The IncludingProfiles variants of the member list and member count cover profiles as well as
     * the plain members returned by getMembers and getNumMembers.
     */
    EntitlementGroupMembers getMembersIncludingProfiles(int groupId) throws EntitlementException;

    /**
     * Filters by a member type string given as text; the group id alone does not narrow by type.
     */
    EntitlementGroupMembers getMembersForCleanup(int groupId, String memberType) throws EntitlementException;

    int getNumMembers(int groupId) throws EntitlementException;

    int getNumMembersIncludingProfiles(int groupId) throws EntitlementException;

    /**
     * Member writes take the acting member first and the member being added, modified or removed
     * second, so swapping the two changes who is acting.
     */
    void addMember(EntitlementGroupMember member, EntitlementGroupMember memberToAdd) throws EntitlementException;

    void modifyMember(EntitlementGroupMember member, EntitlementGroupMember memberToModify)
            throws EntitlementException;

    void removeMember(EntitlementGroupMember member, EntitlementGroupMember memberToRemove)
            throws EntitlementException;

    // ---- administrators

    EntitlementGroups getAdministratorsFor(int groupId) throws EntitlementException;

    /**
     * getAdministratorsFor returns groups, while getAdminsForGroup and getAdminInfoFor return
     * EntitlementAdmins records for the same group id.
     */
    EntitlementAdmins getAdminsForGroup(int groupId) throws EntitlementException;

    EntitlementAdmins getAdminInfoFor(EntitlementGroupMember member) throws EntitlementException;

    EntitlementAdmins getAdminInfoFor(int groupId) throws EntitlementException;

    EntitlementGroups getGroupsAdministeredBy(EntitlementGroupMember member) throws EntitlementException;

    EntitlementGroups getGroupsAdministeredBy(int groupId) throws EntitlementException;

    /**
     * Adds a group type filter to the group-id form above.
     */
    EntitlementGroups getGroupsAdministeredBy(int groupId, String groupType) throws EntitlementException;

    /**
     * canAdminister and canExtend each judge a single EntitlementAdmin record, while the AnyGroup
     * forms take a member and scan all groups or all groups of one type.
     */
    boolean canAdminister(EntitlementAdmin admin) throws EntitlementException;

    boolean canAdministerAnyGroup(EntitlementGroupMember member) throws EntitlementException;

    boolean canAdministerAnyGroupOfType(EntitlementGroupMember member, String groupType) throws EntitlementException;

    boolean canExtend(EntitlementAdmin admin) throws EntitlementException;

    void addAdministratorGroup(EntitlementGroupMember member, EntitlementAdmin admin) throws EntitlementException;

    /**
     * Shares the parameters of addAdministratorGroup; the PreValidated name is the only difference
     * shown.
     */
    void addPreValidatedAdministratorGroup(EntitlementGroupMember member, EntitlementAdmin admin)
            throws EntitlementException;

    /**
     * Takes the record to change and a second record holding the new values, rather than a single
     * edited record.
     */
    void modifyAdministratorGroup(EntitlementGroupMember member, EntitlementAdmin adminToModify,
            EntitlementAdmin newAdminValues) throws EntitlementException;

    void deleteAdministratorGroup(EntitlementGroupMember member, EntitlementAdmin admin) throws EntitlementException;

    /**
     * Takes the full EntitlementAdmins collection for one group id in a single call, unlike the
     * add, modify and delete methods above, which handle one record at a time.
     */
    void setAdministratorGroup(EntitlementGroupMember member, int groupId, EntitlementAdmins admins)
            throws EntitlementException;

    // ---- cumulative and restricted entitlements

    Entitlements getCumulativeEntitlements(EntitlementGroupMember member) throws EntitlementException;

    Entitlements getCumulativeEntitlements(int groupId) throws EntitlementException;

    /**
     * The NoCache twins of getCumulativeEntitlements exist for both the member and the group-id
     * form.
     */
    Entitlements getCumulativeEntitlementsNoCache(EntitlementGroupMember member) throws EntitlementException;

    Entitlements getCumulativeEntitlementsNoCache(int groupId) throws EntitlementException;

    /**
     * Takes two raw HashMaps whose key and value types the signature does not fix, so callers and
     * the implementation must agree on their contents.
     */
    Entitlements getPositiveEntitlements(EntitlementGroupMember member, HashMap operationsObjectTypesMap,
            HashMap objectTypeObjectIdsMap) throws EntitlementException;

    /**
     * The first member is the one asking; memberToList is the member whose restrictions are
     * listed.
     */
    Entitlements getRestrictedEntitlements(EntitlementGroupMember member, EntitlementGroupMember memberToList)
            throws EntitlementException;

    Entitlements getRestrictedEntitlements(EntitlementGroupMember member, int groupId) throws EntitlementException;

    /**
     * Lists restrictions for a channel string alone, with no member or group.
     */
    Entitlements getRestrictedEntitlements(String channel) throws EntitlementException;

    /**
     * These Unsafe readers take only the target member or group id, with no acting member.
     */
    Entitlements getRestrictedEntitlementsUnsafe(EntitlementGroupMember member) throws EntitlementException;

    Entitlements getRestrictedEntitlementsUnsafe(int groupId) throws EntitlementException;

    /**
     * The int mode selects the search behaviour. The group-id overload takes any Collection,
     * whereas searchLimits below takes a Set.
     */
    List searchRestrictedEntitlements(EntitlementGroupMember memberToSearch, Entitlement entToSearch, int mode)
            throws EntitlementException;

    List searchRestrictedEntitlements(Collection groupIds, Entitlement entToSearch, int mode)
            throws EntitlementException;

    /**
     * The set methods replace a target's restrictions as a whole and exist for a group id or for a
     * target member.
     */
    void setRestrictedEntitlements(EntitlementGroupMember member, int groupId, Entitlements restrictedEnts)
            throws EntitlementException;

    void setRestrictedEntitlements(EntitlementGroupMember member, EntitlementGroupMember memberToRestrict,
            Entitlements restrictedEnts) throws EntitlementException;

    /**
     * The Diffs variants return an array of Entitlements rather than void, for both the group-id
     * and the member target.
     */
    Entitlements[] setRestrictedEntitlementsDiffs(EntitlementGroupMember member, int groupId,
            Entitlements restrictedEnts) throws EntitlementException;

    Entitlements[] setRestrictedEntitlementsDiffs(EntitlementGroupMember member,
            EntitlementGroupMember memberToRestrict, Entitlements restrictedEnts) throws EntitlementException;

    void setRestrictedEntitlementsUnsafe(EntitlementGroupMember member, int groupId, Entitlements restrictedEnts)
            throws EntitlementException;

    /**
     * This Unsafe setter has no acting member at all, unlike the group-id form above, which still
     * takes one.
     */
    void setRestrictedEntitlementsUnsafe(EntitlementGroupMember memberToRestrict, Entitlements restrictedEnts)
            throws EntitlementException;

    /**
     * The add methods take the restrictions to add as an Entitlements collection, targeted at a
     * group id or at a member.
     */
    void addRestrictedEntitlements(EntitlementGroupMember member, int groupId, Entitlements restrictedEnts)
            throws EntitlementException;

    void addRestrictedEntitlements(EntitlementGroupMember member, EntitlementGroupMember targetMember,
            Entitlements restrictedEnts) throws EntitlementException;

    Entitlements[] addRestrictedEntitlementsDiffs(EntitlementGroupMember member, int groupId,
            Entitlements restrictedEnts) throws EntitlementException;

    /**
     * The NoDupCheck forms add an updateCache flag, the only write parameter in this section that
     * names the cache.
     */
    void addRestrictedEntitlementsUnsafeNoDupCheck(EntitlementGroupMember member, int groupId,
            Entitlements restrictedEnts, boolean updateCache) throws EntitlementException;

    void addRestrictedEntitlementsUnsafeNoDupCheck(EntitlementGroupMember member,
            EntitlementGroupMember targetMember, Entitlements restrictedEnts, boolean updateCache)
            throws EntitlementException;

    void removeRestrictedEntitlements(EntitlementGroupMember member, int groupId, Entitlements restrictedEnts)
            throws EntitlementException;

    void removeRestrictedEntitlements(EntitlementGroupMember member, EntitlementGroupMember targetMember,
            Entitlements restrictedEnts) throws EntitlementException;

    /**
     * The SkipNotExisted forms share the parameters of removeRestrictedEntitlements; only the name
     * distinguishes how entries that are not present are treated.
     */
    void removeRestrictedEntitlementsSkipNotExisted(EntitlementGroupMember member, int groupId,
            Entitlements restrictedEnts) throws EntitlementException;

    void removeRestrictedEntitlementsSkipNotExisted(EntitlementGroupMember member,
            EntitlementGroupMember targetMember, Entitlements restrictedEnts) throws EntitlementException;

    /**
     * Unsafe removal takes only the target and the entitlements, with no acting member.
     */
    void removeRestrictedEntitlementsUnsafe(int groupId, Entitlements restrictedEnts) throws EntitlementException;

    void removeRestrictedEntitlementsUnsafe(EntitlementGroupMember targetMember, Entitlements restrictedEnts)
            throws EntitlementException;

    /**
     * Takes two long timestamps bounding the period and returns a raw HashSet, so element types
     * are not fixed by the signature.
     */
    HashSet getEntitlementChangesSince(long lastCheckTime, long currentTime) throws EntitlementException;

    /**
     * Asks by object type and object id as strings, with no group or member, so the answer spans
     * every group.
     */
    boolean isObjectInUse(String objectType, String objectId) throws EntitlementException;

    // ---- limits

    Limits getCompressedLimits(int groupId) throws EntitlementException;

    /**
     * Limits come in three views (compressed, cumulative and group), each readable by group id, by
     * member, or with a Limit used as a search template.
     */
    Limits getCompressedLimits(EntitlementGroupMember member) throws EntitlementException;

    Limits getCompressedLimits(EntitlementGroupMember user, Limit search) throws EntitlementException;

    /**
     * The first member is the one asking; memberToGet or groupToGet names whose limits are read.
     */
    Limits getCompressedLimits(EntitlementGroupMember user, EntitlementGroupMember memberToGet, Limit search)
            throws EntitlementException;

    Limits getCompressedLimits(EntitlementGroupMember user, int groupToGet, Limit search)
            throws EntitlementException;

    Limits getCumulativeLimits(int groupId) throws EntitlementException;

    Limits getCumulativeLimits(EntitlementGroupMember member) throws EntitlementException;

    Limits getCumulativeLimits(EntitlementGroupMember user, Limit search) throws EntitlementException;

    Limits getCumulativeLimits(EntitlementGroupMember user, EntitlementGroupMember memberToGet, Limit search)
            throws EntitlementException;

    Limits getCumulativeLimits(EntitlementGroupMember user, int groupToGet, Limit search)
            throws EntitlementException;

    /**
     * The WithRestrictions variants exist only for the cumulative and group views and only by
     * member.
     */
    Limits getCumulativeLimitsWithRestrictions(EntitlementGroupMember member) throws EntitlementException;

    Limits getGroupLimits(int groupId) throws EntitlementException;

    Limits getGroupLimits(EntitlementGroupMember member) throws EntitlementException;

    /**
     * Adds a raw HashMap of extra parameters to the member and group-id search.
     */
    Limits getGroupLimits(EntitlementGroupMember member, int groupId, Limit search, HashMap extra)
            throws EntitlementException;

    Limits getGroupLimits(EntitlementGroupMember member, EntitlementGroupMember memberToGet, Limit search,
            HashMap extra) throws EntitlementException;

    Limits getGroupLimitsWithRestrictions(EntitlementGroupMember member) throws EntitlementException;

    List searchLimits(EntitlementGroupMember memberToSearch, Entitlement entToSearch, int mode)
            throws EntitlementException;

    /**
     * The group-id overload of searchLimits takes a Set, unlike searchRestrictedEntitlements,
     * which takes any Collection.
     */
    List searchLimits(Set groupIds, Entitlement entToSearch, int mode) throws EntitlementException;

    /**
     * Tests for a matching limit without fetching it.
     */
    boolean limitExists(Limit limit) throws EntitlementException;

    /**
     * addGroupLimit returns the Limit, so callers should use the returned object rather than the
     * one they passed in.
     */
    Limit addGroupLimit(EntitlementGroupMember member, Limit limit) throws EntitlementException;

    /**
     * Each limit write has an Unsafe twin with the same parameters.
     */
    Limit addGroupLimitUnsafe(EntitlementGroupMember member, Limit limit) throws EntitlementException;

    void modifyGroupLimit(EntitlementGroupMember member, Limit limit) throws EntitlementException;

    void modifyGroupLimitUnsafe(EntitlementGroupMember member, Limit limit) throws EntitlementException;

    void deleteGroupLimit(EntitlementGroupMember member, Limit limit) throws EntitlementException;

    void deleteGroupLimitUnsafe(EntitlementGroupMember member, Limit limit) throws EntitlementException;

    /**
     * The only limit write with no acting member at all; it takes just the limit.
     */
    void deleteGroupLimitUnsafe(Limit limit) throws EntitlementException;

    // ---- entitlement, limit and object types

    ArrayList getEntitlementTypes(String propName, String propValue) throws EntitlementException;

    /**
     * Each type query comes in a single property name and value form and in a HashMap form for
     * several properties at once.
     */
    ArrayList getEntitlementTypes(HashMap properties) throws EntitlementException;

    /**
     * Looks up one entitlement type by its operation name and returns it with all its properties.
     */
    EntitlementTypePropertyList getEntitlementTypeWithProperties(String operationName) throws EntitlementException;

    EntitlementTypePropertyLists getEntitlementTypesWithProperties(String propName, String propValue)
            throws EntitlementException;

    EntitlementTypePropertyLists getEntitlementTypesWithProperties(HashMap properties) throws EntitlementException;

    /**
     * The Restricted and Cumulative type queries narrow the type list to one group id or one
     * member, each with plain and WithProperties results.
     */
    ArrayList getRestrictedEntitlementTypes(int groupId, String propName, String propValue)
            throws EntitlementException;

    ArrayList getRestrictedEntitlementTypes(EntitlementGroupMember member, String propName, String propValue)
            throws EntitlementException;

    EntitlementTypePropertyLists getRestrictedEntitlementTypesWithProperties(int groupId, String propName,
            String propValue) throws EntitlementException;

    EntitlementTypePropertyLists getRestrictedEntitlementTypesWithProperties(EntitlementGroupMember member,
            String propName, String propValue) throws EntitlementException;

    ArrayList getCumulativeEntitlementTypes(int groupId, String propName, String propValue)
            throws EntitlementException;

    ArrayList getCumulativeEntitlementTypes(EntitlementGroupMember member, String propName, String propValue)
            throws EntitlementException;

    EntitlementTypePropertyLists getCumulativeEntitlementTypesWithProperties(int groupId, String propName,
            String propValue) throws EntitlementException;

    EntitlementTypePropertyLists getCumulativeEntitlementTypesWithProperties(EntitlementGroupMember member,
            String propName, String propValue) throws EntitlementException;

    /**
     * entitlementTypeExists and limitTypeExists take just the type name and return a boolean.
     */
    boolean entitlementTypeExists(String typeName) throws EntitlementException;

    ArrayList getLimitTypes(String propName, String propValue) throws EntitlementException;

    ArrayList getLimitTypes(HashMap properties) throws EntitlementException;

    /**
     * Looks up one limit type by its limit name, mirroring getEntitlementTypeWithProperties.
     */
    LimitTypePropertyList getLimitTypeWithProperties(String limitName) throws EntitlementException;

    LimitTypePropertyLists getLimitTypesWithProperties(String propName, String propValue)
            throws EntitlementException;

    LimitTypePropertyLists getLimitTypesWithProperties(HashMap properties) throws EntitlementException;

    /**
     * Limit types have Group and Cumulative narrowings, parallel to the Restricted and Cumulative
     * narrowings of entitlement types.
     */
    ArrayList getGroupLimitTypes(int groupId, String propName, String propValue) throws EntitlementException;

    ArrayList getGroupLimitTypes(EntitlementGroupMember member, String propName, String propValue)
            throws EntitlementException;

    LimitTypePropertyLists getGroupLimitTypesWithProperties(int groupId, String propName, String propValue)
            throws EntitlementException;

    LimitTypePropertyLists getGroupLimitTypesWithProperties(EntitlementGroupMember member, String propName,
            String propValue) throws EntitlementException;

    ArrayList getCumulativeLimitTypes(int groupId, String propName, String propValue) throws EntitlementException;

    ArrayList getCumulativeLimitTypes(EntitlementGroupMember member, String propName, String propValue)
            throws EntitlementException;

    LimitTypePropertyLists getCumulativeLimitTypesWithProperties(int groupId, String propName, String propValue)
            throws EntitlementException;

    LimitTypePropertyLists getCumulativeLimitTypesWithProperties(EntitlementGroupMember member, String propName,
            String propValue) throws EntitlementException;

    boolean limitTypeExists(String typeName) throws EntitlementException;

    /**
     * Returns the property list for one object type given by name.
     */
    ObjectTypePropertyList getObjectTypeWithProperties(String objectType) throws EntitlementException;

    // ---- requires approval

    ReqApprTypePropertyLists getReqApprTypesWithProperties(HashMap properties) throws EntitlementException;

    /**
     * One of the few methods here with a generic List type; the set and remove methods below take
     * raw Lists.
     */
    List<RequiresApprovalBean> getRequiresApprovalSettings(EntitlementGroupMember member)
            throws EntitlementException;

    /**
     * Takes a search bean rather than a member or group, and returns one bean rather than a list.
     */
    RequiresApprovalBean cumulativeRequiresApprovalSettings(RequiresApprovalSearchBean searchBean)
            throws EntitlementException;

    /**
     * Starts from a group id and applies the same kind of search bean.
     */
    RequiresApprovalBean getParentRequiresApprovalSettings(int groupId, RequiresApprovalSearchBean searchBean)
            throws EntitlementException;

    /**
     * The only requires-approval method that declares no EntitlementException, so a failed test
     * can only show up as false or as an unchecked exception.
     */
    boolean checkRequiresApprovalIsValid(RequiresApprovalBean beanToTest);

    /**
     * Setting takes the acting member first, then a group id or a target member.
     */
    void setRequiresApprovalSettings(EntitlementGroupMember member, int groupId, List reqApprList)
            throws EntitlementException;

    void setRequiresApprovalSettings(EntitlementGroupMember member, EntitlementGroupMember targetMember,
            List reqApprList) throws EntitlementException;

    /**
     * The group-id removal takes a checkAdmin flag and no acting member, while the member removal
     * takes neither.
     */
    void removeRequiresApprovalSettings(int groupId, List reqApprList, boolean checkAdmin)
            throws EntitlementException;

    void removeRequiresApprovalSettings(EntitlementGroupMember targetMember, List reqApprList)
            throws EntitlementException;

    // ---- entitlement profiles

    EntitlementProfile getEntitlementProfile(EntitlementGroupMember member) throws EntitlementException;

    /**
     * A profile can be fetched by the member holding it or by its string id; the check variant
     * below also takes a string id.
     */
    EntitlementProfile getEntitlementProfile(String profileId) throws EntitlementException;

    EntitlementProfile checkGetEntitlementProfile(String profileId) throws EntitlementException;

    /**
     * Returns the member's profile shaped as an EntitlementGroupMember instead of an
     * EntitlementProfile.
     */
    EntitlementGroupMember getEntitlementProfileAsMember(EntitlementGroupMember member) throws EntitlementException;

    EntitlementProfile getEntitlementProfileForGroup(int groupId) throws EntitlementException;

    /**
     * Takes the member id as a string plus a channel id and an extra map of string keys to
     * objects.
     */
    EntitlementProfile getPersonalChannelProfileOfMember(String memberId, String channelId,
            Map<String, Object> extra) throws EntitlementException;

    EntitlementProfiles getAllEntitlementProfiles(EntitlementGroupMember member) throws EntitlementException;

    EntitlementProfiles getBusinessDefaultProfiles(int groupId) throws EntitlementException;

    /**
     * Returns profile ids as Integers, while getEntitlementProfile and
     * getMembersForEntitlementProfile take a profile id as a String; callers must convert between
     * the two.
     */
    List<Integer> getAllEntitlementProfileIds(int groupId) throws EntitlementException;

    EntitlementGroupMembers getEntitlementProfilesInGroup(int groupId) throws EntitlementException;

    EntitlementGroupMembers getMembersForEntitlementProfile(String profileId) throws EntitlementException;

    EntitlementGroupMembers getProfileUsersByGroupId(int groupId) throws EntitlementException;

    /**
     * Takes the operator and the profile id as a String and returns a count.
     */
    int getMemberCountForEntitlementProfile(EntitlementGroupMember operator, String entProfileId)
            throws EntitlementException;

    /**
     * Takes the whole EntitlementGroup rather than its id.
     */
    int getNextEntitlementProfileSequence(EntitlementGroup group) throws EntitlementException;

    /**
     * Returns an int for the group; the signature does not say what values it takes.
     */
    int entitlementProfilesEnabledWorker(int groupId) throws EntitlementException;

    /**
     * Profile writes take the operator first. modifyEntitlementProfile returns a profile and
     * deleteEntitlementProfile a boolean, so callers must check those results.
     */
    void addEntitlementProfile(EntitlementGroupMember operator, EntitlementProfile profile)
            throws EntitlementException;

    EntitlementProfile modifyEntitlementProfile(EntitlementGroupMember operator, EntitlementProfile profile)
            throws EntitlementException;

    boolean deleteEntitlementProfile(EntitlementGroupMember operator, EntitlementProfile profile)
            throws EntitlementException;

    void setEntitlementProfile(EntitlementGroupMember operator, EntitlementGroupMember member,
            EntitlementProfile profile) throws EntitlementException;

    /**
     * Has the same parameters as EntitlementAdapter.updateEntitlementProfile with the operator
     * added in front; removeEntitlementProfile and removeAllEntitlementProfilesOfMember below do
     * the same.
     */
    void updateEntitlementProfile(EntitlementGroupMember operator, EntitlementGroupMember member,
            EntitlementProfile profile, EntitlementProfile oldProfile) throws EntitlementException;

    void removeMembersForProfile(EntitlementGroupMember operator, EntitlementProfile profile)
            throws EntitlementException;

    /**
     * Takes one profile and returns a list of profiles linked to it.
     */
    List<EntitlementProfile> getCrossEntitlementProfileChild(EntitlementProfile crossProfile)
            throws EntitlementException;

    /**
     * Takes a source and a destination profile and no operator, and reports the outcome as a
     * boolean.
     */
    boolean cloneEntitlementProfilePermissions(EntitlementProfile sourceProfile, EntitlementProfile destinationProfile)
            throws EntitlementException;

    void removeEntitlementProfile(EntitlementGroupMember operator, EntitlementGroupMember member)
            throws EntitlementException;

    void removeAllEntitlementProfilesOfMember(EntitlementGroupMember operator, EntitlementGroupMember member)
            throws EntitlementException;

    /**
     * Features are looked up by id, by name with a locale, for a profile group id with a locale,
     * or as the master list with no argument.
     */
    Feature getFeatureByFeatureId(int featureId) throws EntitlementException;

    Feature getFeatureByFeatureName(String featureName, String locale) throws EntitlementException;

    Features getFeatures(int profileGroupId, String locale) throws EntitlementException;

    Features getMasterFeatureList() throws EntitlementException;

    // ---- channels

    List<Channel> getEntitledChannels(int groupId, List<Channel> masterChannels) throws EntitlementException;

    /**
     * Both channel queries take the caller's master channel list together with a group id and
     * return a list of Channels.
     */
    List<Channel> getSubscribedChannels(int groupId, List<Channel> masterChannels) throws EntitlementException;

    /**
     * The channel record for a transaction is found by member object or member id string together
     * with a transaction id and an operation type.
     */
    EntChannelOps getChannelIdForTrn(EntitlementGroupMember member, String trnId, String opType)
            throws EntitlementException;

    EntChannelOps getChannelIdForTrn(String memberId, String trnId, String opType) throws EntitlementException;

    EntChannelOps getEntChannelOpsByTrnId(String trnId) throws EntitlementException;

    void addChannelInfoForTrn(EntChannelOps ecOps) throws EntitlementException;

    void deleteChannelInfoForTrn(EntChannelOps ecOps) throws EntitlementException;

    /**
     * The list form deletes several records in one call, where the single form above takes one
     * EntChannelOps.
     */
    void deleteChannelInfoForTrns(List<EntChannelOps> ecOpsList) throws EntitlementException;

    /**
     * The method name keeps its lowercase c; like the update methods below, it returns an int.
     */
    int updatechannelInfoForBatch(EntChannelOps ecOps) throws EntitlementException;

    /**
     * Takes the new record together with the transaction id it replaces, so the old key is passed
     * separately.
     */
    int updateChannelInfoForTrn(EntChannelOps ecOps, String oldTrnId) throws EntitlementException;

    /**
     * Re-points records from one profile id to another on a caller's Connection; the commit flag
     * is passed by the caller.
     */
    int updateChannelInfoForTrn(String oldProfileId, String newProfileId, Connection con, boolean commit)
            throws EntitlementException;

    /**
     * Takes an age in days, while cleanupCacheChanges below takes an age in milliseconds; mixing
     * the two units gives very different cut-offs.
     */
    int cleanUpChannelTrnInfo(long ageInDays) throws EntitlementException;

    /**
     * Takes the channel ids as an ArrayList with an activate flag and a caller's Connection, and
     * returns an int.
     */
    int setActiveStatus(int groupId, ArrayList<String> channelIds, boolean activate, Connection con)
            throws EntitlementException;

    // ---- housekeeping and caches

    void cleanup(int period, int numDays, HashMap extra) throws EntitlementException;

    /**
     * Its argument is in milliseconds, e.g. 86400000 for one day, unlike the day count taken by
     * cleanUpChannelTrnInfo.
     */
    int cleanupCacheChanges(long ageInMillis) throws EntitlementException;

    void cleanUpEntitlementCache() throws EntitlementException;

    /**
     * The Local variant is a separate entry point from cleanUpEntitlementCache; both take no
     * arguments.
     */
    void cleanUpLocalEntitlementCache() throws EntitlementException;

    /**
     * Clears the cumulative and raw caches for one member or one group id.
     */
    void cleanupCumulativeAndRawCache(EntitlementGroupMember member) throws EntitlementException;

    void cleanupCumulativeAndRawCache(int groupId) throws EntitlementException;

    /**
     * acquireWriteLock declares no exception but releaseWriteLock declares EntitlementException,
     * so a try/finally around the locked work must handle a failure on release. Every acquire
     * needs a matching release.
     */
    void acquireWriteLock();

    void releaseWriteLock() throws EntitlementException;

    /**
     * These two setters inject collaborators and declare no exception.
     */
    void setEntitlementNotificationHandler(EntitlementNotificationBridge bridge);

    void setFXService(ForeignExchangeService fxService);
}
