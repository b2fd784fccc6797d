/*
 * Serializable pair of a message id and a user id, both null until set.
 */
package com.sap.banking.common.beans;

import java.io.Serializable;

/**
 * An offer made to a user through a message; adding one to the offers cache raises an immediate
 * alert.
 */
public class Offer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No equals or hashCode is defined, so two offers with the same ids are still distinct keys in
     * a set or map.
     */
    private String messageId;
    private String userId;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
