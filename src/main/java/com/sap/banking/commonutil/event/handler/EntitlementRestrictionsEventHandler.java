/*
 * Applies a Hazelcast cluster state named in the instance config property, then has the
 * entitlements admin service reload account restrictions into the cache. Each OSGi event runs both
 * steps in that order. Exceptions from the state change are caught and logged, so the reload still
 * runs.
 */
package com.sap.banking.commonutil.event.handler;

import com.galtezo.services.entitlements.interfaces.EntitlementsAdminService;
import com.hazelcast.cluster.ClusterState;
import com.hazelcast.core.HazelcastInstance;
import com.sap.banking.common.cache.interfaces.ICacheService;
import com.sap.banking.common.constants.CacheConstants;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class EntitlementRestrictionsEventHandler implements EventHandler {
	/*
	 * Cache service for interacting with the cache.
	 */
	@Autowired
	public ICacheService cacheService;

	@Autowired
	HazelcastInstance hzInstance;

	@Autowired
	@Qualifier(value = "entitlementsAdminServiceImpl")
	private EntitlementsAdminService entitlementsAdminService;

	private static final Logger logger = LoggerFactory.getLogger(EntitlementRestrictionsEventHandler.class);

	protected String cacheId = CacheConstants.PER_ACCOUNT_RESTRICTIONS;

	@Override
	public void handleEvent(Event event) {
		final String thisMethod = "EntitlementRestrictionsEventHandler.handleEvent";

		// Runs before the reload; it catches its own exceptions, so a bad state setting does not
		// stop the reload.
		updateHazelcastClusterState();
		
		entitlementsAdminService.reloadEntitlementAccountRestrictionsToCache();
	}

	private void updateHazelcastClusterState() {
		try {
			// Saved before any change so the log line below can show the old and new states.
			String cureentClusterStateString = "" + hzInstance.getCluster().getClusterState();
			logger.info("Current hazelcast cluster state is {}", hzInstance.getCluster().getClusterState());

			String newClusterState = hzInstance.getConfig().getProperty("ocb.hazelcast.cluster.state");
			// A missing or empty property leaves the cluster state unchanged.
			if (newClusterState != null && !newClusterState.isEmpty()) {
				// An unmatched value maps to null and is passed on as is; any exception lands in
				// the catch below.
				hzInstance.getCluster().changeClusterState(getClusterState(newClusterState));
			}
			logger.info("hazelcast cluster state is  changes from {} -> {}", cureentClusterStateString,
					hzInstance.getCluster().getClusterState());

		} catch (Exception e) {
			logger.error("updateHazelcastClusterState: Error while changing hazelcast cluster state", e);
		}
	}

	/**
	 * Matches the exact, case-sensitive enum name: "FROZEN" gives FROZEN, while "frozen" gives
	 * null.
	 */
	private ClusterState getClusterState(String state) {
		if (state.equals(ClusterState.NO_MIGRATION.toString())) {
			return ClusterState.NO_MIGRATION;
		} else if (state.equals(ClusterState.ACTIVE.toString())) {
			return ClusterState.ACTIVE;
		} else if (state.equals(ClusterState.FROZEN.toString())) {
			return ClusterState.FROZEN;
		} else if (state.equals(ClusterState.IN_TRANSITION.toString())) {
			return ClusterState.IN_TRANSITION;
		} else if (state.equals(ClusterState.PASSIVE.toString())) {
			return ClusterState.PASSIVE;
		} else {
			// default to null
			return null;
		}

	}

}
