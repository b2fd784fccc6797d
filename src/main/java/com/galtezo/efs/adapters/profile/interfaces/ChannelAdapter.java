/*
 * Declares create, change, delete and lookup operations for Channel beans. Every method may throw
 * any Exception rather than ProfileException, and most take an extra map of options.
 */
package com.galtezo.efs.adapters.profile.interfaces;

import com.galtezo.csil.beans.entitlements.Channel;

import java.util.List;
import java.util.Map;

/**
 * Adapter for the banking channels (web, mobile, ...), stored as channel entitlement groups.
 */
public interface ChannelAdapter {

    void addChannel(Channel channel, Map<String, Object> extra) throws Exception;

    void modChannel(Channel channel, Map<String, Object> extra) throws Exception;

    /**
     * Delete and single lookup identify a channel by its string ID rather than by the bean.
     */
    void delChannel(String channelId, Map<String, Object> extra) throws Exception;

    List<Channel> getChannels() throws Exception;

    /**
     * Same lookup as getChannels(), with the extra options map.
     */
    List<Channel> getChannels(Map<String, Object> extra) throws Exception;

    List<String> getChannelIds(Map<String, Object> extra) throws Exception;

    Channel getChannelById(String channelId, Map<String, Object> extra) throws Exception;
}
