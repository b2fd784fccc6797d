/*
 * Mutable data bean that carries one device registration between the adapter and its callers, with
 * a plain getter and setter per column and no checks or defaults.
 */
package com.sap.banking.appregistration.beans;

import java.io.Serializable;
import java.util.Date;

/**
 * A mobile app registration of a user's device (a row of MBK_APP_REGISTRATION): the device, its
 * push token, its auth token and their dates. Used as search criteria too, where null fields do
 * not take part.
 */
public class AppRegistration implements Serializable {

    /**
     * Fixed explicitly so that serialized instances stay readable after compatible field changes;
     * changing this value breaks deserialization of instances written with the old one.
     */
    private static final long serialVersionUID = 1L;

    private String registrationID;
    /**
     * An Integer rather than an int so that it can be null, which is how a criteria instance
     * leaves the directory out of a match.
     */
    private Integer directoryId;
    private String pushToken;
    /**
     * Every Date field is stored and returned as the very object passed in, not a copy, so
     * changing a Date obtained from a getter changes this bean too.
     */
    private Date pushTokenUpdatedDate;
    private String deviceName;
    private String devicePlatform;
    private String deviceUniqueID;
    private String deviceHomeLocation;
    /**
     * pushEnabled, status and tcAccepted are free Strings; the bean does not restrict them to any
     * set of values.
     */
    private String pushEnabled;
    /**
     * Not transient, so the auth token, like the push token, is written out whenever the bean is
     * serialized.
     */
    private String authToken;
    private Date authTokenUpdatedDate;
    private String status;
    private String tcAccepted;
    private Date tcAcceptedDate;
    private Date lastAccessedDate;

    public String getRegistrationID() {
        return registrationID;
    }

    public void setRegistrationID(String registrationID) {
        this.registrationID = registrationID;
    }

    public Integer getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(Integer directoryId) {
        this.directoryId = directoryId;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public Date getPushTokenUpdatedDate() {
        return pushTokenUpdatedDate;
    }

    public void setPushTokenUpdatedDate(Date pushTokenUpdatedDate) {
        this.pushTokenUpdatedDate = pushTokenUpdatedDate;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDevicePlatform() {
        return devicePlatform;
    }

    public void setDevicePlatform(String devicePlatform) {
        this.devicePlatform = devicePlatform;
    }

    public String getDeviceUniqueID() {
        return deviceUniqueID;
    }

    public void setDeviceUniqueID(String deviceUniqueID) {
        this.deviceUniqueID = deviceUniqueID;
    }

    public String getDeviceHomeLocation() {
        return deviceHomeLocation;
    }

    public void setDeviceHomeLocation(String deviceHomeLocation) {
        this.deviceHomeLocation = deviceHomeLocation;
    }

    public String getPushEnabled() {
        return pushEnabled;
    }

    public void setPushEnabled(String pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public Date getAuthTokenUpdatedDate() {
        return authTokenUpdatedDate;
    }

    public void setAuthTokenUpdatedDate(Date authTokenUpdatedDate) {
        this.authTokenUpdatedDate = authTokenUpdatedDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTcAccepted() {
        return tcAccepted;
    }

    public void setTcAccepted(String tcAccepted) {
        this.tcAccepted = tcAccepted;
    }

    public Date getTcAcceptedDate() {
        return tcAcceptedDate;
    }

    public void setTcAcceptedDate(Date tcAcceptedDate) {
        this.tcAcceptedDate = tcAcceptedDate;
    }

    public Date getLastAccessedDate() {
        return lastAccessedDate;
    }

    public void setLastAccessedDate(Date lastAccessedDate) {
        this.lastAccessedDate = lastAccessedDate;
    }
}
