/*
 * Defines the callbacks of a receiving module. The message's command type selects which On method
 * is called, and the module and service types decide which listener is chosen for a message. Each
 * callback may throw, so the caller has to handle failures.
 */
package com.sap.banking.common.notification.interfaces;

import com.sap.banking.common.notification.constants.NotificationModuleType;

import java.io.Serializable;

/**
 * Callback of a module that receives notification messages: one method per command type, plus the
 * module type it serves and its service type ("CORE" or "CUSTOM"; a CUSTOM listener takes
 * precedence).
 */
public interface NotificationMessageListener {

    <V extends Serializable> void OnInvalidate(NotificationMessage<V> notificationMessage) throws Exception;

    <V extends Serializable> void OnLoad(NotificationMessage<V> notificationMessage) throws Exception;

    <V extends Serializable> void OnRefresh(NotificationMessage<V> notificationMessage) throws Exception;

    <V extends Serializable> void OnPrefetch(NotificationMessage<V> notificationMessage) throws Exception;

    <V extends Serializable> void OnExecute(NotificationMessage<V> notificationMessage) throws Exception;

    /**
     * Matched against the message's module type to find the listener that should receive it.
     */
    NotificationModuleType getNotificationModuleType();

    /**
     * Returns "CORE" or "CUSTOM"; when both kinds exist for a module, the CUSTOM listener is the
     * one used.
     */
    String getServiceType();
}
