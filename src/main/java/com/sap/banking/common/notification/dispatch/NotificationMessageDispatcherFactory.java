/*
 * Chooses a dispatcher bean for a scope-type id and a dispatch mode, looking the bean up by id
 * through OSGIUtil. The id is expanded into a set of NotificationScopeType values. In
 * INTRA_CLUSTER mode a current-node scope wins over the cluster-wide scopes. In INTER_CLUSTER mode
 * only a multi-cluster scope yields a dispatcher. When nothing matches, or the mode is null, null
 * is returned, so callers must check.
 */
package com.sap.banking.common.notification.dispatch;

import com.sap.banking.common.notification.constants.NotificationScopeType;
import com.sap.banking.common.notification.interfaces.NotificationMessageDispatcher;
import com.sap.banking.common.util.OSGIUtil;

import java.util.EnumSet;

public class NotificationMessageDispatcherFactory {
    
    public enum DispatchMode {
        INTER_CLUSTER , INTRA_CLUSTER ;
    }
    /**
     * Bean ids passed to OSGIUtil.getBean; each must match the id under which the dispatcher bean
     * is registered.
     */
    private static String INTRA_NODE_NOTIFICATION_DISPATCHER_BEAN_ID = "intraNodeNotificationMessageDispatcher";
    private static String INTRA_CLUSTER_NOTIFICATION_DISPATCHER_BEAN_ID = "intraClusterNotificationMessageDispatcher";
    private static String INTER_CLUSTER_NOTIFICATION_DISPATCHER_BEAN_ID = "interClusterNotificationMessageDispatcher";

    public static NotificationMessageDispatcher getNotificationMessageDispatcher ( long notificationScopeTypeId , DispatchMode dispatchMode ) {        
        EnumSet<NotificationScopeType> notificationScopeTypes = null;
        NotificationMessageDispatcher notificationMessageDispatcher = null;
        boolean containsMCESCope = false;
        
        notificationScopeTypes = NotificationScopeType.getAllScopeTypes ( notificationScopeTypeId );
        
        // Order matters: a set holding both CURRENT_NODE_THIS_CLUSTER and ALL_NODES_THIS_CLUSTER
        // gets the intra-node dispatcher, not the intra-cluster one.
        if ( dispatchMode == DispatchMode.INTRA_CLUSTER ) {
            if ( notificationScopeTypes.contains ( NotificationScopeType.CURRENT_NODE_THIS_CLUSTER ) ) {
                notificationMessageDispatcher = ( NotificationMessageDispatcher ) OSGIUtil.getBean ( INTRA_NODE_NOTIFICATION_DISPATCHER_BEAN_ID );
            }
            else if ( notificationScopeTypes.contains ( NotificationScopeType.SINGLE_NODE_THIS_CLUSTER   ) ||
                      notificationScopeTypes.contains ( NotificationScopeType.REST_OF_THE_NODES_THIS_CLUSTER ) ||
                      notificationScopeTypes.contains ( NotificationScopeType.ALL_NODES_THIS_CLUSTER ) ) {
                notificationMessageDispatcher = ( NotificationMessageDispatcher ) OSGIUtil.getBean ( INTRA_CLUSTER_NOTIFICATION_DISPATCHER_BEAN_ID );
            }
        }
        else if ( dispatchMode == DispatchMode.INTER_CLUSTER ) {
            // Decided from the raw id rather than from the expanded set built above.
            containsMCESCope = NotificationScopeType.containsMultiClusterNotificationScope ( notificationScopeTypeId );
            if ( containsMCESCope ) {
                notificationMessageDispatcher = ( NotificationMessageDispatcher ) OSGIUtil.getBean ( INTER_CLUSTER_NOTIFICATION_DISPATCHER_BEAN_ID );
            }
        }
        // Null when no branch matched, e.g. INTER_CLUSTER mode with no multi-cluster scope in the
        // id.
        return notificationMessageDispatcher;
    }
}
