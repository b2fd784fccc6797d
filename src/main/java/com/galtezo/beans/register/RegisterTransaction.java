/*
 * Serializable transaction holding an int register ID, 0 until set, and a string-to-string
 * property map.
 */
package com.galtezo.beans.register;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A transaction of a user's account register, with named properties (such as ACCOUNT).
 */
public class RegisterTransaction implements Serializable {

    private static final long serialVersionUID = 1L;

    private int registerId;
    /**
     * Final, so the map object is never replaced; set with an existing name overwrites its value,
     * and storing null makes get return null just as for an unset name.
     */
    private final HashMap<String, String> properties = new HashMap<String, String>();

    public void setRegisterId(int registerId) {
        this.registerId = registerId;
    }

    public int getRegisterIdValue() {
        return registerId;
    }

    public void set(String name, String value) {
        properties.put(name, value);
    }

    /**
     * The named property, or null when it is not set.
     */
    public String get(String name) {
        return properties.get(name);
    }
}
