/*
 * Tests EntitlementsProfileService from the TestServer. A profile is made by adding an entitlement
 * group through the admin service as OPERATOR, then adding profile information for that group's
 * id. Members, channel children and features are then attached and read back. Group names and
 * member ids come from a shared counter, so runs do not collide with each other or with the seed.
 * The seed supplies the fixed ids used below, such as consumer 1001 in group 4, OBO group 41 and
 * features 1 to 4.
 */
package com.galtezo.services.entitlements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtezo.beans.SecureUser;
import com.galtezo.beans.user.UserLocale;
import com.galtezo.csil.beans.entitlements.EntitlementGroup;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.EntitlementGroupProperties;
import com.galtezo.csil.beans.entitlements.EntitlementGroups;
import com.galtezo.csil.beans.entitlements.Entitlement;
import com.galtezo.csil.beans.entitlements.Entitlements;
import com.galtezo.csil.beans.entitlements.EntitlementProfile;
import com.galtezo.csil.beans.entitlements.EntitlementProfiles;
import com.galtezo.csil.beans.entitlements.OBOProfileJobType;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.services.entitlements.interfaces.EntitlementsProfileService;
import com.sap.banking.commonutil.beans.entitlements.Feature;
import com.sap.banking.commonutil.beans.entitlements.Features;
import com.sap.banking.initializers.TestServer;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * Entitlement profiles and their features: a profile is the profile information of an entitlement
 * group of type UserProfile (here under business group 11 of the seed), with its members.
 */
public class EntitlementsProfileServiceImplTest {

    /**
     * nanoTime may be negative, so the starting value lies between 500,000,001 and 699,999,999.
     * For example, nanoTime 1,234,567,890 gives 600,000,000 + 34,567,890 = 634,567,890, and the
     * first incrementAndGet hands out 634,567,891.
     */
    private static final AtomicInteger IDS = new AtomicInteger(600_000_000 + (int) (System.nanoTime() % 100_000_000));

    /**
     * OPERATOR is the acting member for every change in these tests, and its id 9001 matches the
     * profile id of user().
     */
    public static final EntitlementGroupMember OPERATOR = member("9001", "2", 20);

    static EntitlementsProfileService profiles() {
        return TestServer.bean("entitlementsProfileServiceRef", EntitlementsProfileService.class);
    }

    /**
     * Builds an unsaved USER member with only the given fields set.
     */
    public static EntitlementGroupMember member(String id, String subType, int group) {
        EntitlementGroupMember member = new EntitlementGroupMember();
        member.setId(id);
        member.setMemberType("USER");
        member.setMemberSubType(subType);
        member.setEntitlementGroupId(group);
        return member;
    }

    /** A new UserProfile group under group 11 with its profile information. */
    public static EntitlementProfile newProfile(String description) throws EntitlementException {
        return newProfile(11, "UserProfile", null, false, description);
    }

    /**
     * The group is created first because the profile reuses its id: the id assigned on add becomes
     * both the text and the numeric profile id. A given channelId is stored as the group's
     * CHANNEL_ID property, and channel profiles are nested by passing a cross-channel profile's id
     * as the parent.
     */
    static EntitlementProfile newProfile(int parent, String type, String channelId, boolean crossChannel, String description)
            throws EntitlementException {
        EntitlementGroup group = new EntitlementGroup();
        group.setGroupName("profile-" + IDS.incrementAndGet());
        group.setEntGroupType(type);
        group.setParentId(parent);
        group.setSvcBureauId("1000");
        if (channelId != null) {
            group.setProperties(new EntitlementGroupProperties());
            group.getProperties().put("CHANNEL_ID", channelId);
        }
        // The returned group replaces the local one so that its assigned id can be read.
        group = TestServer.bean("entitlementsAdminServiceImpl", EntitlementsAdminServiceImpl.class)
                .addEntitlementGroup(OPERATOR, group);
        EntitlementProfile profile = new EntitlementProfile();
        profile.setProfileId(String.valueOf(group.getGroupId()));
        profile.setProfileIdValue(group.getGroupId());
        profile.setCrossChannel(crossChannel);
        profile.setStatus("ACTIVE");
        profile.setProfileScope(1);
        profile.setProfileSubType("1");
        profile.setDescription(description);
        profiles().addEntitlementProfile(OPERATOR, profile);
        return profile;
    }

    /**
     * A session user with the operator's id 9001 and a US locale, for the calls that take a
     * SecureUser.
     */
    private static SecureUser user() {
        SecureUser user = new SecureUser(Locale.US);
        user.setProfileID(9001);
        user.setUserLocale(new UserLocale(Locale.US));
        return user;
    }

    /**
     * Matches on the text profile id, since the lists may also hold seeded profiles or profiles
     * from earlier runs.
     */
    private static boolean holds(EntitlementProfiles list, String profileId) {
        return list.stream().anyMatch(p -> profileId.equals(p.getProfileId()));
    }

    @Test
    void profileLifeWithItsMembers() throws Exception {
        EntitlementsProfileService service = profiles();
        EntitlementProfile profile = newProfile("Payments clerks");
        String id = profile.getProfileId();

        EntitlementProfile read = service.getEntitlementProfile(id);
        assertEquals("Payments clerks", read.getDescription());
        // The status is written as ACTIVE but read back as 1.
        assertEquals("1", read.getStatus());
        read.setDescription("Payments and transfers clerks");
        service.modifyEntitlementProfile(OPERATOR, read);
        assertEquals("Payments and transfers clerks", service.getEntitlementProfile(id).getDescription());

        EntitlementGroupMember clerk = member(String.valueOf(IDS.incrementAndGet()), "1", 0);
        // Assigning the profile makes the clerk its only member, which the following lookups
        // confirm from several directions.
        service.setMemberForEntitlementProfile(OPERATOR, clerk, new EntitlementProfile(clerk.getId(), id, null));
        assertEquals(clerk.getId(), service.getMembersForEntitlementProfile(id).get(0).getId());
        assertEquals(1, service.getMemberCountForEntitlementProfile(OPERATOR, id));
        assertEquals(clerk.getId(), service.getEntitlementProfilesInGroup(profile.getProfileIdValue()).get(0).getId());
        assertTrue(holds(service.getAllEntitlementProfiles(clerk), id));
        assertTrue(holds(service.getEntitlementProfilesInGroupWithName(11), id));
        assertTrue(holds(service.getAllEntitlementProfilesForBusiness(null, 10, null), id));

        // The member as its profile, and the switch to it.
        EntitlementGroupMember asProfile = service.getEntitlementProfileAsMember(member(clerk.getId(), "1", 0));
        assertEquals(id, asProfile.getEntProfileId());
        // switchToProfile changes its argument in place, giving it the profile's id and the type
        // PROFILE, and returns a member that keeps the clerk's id.
        EntitlementGroupMember saved = service.switchToProfile(asProfile);
        assertEquals(clerk.getId(), saved.getId());
        assertEquals(id, asProfile.getId());
        assertEquals("PROFILE", asProfile.getMemberType());
        // A member that getEntitlementProfileAsMember has not filled in with a profile gives null.
        assertNull(service.switchToProfile(member(clerk.getId(), "1", 0)));

        service.removeMembersForProfile(OPERATOR, profile);
        assertEquals(0, service.getMemberCountForEntitlementProfile(OPERATOR, id));
        // Deletion reports true the first time; a second attempt gives false instead of failing.
        assertTrue(service.deleteEntitlementProfile(OPERATOR, profile));
        EntitlementException gone = assertThrows(EntitlementException.class, () -> service.getEntitlementProfile(id));
        // The error code is checked in the exception's text, and code 39 covers both a deleted
        // profile and an id that never had a group.
        assertTrue(gone.toString().contains("[code=39"), gone.toString());
        assertFalse(service.deleteEntitlementProfile(OPERATOR, profile));
        // An id with no group at all is refused the same way.
        EntitlementException unknown = assertThrows(EntitlementException.class, () -> service.getEntitlementProfile("424242"));
        assertTrue(unknown.toString().contains("[code=39"), unknown.toString());
        unknown = assertThrows(EntitlementException.class, () -> service.getEntitlementProfileForGroup(424242));
        assertTrue(unknown.toString().contains("[code=39"), unknown.toString());
    }

    @Test
    void oboProfilesOfAJobType() throws Exception {
        OBOProfileJobType search = new OBOProfileJobType();
        search.setUserType("CSR");
        search.setJobTypeGroupId(20);
        EntitlementGroups groups = profiles().getOBOProfiles(user(), search, null);
        // In the seed, only group 41 belongs to CSR job type group 20, and job type group 4 has
        // none.
        assertEquals(List.of(41), groups.stream().map(EntitlementGroup::getGroupId).toList());
        search.setJobTypeGroupId(4);
        assertTrue(profiles().getOBOProfiles(user(), search, null).isEmpty());
    }

    /** Consumer 1001 is a member of group 4 "Consumers" of the seed. */
    @Test
    void theSecureUserOfAProfileTakesItsEntitlementGroup() throws Exception {
        SecureUser consumer = profiles().getSecureUserFromProfile(user(), 1001);
        assertEquals(1001, consumer.getProfileID());
        // The entitlement id comes from the member's group, 4, not from the calling user.
        assertEquals(4, consumer.getEntitlementID());
    }

    @Test
    void crossChannelProfilesHoldTheChannelProfilesOfEntitledChannels() throws Exception {
        EntitlementProfile cross = newProfile(11, "UserProfile", null, true, "cross");
        EntitlementProfile web = newProfile(cross.getProfileIdValue(), "ChannelProfile", "WEB", false, "web");
        EntitlementProfile mobile = newProfile(cross.getProfileIdValue(), "ChannelProfile", "MOBILE", false, "mobile");
        Entitlements noMobile = new Entitlements();
        // Restricting MOBILE channel access on the cross-channel profile hides its MOBILE child.
        noMobile.add(new Entitlement("Access", "Channel", "MOBILE"));
        TestServer.bean("entitlementsAdminServiceImpl", EntitlementsAdminServiceImpl.class)
                .addRestrictedEntitlements(OPERATOR, cross.getProfileIdValue(), noMobile);

        EntitlementProfile read = profiles().getAllEntitlementProfilesForBusiness(null, 11, null).stream()
                .filter(p -> cross.getProfileId().equals(p.getProfileId())).findFirst().get();
        // xchildprofiles keeps every channel child in creation order, while getChildProfiles holds
        // only those whose channel is still entitled, here WEB alone.
        assertEquals(List.of(web.getProfileId(), mobile.getProfileId()), read.getXchildprofiles());
        assertEquals(1, read.getChildProfiles().size());
        assertEquals("WEB", read.getChildProfiles().get(0).getChannelId());
        assertEquals(cross.getProfileId(), profiles().getEntitlementProfileForGroup(cross.getProfileIdValue()).getProfileId());
    }

    @Test
    void featuresOfAProfile() throws Exception {
        EntitlementsProfileService service = profiles();
        SecureUser user = user();
        Features master = service.getMasterFeatureList(user, null);
        // Feature 4 of the seed is retired (status 0).
        assertTrue(master.stream().anyMatch(f -> f.getFeatureId() == 1));
        assertFalse(master.stream().anyMatch(f -> f.getFeatureId() == 4));
        assertEquals("Transfers", service.getFeatureByFeatureId(user, 2, null).getName());
        assertEquals(1, service.getFeatureByFeatureName(user, "Bill Payments", null).getFeatureId());
        assertEquals(2, service.getFeaturesByIds(user, List.of(1, 3), null).size());
        assertEquals(1, service.getFeatureByEntitlement(user, new Entitlement("Payments", null, null), null).getFeatureId());
        // No seeded feature covers the Wires entitlement, so null is given rather than an error.
        assertNull(service.getFeatureByEntitlement(user, new Entitlement("Wires", null, null), null));

        int profileId = newProfile("Feature test").getProfileIdValue();
        // The entitled flag of each feature is stored with its link and read back in the order 1,
        // 2.
        service.linkFeaturesToProfile(user, profileId, features(feature(1, true), feature(2, false)), null);
        Features linked = service.getFeatures(user, profileId, null);
        assertEquals(List.of(1, 2), linked.stream().map(Feature::getFeatureId).toList());
        assertTrue(linked.get(0).isEntitled());
        assertFalse(linked.get(1).isEntitled());
        // A repeated feature is linked once, and the features after it are linked as well.
        int repeatedId = newProfile("Repeated feature").getProfileIdValue();
        service.linkFeaturesToProfile(user, repeatedId, features(feature(1, true), feature(1, true), feature(3, true)), null);
        assertEquals(List.of(1, 3), service.getFeatures(user, repeatedId, null).stream().map(Feature::getFeatureId).toList());

        // Feature 2 becomes entitled, feature 3 is linked anew.
        Feature two = feature(2, true);
        two.setSequenceNo(2);
        service.modifyFeaturesToProfile(user, profileId, features(two, feature(3, true)), null);
        Features modified = service.getFeatures(user, profileId, null);
        assertTrue(modified.getById(2).isEntitled());
        // getById gives null for a feature that is not linked, so a non-null result shows feature
        // 3 was added.
        assertTrue(modified.getById(3) != null);

        service.deleteProfileFeatures(user, profileId, features(feature(1, true), feature(3, true)), null);
        assertEquals(List.of(2), service.getFeatures(user, profileId, null).stream().map(Feature::getFeatureId).toList());

        // A retired or unknown feature is refused, and nothing is linked.
        EntitlementException retired = assertThrows(EntitlementException.class,
                () -> service.linkFeaturesToProfile(user, profileId, features(feature(4, true)), null));
        assertTrue(retired.toString().contains("[code=100901"), retired.toString());
        // The count is still 1, which shows the failed link left the profile's features as they
        // were.
        assertEquals(1, service.getFeatures(user, profileId, null).size());
    }

    /**
     * Builds an unsaved feature with only its id and entitled flag set.
     */
    private static Feature feature(int id, boolean entitled) {
        Feature feature = new Feature();
        feature.setFeatureId(id);
        feature.setEntitled(entitled);
        return feature;
    }

    private static Features features(Feature... list) {
        Features features = new Features();
        features.addAll(List.of(list));
        return features;
    }
}
