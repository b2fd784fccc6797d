/*
 * Plain serializable bean that holds one stored data record and the fields identifying it, with no
 * checks, defaults or logic of its own.
 */
package com.sap.banking.beans.directorydata;

import java.io.Serializable;

/**
 * A record of data stored for a user's profile directory entry, such as the compressed data of an
 * input form, identified by its namespace, channel type and component.
 */
public class DirectoryData implements Serializable {

    /**
     * Fixed explicitly so that serialized instances stay readable after compatible field changes;
     * a new value breaks reading instances written with the old one.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A primitive int, so an unset profile reads as 0, while every String field reads as null
     * until it is set.
     */
    private int profileID;
    private String employeeId;
    private String nameSpace;
    private String channelType;
    private String componentType;
    private String componentName;
    private String componentId;
    private String description;
    /**
     * Kept exactly as the string given; this bean neither compresses nor decompresses it.
     */
    private String data;

    public int getProfileID() {
        return profileID;
    }

    public void setProfileID(int profileID) {
        this.profileID = profileID;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    public String getChannelType() {
        return channelType;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public String getComponentType() {
        return componentType;
    }

    public void setComponentType(String componentType) {
        this.componentType = componentType;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
