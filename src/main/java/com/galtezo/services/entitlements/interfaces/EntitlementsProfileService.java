/*
 * Declares the operations on entitlement profiles. They cover lookup by String profile id or by
 * int group id; creating, changing and deleting profiles on behalf of an operator; assigning
 * members to profiles; personal and per-channel profiles; and the features linked to a profile
 * group. Changing operations take the acting EntitlementGroupMember first and the target member or
 * profile after it. Feature operations take the session's SecureUser and an extra map, and address
 * the profile by its int profile group id. Every method reports failure through the checked
 * EntitlementException except getEntProfileForMember and setMemberFromProfile, which declare none.
 */
package com.galtezo.services.entitlements.interfaces;

import com.galtezo.beans.SecureUser;
import com.galtezo.beans.bankemployee.BankEmployee;
import com.galtezo.beans.user.BusinessEmployee;
import com.galtezo.csil.beans.entitlements.Entitlement;
import com.galtezo.csil.beans.entitlements.EntitlementGroup;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMembers;
import com.galtezo.csil.beans.entitlements.EntitlementGroups;
import com.galtezo.csil.beans.entitlements.EntitlementProfile;
import com.galtezo.csil.beans.entitlements.EntitlementProfiles;
import com.galtezo.csil.beans.entitlements.OBOProfileJobType;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.sap.banking.commonutil.beans.entitlements.Feature;
import com.sap.banking.commonutil.beans.entitlements.Features;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Service for entitlement profiles, their members and features. The bean is advised by the profile
 * cache interceptors, so callers reach it through this interface.
 */
public interface EntitlementsProfileService {

    /**
     * Lookup by String id; checkGetEntitlementProfile has the same signature.
     */
    EntitlementProfile getEntitlementProfile(String profileId) throws EntitlementException;

    /**
     * Returns nothing, so the added profile is seen only through the profile argument or a later
     * lookup.
     */
    void addEntitlementProfile(EntitlementGroupMember operator, EntitlementProfile profile)
            throws EntitlementException;

    /**
     * Unlike addEntitlementProfile, this returns an EntitlementProfile.
     */
    EntitlementProfile modifyEntitlementProfile(EntitlementGroupMember operator, EntitlementProfile profile)
            throws EntitlementException;

    /**
     * Gives its outcome as a boolean, besides any EntitlementException.
     */
    boolean deleteEntitlementProfile(EntitlementGroupMember operator, EntitlementProfile profile)
            throws EntitlementException;

    /**
     * Answers with a java.util.List rather than the EntitlementProfiles collection that the other
     * multi-profile lookups return.
     */
    List<EntitlementProfile> getCrossEntitlementProfileChild(EntitlementProfile crossEntitlementprofile)
            throws EntitlementException;

    /**
     * Reaches profile members by int entitlement group id; getMembersForEntitlementProfile reaches
     * them by String profile id.
     */
    EntitlementGroupMembers getProfileUsersByGroupId(int entGroupId) throws EntitlementException;

    /**
     * Same result type as getProfileUsersByGroupId, keyed by the String profile id.
     */
    EntitlementGroupMembers getMembersForEntitlementProfile(String profileId) throws EntitlementException;

    /**
     * A count for the String profile id; unlike the member lookups, it also takes the operator.
     */
    int getMemberCountForEntitlementProfile(EntitlementGroupMember operator, String entProfileId)
            throws EntitlementException;

    /**
     * Starts from a member and answers with a profile; getEntitlementProfileAsMember answers with
     * a member instead.
     */
    EntitlementProfile getEntitlementProfileByMember(EntitlementGroupMember member) throws EntitlementException;

    /**
     * Lookup by int group id rather than by String profile id.
     */
    EntitlementProfile getEntitlementProfileForGroup(int groupId) throws EntitlementException;

    /**
     * Takes a member and returns another EntitlementGroupMember.
     */
    EntitlementGroupMember getEntitlementProfileAsMember(EntitlementGroupMember member) throws EntitlementException;

    /**
     * Returns every profile as one EntitlementProfiles collection, starting from a member.
     */
    EntitlementProfiles getAllEntitlementProfiles(EntitlementGroupMember member) throws EntitlementException;

    /**
     * Returns only the Integer ids for the group, not the profile objects.
     */
    List<Integer> getAllEntitlementProfileIds(int groupId) throws EntitlementException;

    /**
     * Returns the profiles of a group as EntitlementGroupMembers;
     * getEntitlementProfilesInGroupWithName returns them as EntitlementProfiles for a parent group
     * id.
     */
    EntitlementGroupMembers getEntitlementProfilesInGroup(int groupId) throws EntitlementException;

    /**
     * The parameter is the parent group id.
     */
    EntitlementProfiles getEntitlementProfilesInGroupWithName(int parentGroupId) throws EntitlementException;

    /**
     * Starts from the business's int entitlement group id, with the session user and an extra map.
     */
    EntitlementProfiles getAllEntitlementProfilesForBusiness(SecureUser secureUser, int businessEntGroupId,
            Map<String, Object> extra) throws EntitlementException;

    /**
     * Takes the operator, the member and the profile to set.
     */
    void setMemberForEntitlementProfile(EntitlementGroupMember operator, EntitlementGroupMember member,
            EntitlementProfile profile) throws EntitlementException;

    /**
     * Also receives the member's previous profile, which setMemberForEntitlementProfile does not
     * take.
     */
    void updateMemberEntitlementProfile(EntitlementGroupMember operator, EntitlementGroupMember member,
            EntitlementProfile profile, EntitlementProfile oldProfile) throws EntitlementException;

    /**
     * Acts on one member; removeMembersForProfile acts on all members of one profile.
     */
    void removeEntitlementProfile(EntitlementGroupMember operator, EntitlementGroupMember member)
            throws EntitlementException;

    /**
     * Addresses the members through the profile object, not through a member.
     */
    void removeMembersForProfile(EntitlementGroupMember operator, EntitlementProfile profile)
            throws EntitlementException;

    /**
     * Returns the EntitlementGroupMember that results from the switch.
     */
    EntitlementGroupMember switchToProfile(EntitlementGroupMember member) throws EntitlementException;

    /**
     * The member is given by a String id together with the session user.
     */
    EntitlementProfile getPersonalProfileOfMember(SecureUser sUser, String memberId, Map<String, Object> extra)
            throws EntitlementException;

    /**
     * Same as getPersonalProfileOfMember, narrowed by a String channel id.
     */
    EntitlementProfile getPersonalChannelProfileOfMember(SecureUser sUser, String memberId, String channelId,
            Map<String, Object> extra) throws EntitlementException;

    /**
     * The personal profile group id is a String here, although group ids are int elsewhere in this
     * interface.
     */
    EntitlementGroup createPersonalChannelGroup(SecureUser secureUser, String memberId, String personalProfileGroupId,
            String channelId, Map<String, Object> extra) throws EntitlementException;

    // features

    Features getMasterFeatureList(SecureUser sUser, Map<String, Object> extra) throws EntitlementException;

    /**
     * Feature lookup by int id; the two methods below look up by name and by a list of ids.
     */
    Feature getFeatureByFeatureId(SecureUser sUser, int featureId, Map<String, Object> extra)
            throws EntitlementException;

    /**
     * Lookup by the feature's String name.
     */
    Feature getFeatureByFeatureName(SecureUser sUser, String featureName, Map<String, Object> extra)
            throws EntitlementException;

    /**
     * Several ids in one call, answered as one Features collection.
     */
    Features getFeaturesByIds(SecureUser sUser, List<Integer> featureIds, Map<String, Object> extra)
            throws EntitlementException;

    /**
     * Reads the features linked to the profile group given by its int id.
     */
    Features getFeatures(SecureUser sUser, int profileGroupId, Map<String, Object> extra) throws EntitlementException;

    /**
     * Link, modify and delete all take the profile group id and a Features collection, and return
     * nothing.
     */
    void linkFeaturesToProfile(SecureUser sUser, int profileGroupId, Features features, Map<String, Object> extra)
            throws EntitlementException;

    /**
     * Same parameters as linkFeaturesToProfile.
     */
    void modifyFeaturesToProfile(SecureUser sUser, int profileGroupId, Features features, Map<String, Object> extra)
            throws EntitlementException;

    /**
     * Same parameters as linkFeaturesToProfile.
     */
    void deleteProfileFeatures(SecureUser sUser, int profileGroupId, Features features, Map<String, Object> extra)
            throws EntitlementException;

    // members and profiles

    @Deprecated
    EntitlementGroupMembers getMembersIncludingProfiles(int entGroupId) throws EntitlementException;

    /**
     * The int count that goes with the deprecated getMembersIncludingProfiles, for the same group
     * id.
     */
    int getNumMembersIncludingProfiles(int entGroupId) throws EntitlementException;

    /**
     * Takes the operator and the member whose profiles are removed.
     */
    void removeAllEntitlementProfilesOfMember(EntitlementGroupMember operator, EntitlementGroupMember member)
            throws EntitlementException;

    /**
     * Reverse lookup from a String personal profile id to its member.
     */
    EntitlementGroupMember getMemberByPersonalProfileId(String personalProfileId) throws EntitlementException;

    /**
     * entitlementProfilesEnabled and entitlementProfilesEnabledWorker share one signature, and
     * both return an int, not a boolean.
     */
    int entitlementProfilesEnabled(int groupId) throws EntitlementException;

    int entitlementProfilesEnabledWorker(int groupId) throws EntitlementException;

    /**
     * Lookup by int group id, answered as an EntitlementProfiles collection.
     */
    EntitlementProfiles getBusinessDefaultProfiles(int groupId) throws EntitlementException;

    /**
     * Keyed by an int service package id, not by a group id.
     */
    EntitlementProfiles getConsumerEntitlementProfiles(int svcPkgId) throws EntitlementException;

    /**
     * Same signature as getEntitlementProfile.
     */
    EntitlementProfile checkGetEntitlementProfile(String profileId) throws EntitlementException;

    /**
     * Works on a JDBC Connection passed in by the caller, with a commit flag; the ids are Strings
     * and the result is an int.
     */
    int modifyEntitlementChannelOps(String oldProfileId, String newProfileId, Connection con, boolean commit)
            throws EntitlementException;

    /**
     * Builds a SecureUser from an existing user and an int profile id.
     */
    SecureUser getSecureUserFromProfile(SecureUser user, int profileId) throws EntitlementException;

    /**
     * Takes an int customer profile id and returns its EntitlementGroup.
     */
    EntitlementGroup getEntitlementGroupForCustomerProfile(int profileId) throws EntitlementException;

    /**
     * Takes a raw HashMap for extra, where the other methods take Map<String, Object>.
     */
    BusinessEmployee getBusinessEmployeeFromProfileID(SecureUser sUser, int profileID, HashMap extra)
            throws EntitlementException;

    /**
     * Declares no checked exception, unlike its neighbours.
     */
    EntitlementGroupMember getEntProfileForMember(EntitlementGroupMember member);

    /**
     * Turns an int profile id into a BankEmployee for the given user.
     */
    BankEmployee getBankEmployeeeFromProfileId(SecureUser user, int profileId) throws EntitlementException;

    /**
     * Declares no checked exception; it takes a member and a profile and returns a member.
     */
    EntitlementGroupMember setMemberFromProfile(EntitlementGroupMember member, EntitlementProfile profile);

    /**
     * Takes an int parent id and a String group type.
     */
    EntitlementGroups getDescendentGroupsByGroupType(SecureUser secureUser, int parentID, String type,
            Map<String, Object> extra) throws EntitlementException;

    /**
     * The search is driven by an OBOProfileJobType.
     */
    EntitlementGroups getOBOProfiles(SecureUser sUser, OBOProfileJobType searchCriteria, Map<String, Object> extra)
            throws EntitlementException;

    /**
     * Finds the Feature that goes with an Entitlement.
     */
    Feature getFeatureByEntitlement(SecureUser sUser, Entitlement entitlement, Map<String, Object> extra)
            throws EntitlementException;
}
