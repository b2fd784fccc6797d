/*
 * Reports the heap cost of one cluster member's own entries of the named map, returned as decimal
 * text, when run as a task on that member. Hazelcast calls setHazelcastInstance on the receiving
 * member before call, and call depends on that order.
 */
package com.sap.banking.common.cache.util.beans;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * Task run on each cluster member: returns, as text, the heap cost in bytes of the member's own
 * entries of the named map.
 */
public class DistrubutedMapStats implements Callable<String>, Serializable, HazelcastInstanceAware {

    private static final long serialVersionUID = 1L;

    private final String cacheName;
    /**
     * Transient, so it is not serialized with the task; the receiving member supplies its own
     * instance.
     */
    private transient HazelcastInstance hazelcastInstance;

    public DistrubutedMapStats(String cacheName) {
        this.cacheName = cacheName;
    }

    @Override
    public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = hazelcastInstance;
    }

    @Override
    public String call() {
        return String.valueOf(hazelcastInstance.getMap(cacheName).getLocalMapStats().getHeapCost());
    }
}
