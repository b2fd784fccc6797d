package com.sap.banking.common.notification.helpers;

import com.hazelcast.config.Config;
import com.hazelcast.core.Cluster;
import com.hazelcast.core.DistributedObject;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.IdGenerator;

import java.util.Collection;

/**
 * Helper class to proxy hazelcast classes.
 */
public class HazelcastHelper {
	private static HazelcastInstance hazelcastWrapper;
	
	/**
	 * Wrapper for getDistributedObjects from HazelcastInstance class.
	 * @return Collection<DistributedObject> Returned Collection<DistributedObject>
	 */
	public static Collection<DistributedObject> getDistributedObjects() {
		// Throws NullPointerException if initialize has not been called yet.
		return hazelcastWrapper.getDistributedObjects();
	}

	/**
	 * Wrapper for getIdGenerator from HazelcastInstance class.
	 * @param generatorName Defines the name of generator
	 * @return IdGenerator Returned IdGenerator
	 */
	public static IdGenerator getIdGenerator(String generatorName) {
		return hazelcastWrapper.getIdGenerator(generatorName);
	}

	/**
	 * Wrapper for getTopic from HazelcastInstance class.
	 * @param topicName Name of the topic
	 * @return ITopic<E> generic Returned ITopic
	 */
	public static <E> ITopic<E> getTopic(String topicName) {
		return hazelcastWrapper.getTopic(topicName);
	}

	/**
	 * Wrapper for getCluster from HazelcastInstance class.
	 * @return Cluster Returned Cluster instance
	 */
	public static Cluster getCluster() {
		return hazelcastWrapper.getCluster();
	}
	
	/**
	 * Must be called before any other method here, since they all use this instance. A later call
	 * replaces the instance for every caller.
	 */
	public static void initialize(HazelcastInstance hzWrapper) {
		hazelcastWrapper = hzWrapper;
	}

	public static Config getConfig() {

		return hazelcastWrapper.getConfig();
	}
}
