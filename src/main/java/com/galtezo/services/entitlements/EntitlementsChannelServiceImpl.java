/*
 * Provides the channels a role is entitled to or subscribed to, and keeps per-transaction channel
 * records. The two lookups first load the full channel list from the ChannelAdapter and then pass
 * it to the cached entitlement adapter, which filters it for the given RID. They rethrow
 * EntitlementException as it is and wrap any other exception with the method label and code 2. The
 * master-list method and each transaction method call one adapter and add no logic of their own.
 */
package com.galtezo.services.entitlements;

import com.galtezo.beans.SecureUser;
import com.galtezo.csil.beans.entitlements.Channel;
import com.galtezo.csil.beans.entitlements.EntChannelOps;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementCachedAdapter;
import com.galtezo.efs.adapters.profile.interfaces.ChannelAdapter;
import com.galtezo.services.entitlements.interfaces.EntitlementsChannelService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * <B>INTERNAL USE:</B> This class is <I>Expert API</I>
 *
 * <b>Description:</b> Reference implementation of EntitlementsChannelService
 *
 * Note: this implementation does not have full Error handling implemented.
 *
 * @see com.galtezo.services.entitlements.interfaces.EntitlementsChannelService
 */
public class EntitlementsChannelServiceImpl implements EntitlementsChannelService {

    /**
     * The cached entitlement adapter does the channel filtering and holds all transaction-channel
     * bookkeeping.
     */
    @Autowired
    @Qualifier("entitlementCachedAdapterImpl")
    private EntitlementCachedAdapter _eadapter;


    /**
     * The same "channelAdapterRef" bean as in ChannelServiceImpl, used here only to load the
     * unfiltered channel list.
     */
    @Autowired
    @Qualifier("channelAdapterRef")
    ChannelAdapter chAdapter;

    /**
     * An empty constructor lets the container create the bean and then fill the two fields by
     * injection.
     */
    public EntitlementsChannelServiceImpl() {
    }

    public List<Channel> getMasterChannelList()
            throws EntitlementException {

        // The label goes into the wrapping exception so the failure can be traced to this method.
        final String thisMethod = "EntitlementsChannelService.getMasterChannelList";

        try {

            List<Channel> chList = chAdapter.getChannels();

            return chList;

        } catch (Exception e) {
            // Any failure, including one already of EntitlementException type, is wrapped with
            // code 2, because this method has no separate catch that rethrows unchanged.
            throw new EntitlementException(e, thisMethod,
                    2);
        }

    }

    @Override
    public List<Channel> getEntitledChannels(int RID)
            throws EntitlementException {

        final String thisMethod = "EntitlementsChannelService.getEntitledChannels";

        // If the channel adapter returns null, this empty list is returned instead, so that case
        // never gives the caller null.
        List<Channel> masterList = new ArrayList<Channel>(6);

        try {
            List<Channel> masterChList = chAdapter.getChannels();

            if (null != masterChList) {
                // The master list goes into the filter; the result is the subset entitled for RID,
                // as decided by the cached adapter.
                masterList = _eadapter.getEntitledChannels(RID, masterChList);
            }

            return masterList;

        } catch (EntitlementException ee) {
            // It is rethrown as it stands so that the generic catch below does not wrap it a
            // second time.
            throw ee;

        } catch (Exception e) {
            throw new EntitlementException(e, thisMethod,
                    2);
        }

    }


    /**
     * The flow matches getEntitledChannels but with the subscription filter; sUser and options are
     * accepted and never read.
     */
    public List<Channel> getSubscribedChannels(
            SecureUser sUser, int RID,
            Map<String, Object> options) throws EntitlementException {
        final String thisMethod = "EntitlementsChannelService.getSubscribedChannels";

        List<Channel> masterList = new ArrayList<Channel>(6);

        try {
            List<Channel> masterChList = chAdapter.getChannels();

            if (null != masterChList) {
                masterList = _eadapter.getSubscribedChannels(RID, masterChList);
            }

            return masterList;

        } catch (EntitlementException ee) {
            throw ee;

        } catch (Exception e) {
            throw new EntitlementException(e, thisMethod,
                    2);
        }

    }

    /**
     * Returns the row count reported by the adapter for records older than ageInDays.
     */
    public int cleanUpChannelTrnInfo(long ageInDays) throws EntitlementException {

        int rows = this._eadapter.cleanUpChannelTrnInfo(ageInDays);

        return rows;
    }

    /**
     * This overload finds the record by group member object; the one below looks it up by member
     * id string instead.
     */
    public EntChannelOps getChannelIdForTrn(EntitlementGroupMember egm, String trnId, String trnType) throws EntitlementException {

        return this._eadapter.getChannelIdForTrn(egm, trnId, trnType);
    }

    public void deleteChannelInfoForTrn(EntChannelOps ecOps) throws EntitlementException {

        this._eadapter.deleteChannelInfoForTrn(ecOps);
    }

    public void deleteChannelInfoForTrns(List<EntChannelOps> ecOpsList)
            throws EntitlementException {
        this._eadapter.deleteChannelInfoForTrns(ecOpsList);

    }

    /**
     * The old transaction id lets the adapter find the existing record before the new values are
     * written; the adapter supplies the returned count.
     */
    public int updateChannelInfoForTrn(EntChannelOps ecOps, String oldTrnId) throws EntitlementException {

        return this._eadapter.updateChannelInfoForTrn(ecOps, oldTrnId);
    }

    public void addChannelInfoForTrn(EntChannelOps ecOps) throws EntitlementException {
        this._eadapter.addChannelInfoForTrn(ecOps);

    }

    public EntChannelOps getChannelIdForTrn(String memberId, String trnId, String opType) throws EntitlementException {
        return this._eadapter.getChannelIdForTrn(memberId, trnId, opType);
    }

    /**
     * The lowercase "c" in the name matches the adapter method, so the two must change together.
     */
    public int updatechannelInfoForBatch(EntChannelOps ecOps) throws EntitlementException {
        return this._eadapter.updatechannelInfoForBatch(ecOps);
    }

    public EntChannelOps getEntChannelOpsByTrnId(String trnId) throws EntitlementException {
        return this._eadapter.getEntChannelOpsByTrnId(trnId);
    }
}
