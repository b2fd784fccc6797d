/*
 * Serializable message bean whose recipient and memo start null and whose parameter map starts
 * empty.
 */
package com.galtezo.beans.messages;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A message to deliver: its recipient, its memo text (for push notifications a JSON object) and
 * named parameters such as the recipient's profile ID.
 */
public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private String to;
    private String memo;
    /**
     * Starts as an empty map rather than null, so getParameters().put works on a fresh message;
     * setParameters replaces the map object itself and may install null.
     */
    private Map<String, Object> parameters = new HashMap<String, Object>();

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }
}
