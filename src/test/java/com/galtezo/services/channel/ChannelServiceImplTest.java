/*
 * Checks the channel service through channelServiceRef: adding, reading, modifying and deleting a
 * channel, and the checks applied to channel rows. A third test ties channels to entitlements. It
 * restricts group 13 from a new channel, then asks the entitlements channel service which channels
 * groups 13 and 12 are entitled to and which channels group 30 is subscribed to. Channels get
 * fresh IDs from newId, and each test deletes what it added.
 */
package com.galtezo.services.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtezo.csil.beans.entitlements.Channel;
import com.galtezo.csil.beans.entitlements.Entitlement;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.Entitlements;
import com.galtezo.services.entitlements.EntitlementsAdminServiceImpl;
import com.galtezo.services.entitlements.EntitlementsChannelServiceImpl;
import com.sap.banking.initializers.TestServer;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Channels: ChannelServiceImpl keeps the channel list through the channel adapter, and
 * EntitlementsChannelServiceImpl tells which channels a group is entitled to and subscribed to.
 */
class ChannelServiceImplTest {

    private static ChannelServiceImpl channels() {
        // The bean is looked up on every call rather than held in a field.
        return TestServer.bean("channelServiceRef", ChannelServiceImpl.class);
    }

    private static Channel channel(String id, String description, int type) {
        Channel channel = new Channel(id);
        channel.setDescription(description);
        channel.setChannelType(type);
        return channel;
    }

    private static String newId() {
        // For example, a nanoTime of 1,000,000 is "lfls" in base 36, giving "TLFLS". Each call
        // usually yields a different ID.
        return "T" + Long.toString(System.nanoTime(), 36).toUpperCase();
    }

    @Test
    void addModifyGetAndDeleteAChannel() throws Exception {
        String id = newId();
        // The caller argument is null and the extra map empty throughout; the channel has no name
        // and type 0.
        channels().addChannel(null, channel(id, "Test kiosk", 0), new HashMap<>());
        Channel added = channels().getChannelById(null, id, new HashMap<>());
        // No name: the id is the name; type 0: type 1.
        assertEquals(id, added.getName());
        assertEquals(1, added.getChannelType());
        assertEquals("Test kiosk", added.getDescription());
        assertTrue(channels().getChannelIds(null, new HashMap<>()).contains(id));

        // Type 3 is given here, and the read below expects it kept as given rather than replaced
        // as type 0 was.
        Channel changed = channel(id, "Kiosk in the branch", 3);
        changed.setName("Kiosk");
        channels().modifyChannel(null, changed, new HashMap<>());
        Channel read = channels().getChannelById(null, id, new HashMap<>());
        assertEquals("Kiosk", read.getName());
        assertEquals("Kiosk in the branch", read.getDescription());
        assertEquals(3, read.getChannelType());

        channels().deleteChannel(null, id, new HashMap<>());
        assertFalse(channels().getChannelIds(null, new HashMap<>()).contains(id));
    }

    @Test
    void channelRowsAreChecked() throws Exception {
        Exception tooLong = assertThrows(Exception.class,
                () -> channels().addChannel(null, channel("X123456789012345678901", null, 1), new HashMap<>()));
        assertTrue(tooLong.getMessage().contains("Column width exceeded"), tooLong.getMessage());
        // An empty ID is refused as well, though the message is not checked.
        assertThrows(Exception.class, () -> channels().addChannel(null, channel("", null, 1), new HashMap<>()));
        // A fresh ID was never added, so deleting it must fail with exactly this message.
        Exception missing = assertThrows(Exception.class, () -> channels().deleteChannel(null, newId(), new HashMap<>()));
        assertEquals("Channel not found.", missing.getMessage());
    }

    @Test
    void entitledAndSubscribedChannelsOfAGroup() throws Exception {
        EntitlementsChannelServiceImpl service = TestServer.bean("entitlementsChannelServiceRef",
                EntitlementsChannelServiceImpl.class);
        EntitlementsAdminServiceImpl admin = TestServer.bean("entitlementsAdminServiceImpl", EntitlementsAdminServiceImpl.class);
        EntitlementGroupMember operator = new EntitlementGroupMember();
        // 9001 is the operator whose restrictions are added and removed around the checks below.
        operator.setId("9001");
        operator.setMemberType("USER");
        operator.setMemberSubType("2");
        String id = newId();
        channels().addChannel(null, channel(id, null, 1), new HashMap<>());
        Entitlements noAccess = new Entitlements();
        // Access on the channel object is the restriction that takes the channel away from group
        // 13.
        noAccess.add(new Entitlement("Access", "Channel", id));
        admin.addRestrictedEntitlements(operator, 13, noAccess);
        try {
            List<Channel> master = service.getMasterChannelList();
            assertTrue(master.contains(new Channel(id)));
            // The master list ties WEB to its channel entitlement group.
            assertEquals(30, master.get(master.indexOf(new Channel("WEB"))).getChannelGroupId());
            List<Channel> entitled = service.getEntitledChannels(13);
            assertTrue(entitled.contains(new Channel("WEB")));
            assertFalse(entitled.contains(new Channel(id)));
            // Group 12 carries no such restriction, so the new channel is among its entitled
            // channels.
            assertTrue(service.getEntitledChannels(12).contains(new Channel(id)));
            // The WEB channel group bears CHANNEL_ID WEB, so it is subscribed to WEB alone.
            assertEquals(List.of(new Channel("WEB")), service.getSubscribedChannels(null, 30, null));
        } finally {
            // The restriction is removed before the channel is deleted, and both happen even when
            // an assertion fails.
            admin.removeRestrictedEntitlements(operator, 13, noAccess);
            channels().deleteChannel(null, id, new HashMap<>());
        }
    }
}
