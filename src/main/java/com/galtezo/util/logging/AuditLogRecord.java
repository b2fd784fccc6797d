/*
 * A serializable bean holding one audit entry. AuditLog fills it through its setters, and its
 * database handler reads it field by field into one column per field. Amount and currency code
 * share a single setter. Fields never set stay 0 (ints) or null. toString prints every field and
 * becomes the entry's log message.
 */
package com.galtezo.util.logging;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * One audit log entry: who (user, primary user, agent, business), what (transaction type and
 * message), the transaction (tracking) ID, the amount and when. The audit cache keys it by
 * transaction ID and type.
 */
public class AuditLogRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userID;
    /**
     * Set only by the log overload that takes an amount; other entries keep 0.
     */
    private int primaryUserID;
    private String agentID;
    private String agentType;
    private String tranID;
    private int tranType;
    private int businessID;
    /**
     * No AuditLog overload sets it, so it stays null unless set on a record passed to
     * log(AuditLogRecord).
     */
    private String channel;
    private String message;
    private BigDecimal amount;
    private String currencyCode;
    private String srvrTid;
    /**
     * AuditLog.log sets this to the current time when it is still null.
     */
    private Timestamp logDate;

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserID() {
        return userID;
    }

    public int getPrimaryUserID() {
        return primaryUserID;
    }

    public void setPrimaryUserID(int primaryUserID) {
        this.primaryUserID = primaryUserID;
    }

    public void setAgentID(String agentID) {
        this.agentID = agentID;
    }

    public void setAgentType(String agentType) {
        this.agentType = agentType;
    }

    public String getAgentID() {
        return agentID;
    }

    public String getAgentType() {
        return agentType;
    }

    /**
     * The transaction (tracking) ID.
     */
    public String getTranID() {
        return tranID;
    }

    public void setTranID(String tranID) {
        this.tranID = tranID;
    }

    /**
     * The transaction type, e.g. 2401 for an entitlement fault.
     */
    public int getTranType() {
        return tranType;
    }

    public void setTranType(int tranType) {
        this.tranType = tranType;
    }

    public void setBusinessID(int businessID) {
        this.businessID = businessID;
    }

    public int getBusinessID() {
        return businessID;
    }

    public String getChannel() {
        return channel;
    }

    public String getMessage() {
        return message;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getSrvrTid() {
        return srvrTid;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The only setter for these two fields, so amount and currency code always change together;
     * either may be null.
     */
    public void setAmount(BigDecimal amount, String currencyCode) {
        this.amount = amount;
        this.currencyCode = currencyCode;
    }

    public void setSrvrTid(String srvrTid) {
        this.srvrTid = srvrTid;
    }

    public Timestamp getLogDate() {
        return logDate;
    }

    public void setLogDate(Timestamp logDate) {
        this.logDate = logDate;
    }

    @Override
    public String toString() {
        // This text is the audit log entry's message, so every field appears in the log, with the
        // message last.
        return "AuditLogRecord[tranID=" + tranID + ", tranType=" + tranType + ", logDate=" + logDate
                + ", userID=" + userID + ", primaryUserID=" + primaryUserID + ", agentID=" + agentID
                + ", agentType=" + agentType + ", businessID=" + businessID + ", channel=" + channel
                + ", amount=" + amount + ", currencyCode=" + currencyCode + ", srvrTid=" + srvrTid
                + ", message=" + message + "]";
    }
}
