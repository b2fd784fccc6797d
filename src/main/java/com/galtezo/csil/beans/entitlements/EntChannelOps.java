/*
 * Holds one ent_channel_ops row as a mutable bean. Member, transaction and operation type identify
 * the row, and two pairs of fields record channel and channel group: Init for where the
 * transaction was started and Mod for where it is now assigned. No equality is defined, so two
 * instances of the same row are different objects.
 */
package com.galtezo.csil.beans.entitlements;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * One row of ent_channel_ops: the channel (and channel group) a member's transaction of a given
 * operation type was started in and is now assigned to.
 */
public class EntChannelOps implements Serializable {

    private static final long serialVersionUID = 1L;

    private String memberId;
    private String trnId;
    private String opType;
    private String channelIDInit;
    /**
     * Nothing here ties a channel ID to its group ID; the caller sets each half of a pair.
     */
    private String channelIDMod;
    /**
     * Primitive int, so an unset group ID reads 0, the same as a group whose ID is 0.
     */
    private int channelGroupIdInit;
    private int channelGroupIdMod;
    private String batchId;
    /**
     * The Timestamp is kept as passed; it is mutable, so later changes by the caller show here.
     */
    private Timestamp lastUpdate;

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getTrnId() {
        return trnId;
    }

    public void setTrnId(String trnId) {
        this.trnId = trnId;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getChannelIDInit() {
        return channelIDInit;
    }

    public void setChannelIDInit(String channelIDInit) {
        this.channelIDInit = channelIDInit;
    }

    public String getChannelIDMod() {
        return channelIDMod;
    }

    public void setChannelIDMod(String channelIDMod) {
        this.channelIDMod = channelIDMod;
    }

    public int getChannelGroupIdInit() {
        return channelGroupIdInit;
    }

    public void setChannelGroupIdInit(int channelGroupIdInit) {
        this.channelGroupIdInit = channelGroupIdInit;
    }

    public int getChannelGroupIdMod() {
        return channelGroupIdMod;
    }

    public void setChannelGroupIdMod(int channelGroupIdMod) {
        this.channelGroupIdMod = channelGroupIdMod;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public void setLastUpdate(Timestamp lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
