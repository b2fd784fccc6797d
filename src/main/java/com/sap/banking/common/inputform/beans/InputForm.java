/*
 * Serializable bean of plain fields with getters and setters. Nothing is checked or copied, so
 * getData returns the very map that was set, and later changes made through either reference show
 * up in both.
 */
package com.sap.banking.common.inputform.beans;

import java.io.Serializable;
import java.util.Map;

/**
 * An input form as entered on a channel: the component it belongs to and its data, a map of
 * field names to values, nested maps included.
 */
public class InputForm implements Serializable {

    private static final long serialVersionUID = 1L;

    private String employeeId;
    private String namespace;
    private String channelType;
    private String componentType;
    private String componentName;
    private String componentId;
    private String description;
    /**
     * Values may be nested maps; serializing the form succeeds only if every value held is itself
     * serializable.
     */
    private Map<String, Object> data;

    public String getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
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

    public Map<String, Object> getData() {
        return data;
    }

    /**
     * Stores the caller's map itself, with no copy and no null check.
     */
    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
