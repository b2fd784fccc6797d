/*
 * Every method forwards to the injected ChannelAdapter and passes the caller's options map
 * straight through. None of them reads the SecureUser argument, so no per-user check happens at
 * this layer. Exceptions thrown by the adapter reach the caller unchanged, and the class holds no
 * state of its own apart from the adapter reference.
 */
package com.galtezo.services.channel;

import com.galtezo.beans.SecureUser;
import com.galtezo.csil.beans.entitlements.Channel;
import com.galtezo.efs.adapters.profile.interfaces.ChannelAdapter;
import com.galtezo.services.channel.interfaces.ChannelService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * <B>INTERNAL USE:</B> This class is <I>Expert API</I>
 *
 * <b>Description:</b> Reference implementation of ChannelService
 *
 * Note: this implementation does not have full Error handling implemented.
 *
 * @see com.galtezo.services.channel.interfaces.ChannelService
 */
public class ChannelServiceImpl implements ChannelService {

    /**
     * Spring injects this adapter by the bean name "channelAdapterRef"; each method needs it, so
     * calling one before injection has happened would fail.
     */
    @Autowired
    @Qualifier("channelAdapterRef")
    ChannelAdapter chAdapter;

    public void addChannel(
            SecureUser sUser, Channel chl,
            Map<String, Object> options) throws Exception {
        chAdapter.addChannel(chl, options);
    }

    public Channel modifyChannel(
            SecureUser sUser, Channel chl,
            Map<String, Object> options) throws Exception {
        // The adapter's result, if it has one, is not used here.
        chAdapter.modChannel(chl, options);
        // The method hands back the same Channel instance the caller passed in, not a copy read
        // back from the adapter after the update.
        return chl;
    }

    public Channel getChannelById(
            SecureUser sUser, String CHID,
            Map<String, Object> options) throws Exception {
        return chAdapter.getChannelById(CHID, options);
    }

    public void deleteChannel(
            SecureUser sUser, String CHID,
            Map<String, Object> options) throws Exception {
        chAdapter.delChannel(CHID, options);
    }

    public List<Channel> getChannels(
            SecureUser sUser,
            Map<String, Object> options) throws Exception {
        // Calls the overload that takes options, unlike the channel entitlements service, which
        // calls the adapter's getChannels with no arguments.
        return chAdapter.getChannels(options);
    }

    public List<String> getChannelIds(SecureUser sUser, Map<String, Object> options) throws Exception {
        return chAdapter.getChannelIds(options);
    }
}
