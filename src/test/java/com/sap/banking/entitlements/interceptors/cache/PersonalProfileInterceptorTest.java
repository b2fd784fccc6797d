/*
 * Sets up a personal profile for a fresh member, reads it and its channel profiles through the
 * profile service, and then changes the groups in two ways to show when the cached answer goes
 * stale. The admin service adds a WEB group, which the cached read does not see. Creating a MOBILE
 * group through the profile service then makes both groups readable. The order matters: each read
 * after a change depends on what the earlier reads put in the cache.
 */
package com.sap.banking.entitlements.interceptors.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galtezo.beans.SecureUser;
import com.galtezo.csil.beans.entitlements.EntitlementGroup;
import com.galtezo.csil.beans.entitlements.EntitlementGroupProperties;
import com.galtezo.csil.beans.entitlements.EntitlementProfile;
import com.galtezo.services.entitlements.EntitlementsAdminServiceImpl;
import com.galtezo.services.entitlements.EntitlementsProfileServiceImplTest;
import com.galtezo.services.entitlements.interfaces.EntitlementsProfileService;
import com.sap.banking.initializers.TestServer;

import org.junit.jupiter.api.Test;

/**
 * Cached reads of personal profiles: the personal profile of a member and its channel profiles
 * are answered from the cache once read; creating a personal channel group through the profile
 * service drops the cached channel profiles.
 */
class PersonalProfileInterceptorTest {

    @Test
    void personalChannelProfilesAreCachedUntilAChannelGroupIsCreated() throws Exception {
        // The profile service bean is the one whose reads are answered from the cache.
        EntitlementsProfileService profiles = TestServer.bean("entitlementsProfileServiceRef", EntitlementsProfileService.class);
        // The operator is user 9001 of type 2 in group 20 at bank 1000, the bank that also owns
        // the WEB group below.
        SecureUser operator = new SecureUser();
        operator.setProfileID(9001);
        operator.setUserType(2);
        operator.setEntitlementID(20);
        operator.setBankID("1000");
        EntitlementProfile personal = EntitlementsProfileServiceImplTest.newProfile("personal");
        personal.setStatus("1");
        personal.setProfileSubType("8");
        profiles.modifyEntitlementProfile(EntitlementsProfileServiceImplTest.OPERATOR, personal);
        // A fresh member ID, so no cached entry from an earlier run answers the reads below.
        String memberId = "P" + System.nanoTime();
        profiles.setMemberForEntitlementProfile(EntitlementsProfileServiceImplTest.OPERATOR,
                EntitlementsProfileServiceImplTest.member(memberId, "1", 0), new EntitlementProfile(memberId, personal.getProfileId(), null));

        // These first reads fill the cache. For WEB, the cached answer is null.
        assertEquals(personal.getProfileId(), profiles.getPersonalProfileOfMember(operator, memberId, null).getProfileId());
        assertNull(profiles.getPersonalChannelProfileOfMember(operator, memberId, "WEB", null));
        // A WEB group made straight through the admin service stays unseen ...
        EntitlementGroup web = new EntitlementGroup();
        web.setGroupName("personal-web-" + memberId);
        web.setEntGroupType("ConsumerPersonalChannelProfile");
        web.setParentId(personal.getProfileIdValue());
        web.setSvcBureauId("1000");
        EntitlementGroupProperties props = new EntitlementGroupProperties();
        props.put("CHANNEL_ID", "WEB");
        web.setProperties(props);
        // The admin service returns the stored group, which is kept so its group ID can be
        // compared at the end.
        web = TestServer.bean("entitlementsAdminServiceImpl", EntitlementsAdminServiceImpl.class)
                .addEntitlementGroup(EntitlementsProfileServiceImplTest.OPERATOR, web);
        // Still null even though the group now exists, because the answer comes from the cache.
        assertNull(profiles.getPersonalChannelProfileOfMember(operator, memberId, "WEB", null));

        // ... until a personal channel group is created through the profile service.
        EntitlementGroup mobile = profiles.createPersonalChannelGroup(operator, memberId, personal.getProfileId(), "MOBILE", null);
        // Creating the MOBILE group dropped the cached channel profiles. Both channels are
        // therefore read again, and the WEB group added earlier now appears too.
        assertEquals(mobile.getGroupId(), profiles.getPersonalChannelProfileOfMember(operator, memberId, "MOBILE", null).getProfileIdValue());
        assertEquals(web.getGroupId(), profiles.getPersonalChannelProfileOfMember(operator, memberId, "WEB", null).getProfileIdValue());
    }
}
