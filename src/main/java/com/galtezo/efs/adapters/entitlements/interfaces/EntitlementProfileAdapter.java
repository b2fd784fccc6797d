/*
 * Declares the data-access operations for entitlement profiles and the members mapped to them, for
 * the channel operation records kept per transaction, for reading the database clock and for the
 * features linked to a profile. It holds no state of its own. Many operations come in overloads
 * where one form also takes a caller's java.sql.Connection, and the channel-operation forms add a
 * boolean commit flag beside it. Every method reports failure through the checked
 * EntitlementException, and getDBTimestamp also declares SQLException and Exception.
 */
package com.galtezo.efs.adapters.entitlements.interfaces;

import com.galtezo.csil.beans.entitlements.EntChannelOps;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMembers;
import com.galtezo.csil.beans.entitlements.EntitlementProfile;
import com.galtezo.csil.beans.entitlements.EntitlementProfiles;
import com.galtezo.csil.beans.entitlements.OBOProfileJobType;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.sap.banking.commonutil.beans.entitlements.Feature;
import com.sap.banking.commonutil.beans.entitlements.Features;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Data access for entitlement profiles, their user mappings, the channel operations of
 * transactions (ent_channel_ops) and the features linked to profiles.
 */
public interface EntitlementProfileAdapter {

    // profiles and user profile mappings

    EntitlementGroupMember getEntitlementProfileAsMember(EntitlementGroupMember member) throws EntitlementException;

    EntitlementGroupMember getEntitlementProfileAsMember(EntitlementGroupMember member, Connection con)
            throws EntitlementException;

    /**
     * A literal null argument does not compile for this name, because it matches both this
     * EntitlementGroupMember overload and the String overload two lines down. Cast the null to
     * pick one.
     */
    EntitlementProfile getEntitlementProfile(EntitlementGroupMember member) throws EntitlementException;

    EntitlementProfile getEntitlementProfile(EntitlementGroupMember member, Connection con) throws EntitlementException;

    EntitlementProfile getEntitlementProfile(String profileId) throws EntitlementException;

    EntitlementProfile checkGetEntitlementProfile(String profileId) throws EntitlementException;

    EntitlementProfile getEntitlementProfileForGroup(int groupId) throws EntitlementException;

    EntitlementProfile getPersonalProfileOfMember(String memberId, Map<String, Object> extra) throws EntitlementException;

    List<EntitlementProfile> getCrossEntitlementProfileChild(EntitlementProfile crossEntitlementprofile)
            throws EntitlementException;

    /**
     * Profile IDs come in as a List<Integer> here, while getEntitlementProfile,
     * getMembersForEntitlementProfile and removeMembersForProfile take them as String, so callers
     * convert between the two forms.
     */
    EntitlementProfiles getEntitlementProfilesByIDs(List<Integer> profileEntGroupIDs) throws EntitlementException;

    /**
     * The same null ambiguity applies here as for getEntitlementProfile: a bare null first
     * argument matches both the EntitlementGroupMember and the String overload.
     */
    EntitlementProfiles getAllEntitlementProfiles(EntitlementGroupMember member) throws EntitlementException;

    EntitlementProfiles getAllEntitlementProfiles(String memberId) throws EntitlementException;

    EntitlementProfiles getBusinessDefaultProfiles(int groupId) throws EntitlementException;

    List<Integer> getAllEntitlementProfileIds(int directoryId) throws EntitlementException;

    void addEntitlementProfile(EntitlementProfile profile) throws EntitlementException;

    EntitlementProfile modifyEntitlementProfile(EntitlementProfile profile) throws EntitlementException;

    boolean deleteEntitlementProfile(EntitlementProfile ep) throws EntitlementException;

    /**
     * channelIds is declared as the concrete ArrayList, so a caller holding any other List must
     * copy it into an ArrayList first.
     */
    int setActiveStatus(int entGroupId, ArrayList<String> channelIds, boolean activate, Connection con)
            throws EntitlementException;

    EntitlementGroupMembers getMembersForEntitlementProfile(String profileEntGroupId) throws EntitlementException;

    EntitlementGroupMember getMemberByPersonalProfileId(String personalEntGroupId) throws EntitlementException;

    int getMemberCountForEntitlementProfile(String entProfileId) throws EntitlementException;

    EntitlementGroupMembers getProfileUsersByGroupId(int entGroupId) throws EntitlementException;

    EntitlementGroupMembers getEntitlementProfilesInGroup(int groupId, Connection con, boolean commit)
            throws EntitlementException;

    void setEntitlementProfile(EntitlementProfile profile) throws EntitlementException;

    int updateEntitlementProfile(EntitlementProfile profile, EntitlementProfile oldProfile) throws EntitlementException;

    int removeEntitlementProfile(EntitlementGroupMember member) throws EntitlementException;

    int removeAllEntitlementProfilesOfMember(EntitlementGroupMember member) throws EntitlementException;

    int removeMembersForProfile(String profileId) throws EntitlementException;

    /**
     * The result is a raw List, so elements come back as Object and callers must cast them. The
     * compiler does not check their type.
     */
    List getOBOProfiles(OBOProfileJobType searchCriteria) throws EntitlementException;

    // channel operations

    EntChannelOps getChannelIdForTrn(String memberId, String trnId, String opType) throws EntitlementException;

    EntChannelOps getChannelIdForTrn(EntitlementGroupMember member, String trnId, String opType)
            throws EntitlementException;

    EntChannelOps getChannelIdForTrn(EntitlementGroupMember member, String trnId, String opType, Connection con,
            boolean commit) throws EntitlementException;

    EntChannelOps getChannelIdForTrn(String memberId, String trnId, String opType, Connection con, boolean commit)
            throws EntitlementException;

    EntChannelOps getEntChannelOpsByTrnId(String txnId) throws EntitlementException;

    void addChannelInfoForTrn(EntChannelOps entChannelOps) throws EntitlementException;

    void addChannelInfoForTrn(EntChannelOps entChannelOps, Connection con, boolean commit) throws EntitlementException;

    int updateChannelInfoForTrn(EntChannelOps entChannelOps, String oldTrnId) throws EntitlementException;

    int updateChannelInfoForTrn(EntChannelOps entChannelOps, String oldTrnId, Connection con, boolean commit)
            throws EntitlementException;

    /**
     * Shares its name and its Connection and commit parameters with the overload above, but takes
     * two group ID strings in place of an EntChannelOps and an old ID. A null first argument is
     * ambiguous between the two.
     */
    int updateChannelInfoForTrn(String oldGroupId, String newGroupId, Connection con, boolean commit)
            throws EntitlementException;

    /**
     * The lower-case c in updatechannelInfoForBatch is part of the name and must be matched
     * exactly by callers and implementations.
     */
    int updatechannelInfoForBatch(EntChannelOps entChannelOps) throws EntitlementException;

    int updatechannelInfoForBatch(EntChannelOps entChannelOps, Connection con, boolean commit)
            throws EntitlementException;

    void deleteChannelInfoForTrn(EntChannelOps entChannelOps) throws EntitlementException;

    /**
     * Takes a list of records. The single-record form is deleteChannelInfoForTrn, without the
     * trailing s.
     */
    void deleteChannelInfoForTrns(List<EntChannelOps> entChannelOpsList) throws EntitlementException;

    void deleteChannelInfoForTrns(List<EntChannelOps> entChannelOpsList, Connection con, boolean commit)
            throws EntitlementException;

    int cleanUpChannelTrnInfo(long period) throws EntitlementException;

    int cleanUpChannelTrnInfo(long period, Connection con, boolean commit) throws EntitlementException;

    // database time

    String getDBTimeQuery() throws EntitlementException;

    /**
     * Declares Exception itself, so every caller must catch or rethrow Exception, not only
     * EntitlementException.
     */
    Timestamp getDBTimestamp(Connection con) throws EntitlementException, SQLException, Exception;

    /**
     * Takes the caller's prepared statement as well as the Connection. Unlike getDBTimestamp, it
     * declares only EntitlementException.
     */
    Timestamp getDatabaseTime(Connection con, PreparedStatement stmt) throws EntitlementException;

    // features

    void linkFeaturesToProfile(int profileGroupId, Features features) throws EntitlementException;

    void modifyFeaturesToProfile(int profileGroupId, Features features) throws EntitlementException;

    void deleteProfileFeatures(int profileGroupId, Features features) throws EntitlementException;

    boolean deleteProfileFeatureAssociation(int profileGroupId) throws EntitlementException;

    /**
     * The locale parameters here and below are plain strings, not java.util.Locale objects.
     */
    Features getFeatures(int profileGroupId, String locale) throws EntitlementException;

    Feature getProfileFeature(int profileGroupId, int featureId) throws EntitlementException;

    Feature getFeatureByFeatureName(String featureName, String locale) throws EntitlementException;

    Feature getFeatureByFeatureId(int featureId) throws EntitlementException;

    Features getMasterFeatureList() throws EntitlementException;

    Features getFeaturesByIds(List<Integer> featureIds, String locale) throws EntitlementException;
}
