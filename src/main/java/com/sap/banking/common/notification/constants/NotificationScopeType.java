/*
 * Defines scopes as bits that combine into one long mask, together with helpers that convert
 * between masks and EnumSets. The filter helpers drop the scopes that reach other clusters unless
 * the caller asks to keep them. getEquivalentLocalNotificationScopeTypeId translates a scope that
 * targets other clusters into the matching scope to apply once the message arrives there. All the
 * helpers build new sets and never change their input.
 */
package com.sap.banking.common.notification.constants;

import java.util.EnumSet;

/**
 * Where a notification message is to be processed. Each id is one bit, so a message's scope
 * (DNF_NOTIFICATION_MESSAGE.NOTIFICATION_SCOPE_TYPE_ID) is a mask of several types. The
 * REST_OF_THE_CLUSTERS types reach other clusters (multi-cluster mode only); each of them has an
 * equivalent scope in the receiving cluster.
 */
public enum NotificationScopeType {

    /**
     * Each id is a distinct power of two, from 1 to 32. A new constant needs the next free bit
     * (64), or the masks would overlap.
     */
    CURRENT_NODE_THIS_CLUSTER(1L, false),
    SINGLE_NODE_THIS_CLUSTER(2L, false),
    REST_OF_THE_NODES_THIS_CLUSTER(4L, false),
    ALL_NODES_THIS_CLUSTER(8L, false),
    SINGLE_NODE_REST_OF_THE_CLUSTERS(16L, true),
    ALL_NODES_REST_OF_THE_CLUSTERS(32L, true);

    private final long notificationScopeTypeId;

    /**
     * Marks the two scopes that the filters drop when includeMultiClusterScopes is false.
     */
    private final boolean multiClusterScope;

    NotificationScopeType(long notificationScopeTypeId, boolean multiClusterScope) {
        this.notificationScopeTypeId = notificationScopeTypeId;
        this.multiClusterScope = multiClusterScope;
    }

    /**
     * Returns the id of the scope this type stands for in a receiving cluster, or Long.MIN_VALUE
     * for a scope of the current cluster.
     */
    public long getEquivalentLocalNotificationScopeTypeId() {
        // For example, ALL_NODES_REST_OF_THE_CLUSTERS maps to 8, the id of ALL_NODES_THIS_CLUSTER.
        // Any scope of this cluster falls to the default branch.
        switch (this) {
            case SINGLE_NODE_REST_OF_THE_CLUSTERS:
                return SINGLE_NODE_THIS_CLUSTER.notificationScopeTypeId;
            case ALL_NODES_REST_OF_THE_CLUSTERS:
                return ALL_NODES_THIS_CLUSTER.notificationScopeTypeId;
            default:
                // Long.MIN_VALUE sets only the sign bit, which no constant uses, so
                // getAllScopeTypes turns this value into an empty set.
                return Long.MIN_VALUE;
        }
    }

    /**
     * Returns the mask of the given scope types; 0 for a null or empty set.
     */
    public static long getNotificationScopeTypeValue(EnumSet<NotificationScopeType> notificationScopeTypes) {
        // The mask starts at 0, so a null or empty set gives a mask of 0, which the message
        // interface treats as no scope.
        long notificationScopeTypeValue = 0L;
        if (notificationScopeTypes != null) {
            for (NotificationScopeType scopeType : notificationScopeTypes) {
                // Each bit is ORed in, so duplicates cannot add up. For example,
                // {SINGLE_NODE_THIS_CLUSTER, ALL_NODES_REST_OF_THE_CLUSTERS} gives 2|32 = 34.
                notificationScopeTypeValue |= scopeType.notificationScopeTypeId;
            }
        }
        return notificationScopeTypeValue;
    }

    /**
     * Returns every scope type whose bit is set in the mask; an empty set when there is none.
     */
    public static EnumSet<NotificationScopeType> getAllScopeTypes(long notificationScopeTypeId) {
        EnumSet<NotificationScopeType> scopeTypes = EnumSet.noneOf(NotificationScopeType.class);
        for (NotificationScopeType scopeType : values()) {
            // Tests each constant's bit. A mask of 34 gives back SINGLE_NODE_THIS_CLUSTER and
            // ALL_NODES_REST_OF_THE_CLUSTERS, and a negative mask contributes only the low bits it
            // happens to set.
            if ((notificationScopeTypeId & scopeType.notificationScopeTypeId) != 0) {
                scopeTypes.add(scopeType);
            }
        }
        return scopeTypes;
    }

    /**
     * Returns the scope types of the mask, without the multi-cluster ones unless
     * includeMultiClusterScopes is true.
     */
    public static EnumSet<NotificationScopeType> getValidScopeTypes(long notificationScopeTypeId,
            boolean includeMultiClusterScopes) {
        // Decodes the mask first and then filters it. With a mask of 34 and false, only
        // SINGLE_NODE_THIS_CLUSTER remains.
        return getValidScopeTypes(getAllScopeTypes(notificationScopeTypeId), includeMultiClusterScopes);
    }

    /**
     * Returns a copy of the given scope types, without the multi-cluster ones unless
     * includeMultiClusterScopes is true; an empty set for null.
     */
    public static EnumSet<NotificationScopeType> getValidScopeTypes(EnumSet<NotificationScopeType> notificationScopeTypes,
            boolean includeMultiClusterScopes) {
        // Builds a new set, so the caller's set is never changed, even when nothing is filtered
        // out.
        EnumSet<NotificationScopeType> validScopeTypes = EnumSet.noneOf(NotificationScopeType.class);
        if (notificationScopeTypes != null) {
            for (NotificationScopeType scopeType : notificationScopeTypes) {
                // When includeMultiClusterScopes is true, every type is kept; otherwise the types
                // flagged multiClusterScope are skipped.
                if (includeMultiClusterScopes || !scopeType.multiClusterScope) {
                    validScopeTypes.add(scopeType);
                }
            }
        }
        return validScopeTypes;
    }

    /**
     * Tells whether the mask holds a scope that reaches other clusters.
     */
    public static boolean containsMultiClusterNotificationScope(long notificationScopeTypeId) {
        // Only bits 16 and 32 make this true. A mask of 34 returns true, while a mask of 15
        // returns false.
        for (NotificationScopeType scopeType : getAllScopeTypes(notificationScopeTypeId)) {
            if (scopeType.multiClusterScope) {
                return true;
            }
        }
        return false;
    }
}
