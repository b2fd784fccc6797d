/*
 * Describes a channel as a serializable, cloneable bean whose identity is its id alone. equals and
 * hashCode read only id, so two channels with the same id but different names, types or group IDs
 * collide in sets and map keys. clone returns a field-by-field copy.
 */
package com.galtezo.csil.beans.entitlements;

import java.io.Serializable;
import java.util.Objects;

/**
 * A channel through which users reach the bank (e.g. web or mobile), with its name, description,
 * numeric type and the ID of the entitlement group of the same name. Two channels are equal when
 * their IDs are equal.
 */
public class Channel implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * The only field equality uses; two channels that both have a null id are equal.
     */
    private String id;
    private String name;
    private String description;
    private int channelType;
    private int channelGroupId;

    public Channel() {
    }

    public Channel(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getChannelType() {
        return channelType;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public int getChannelGroupId() {
        return channelGroupId;
    }

    public void setChannelGroupId(int channelGroupId) {
        this.channelGroupId = channelGroupId;
    }

    @Override
    public Object clone() {
        // Channel implements Cloneable, so super.clone copies every field and the checked
        // exception cannot arise here; it is rethrown unchecked instead of being declared.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Channel)) {
            return false;
        }
        return Objects.equals(id, ((Channel) o).id);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null id, which agrees with equals treating two null ids
        // as equal.
        return Objects.hashCode(id);
    }
}
