/*
 * Every test follows the same pattern. It creates data through the service and reads it once, then
 * changes the same row with raw SQL through sql and reads again expecting the old value. It then
 * writes through the service and expects the new value. Ids and member ids are built from
 * System.nanoTime, so each run works on rows of its own.
 */
package com.sap.banking.commonutil.interceptors.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtezo.beans.SecureUser;
import com.galtezo.beans.user.UserLocale;
import com.galtezo.csil.beans.entitlements.Channel;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.EntitlementProfile;
import com.galtezo.services.channel.ChannelServiceImpl;
import com.galtezo.services.entitlements.EntitlementsProfileServiceImplTest;
import com.galtezo.services.entitlements.interfaces.EntitlementsProfileService;
import com.sap.banking.commonutil.beans.entitlements.Feature;
import com.sap.banking.commonutil.beans.entitlements.Features;
import com.sap.banking.initializers.TestServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Locale;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/**
 * Cached reads through the aspects: once read, a value is answered from the cache (a change made
 * straight in the database stays unseen), and a write through the intercepted write method evicts
 * it so that the next read sees the database again.
 */
public class CachedReadsTest {

    /** Changes the database behind the caches. */
    public static void sql(String statement, Object... args) throws Exception {
        // Each call opens its own connection from the dataSource bean and closes it, together with
        // the statement, when the block ends.
        try (Connection con = TestServer.bean("dataSource", DataSource.class).getConnection();
             PreparedStatement stmt = con.prepareStatement(statement)) {
            for (int i = 0; i < args.length; i++) {
                // JDBC parameters are 1-based, so args[0] fills the first placeholder.
                stmt.setObject(i + 1, args[i]);
            }
            stmt.executeUpdate();
        }
    }

    /**
     * Looked up on every call, and static, so the static helpers below can use it too.
     */
    private static EntitlementsProfileService profiles() {
        return TestServer.bean("entitlementsProfileServiceRef", EntitlementsProfileService.class);
    }

    @Test
    void channels() throws Exception {
        ChannelServiceImpl channels = TestServer.bean("channelServiceRef", ChannelServiceImpl.class);
        // Base 36 in upper case keeps the id short: a nanoTime of 35 gives "Z", so the id would be
        // "CZ".
        String id = "C" + Long.toString(System.nanoTime(), 36).toUpperCase();
        Channel channel = new Channel(id);
        channel.setDescription("first");
        channels.addChannel(null, channel, new HashMap<>());
        try {
            // This first read puts the description into the cache.
            assertEquals("first", channels.getChannelById(null, id, new HashMap<>()).getDescription());
            sql("UPDATE ent_channel_list SET descr = 'behind' WHERE channel_id = ?", id);
            // Still "first": the raw update bypassed the service, so the cached copy answers.
            assertEquals("first", channels.getChannelById(null, id, new HashMap<>()).getDescription());
            channel.setDescription("second");
            // modifyChannel is the intercepted write, so it evicts the entry and the next read
            // reaches the database.
            channels.modifyChannel(null, channel, new HashMap<>());
            assertEquals("second", channels.getChannelById(null, id, new HashMap<>()).getDescription());
        } finally {
            // Deleting in finally removes the test channel even if an assertion fails.
            channels.deleteChannel(null, id, new HashMap<>());
        }
    }

    @Test
    void entitlementProfiles() throws Exception {
        // newProfile, shared with EntitlementsProfileServiceImplTest, yields a saved profile whose
        // description the first read returns.
        EntitlementProfile profile = EntitlementsProfileServiceImplTest.newProfile("first");
        String id = profile.getProfileId();
        assertEquals("first", profiles().getEntitlementProfile(id).getDescription());
        // The table row is keyed by the numeric profile id value, while the service lookup uses
        // the string profile id.
        sql("UPDATE ent_profile_info SET description = 'behind' WHERE profile_ent_group_id = ?", profile.getProfileIdValue());
        assertEquals("first", profiles().getEntitlementProfile(id).getDescription());
        profile.setStatus("1");
        profile.setDescription("second");
        profiles().modifyEntitlementProfile(EntitlementsProfileServiceImplTest.OPERATOR, profile);
        assertEquals("second", profiles().getEntitlementProfile(id).getDescription());
    }

    @Test
    void profileFeatures() throws Exception {
        SecureUser user = new SecureUser(Locale.US);
        user.setUserLocale(new UserLocale(Locale.US));
        int id = EntitlementsProfileServiceImplTest.newProfile("features").getProfileIdValue();
        Feature feature = new Feature();
        feature.setFeatureId(3);
        feature.setEntitled(true);
        Features features = new Features();
        features.add(feature);
        profiles().linkFeaturesToProfile(user, id, features, null);
        assertTrue(profiles().getFeatures(user, id, null).getById(3).isEntitled());
        sql("UPDATE entitlement_feature SET has_entitlements = 0 WHERE ent_group_id = ?", id);
        // The raw update cleared the flag, but the cached features still report the feature as
        // entitled.
        assertTrue(profiles().getFeatures(user, id, null).getById(3).isEntitled());
        feature.setEntitled(false);
        // Sending the same feature with its flag now false through modifyFeaturesToProfile evicts
        // the cached features.
        profiles().modifyFeaturesToProfile(user, id, features, null);
        assertFalse(profiles().getFeatures(user, id, null).getById(3).isEntitled());
    }

    @Test
    void memberProfiles() throws Exception {
        EntitlementGroupMember operator = EntitlementsProfileServiceImplTest.OPERATOR;
        String first = EntitlementsProfileServiceImplTest.newProfile("first").getProfileId();
        String second = EntitlementsProfileServiceImplTest.newProfile("second").getProfileId();
        String memberId = "M" + System.nanoTime();
        EntitlementGroupMember member = EntitlementsProfileServiceImplTest.member(memberId, "1", 0);
        profiles().setMemberForEntitlementProfile(operator, member, new EntitlementProfile(memberId, first, null));
        assertEquals(first, profileOf(memberId));
        // Deleting the membership row directly leaves the cached assignment still answering first.
        sql("DELETE FROM ent_user_profiles WHERE member_id = ?", memberId);
        assertEquals(first, profileOf(memberId));
        profiles().setMemberForEntitlementProfile(operator, member, new EntitlementProfile(memberId, second, null));
        assertEquals(second, profileOf(memberId));
        // Moving and removing the member's profile through the service evicts its cached profile.
        profiles().updateMemberEntitlementProfile(operator, member, profile(memberId, first), profile(memberId, second));
        // After the update the member reads as first, the profile passed as the third argument.
        assertEquals(first, profileOf(memberId));
        profiles().removeEntitlementProfile(operator,
                EntitlementsProfileServiceImplTest.member(memberId, "1", Integer.parseInt(first)));
        // The lookup still returns an object, since profileOf calls a method on it; only its
        // profile id is null after the removal.
        assertNull(profileOf(memberId));
        profiles().setMemberForEntitlementProfile(operator, member, new EntitlementProfile(memberId, second, null));
        assertEquals(second, profileOf(memberId));
        // removeAllEntitlementProfilesOfMember also evicts, after the member was assigned second
        // again.
        profiles().removeAllEntitlementProfilesOfMember(operator, EntitlementsProfileServiceImplTest.member(memberId, "1", 0));
        assertNull(profileOf(memberId));
    }

    private static EntitlementProfile profile(String memberId, String profileId) {
        EntitlementProfile profile = new EntitlementProfile(memberId, profileId, null);
        // parseInt needs a numeric profile id and throws NumberFormatException otherwise; the
        // numeric value is set alongside the string id.
        profile.setProfileIdValue(Integer.parseInt(profileId));
        return profile;
    }

    private static String profileOf(String memberId) throws Exception {
        return profiles().getEntitlementProfileAsMember(EntitlementsProfileServiceImplTest.member(memberId, "1", 0))
                .getEntProfileId();
    }
}
