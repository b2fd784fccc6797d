/*
 * Declares one lookup, the channels for the group given by an int RID, which reports failure
 * through EntitlementException.
 */
package com.galtezo.services.entitlements.interfaces;

import com.galtezo.csil.beans.entitlements.Channel;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;

import java.util.List;

/**
 * Service for the channels an entitlement group is entitled to.
 */
public interface EntitlementsChannelService {

    /**
     * The result is a plain java.util.List of Channel beans.
     */
    List<Channel> getEntitledChannels(int RID) throws EntitlementException;
}
