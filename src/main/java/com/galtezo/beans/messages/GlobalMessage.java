/*
 * Serializable bean carrying only a global message's ID, which stays null until setGlobalMsgID
 * stores it unchanged.
 */
package com.galtezo.beans.messages;

import java.io.Serializable;

/**
 * A message published by the bank to many users.
 */
public class GlobalMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String globalMsgID;

    public String getGlobalMsgID() {
        return globalMsgID;
    }

    public void setGlobalMsgID(String globalMsgID) {
        this.globalMsgID = globalMsgID;
    }
}
