package com.galtezo.services.channel.interfaces;

/**
 * Service for the banking channels.
 */
public interface ChannelService {
}
