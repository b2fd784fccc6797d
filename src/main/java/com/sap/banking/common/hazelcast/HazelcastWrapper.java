/*
 * Wraps a Hazelcast member so the rest of the application can use it as a HazelcastInstance:
 * initialize() loads a Config from an external or bundled hazelcast.xml, then sets the group name,
 * password, TCP/IP members, port, extra properties and management center from properties pushed in
 * through updateConfiguration, and starts the member. Nearly every HazelcastInstance method then
 * passes straight through to that member. updateConfiguration merges incoming properties and
 * releases a one-shot latch that initialize waits on for a bounded time, so configuration should
 * arrive before initialize or within the timeout. When the HAZELCAST_KUBERNETES environment
 * variable is true, the property-driven steps are skipped and Kubernetes discovery is used
 * instead.
 */
package com.sap.banking.common.hazelcast;

import com.galtezo.beans.util.StringUtil;
import com.hazelcast.cardinality.CardinalityEstimator;
import com.hazelcast.config.Config;
import com.hazelcast.config.DiscoveryStrategyConfig;
import com.hazelcast.config.MCMutualAuthConfig;
import com.hazelcast.config.ManagementCenterConfig;
import com.hazelcast.config.XmlConfigBuilder;
import com.hazelcast.core.ClientService;
import com.hazelcast.core.Cluster;
import com.hazelcast.core.DistributedObject;
import com.hazelcast.core.DistributedObjectListener;
import com.hazelcast.core.Endpoint;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IAtomicLong;
import com.hazelcast.core.IAtomicReference;
import com.hazelcast.core.ICacheManager;
import com.hazelcast.core.ICountDownLatch;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.IList;
import com.hazelcast.core.ILock;
import com.hazelcast.core.IMap;
import com.hazelcast.core.IQueue;
import com.hazelcast.core.ISemaphore;
import com.hazelcast.core.ISet;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.IdGenerator;
import com.hazelcast.core.LifecycleService;
import com.hazelcast.core.MultiMap;
import com.hazelcast.core.PartitionService;
import com.hazelcast.core.ReplicatedMap;
import com.hazelcast.cp.CPSubsystem;
import com.hazelcast.crdt.pncounter.PNCounter;
import com.hazelcast.durableexecutor.DurableExecutorService;
import com.hazelcast.flakeidgen.FlakeIdGenerator;
import com.hazelcast.kubernetes.HazelcastKubernetesDiscoveryStrategyFactory;
import com.hazelcast.logging.LoggingService;
import com.hazelcast.mapreduce.JobTracker;
import com.hazelcast.nio.ssl.BasicSSLContextFactory;
import com.hazelcast.quorum.QuorumService;
import com.hazelcast.ringbuffer.Ringbuffer;
import com.hazelcast.scheduledexecutor.IScheduledExecutorService;
import com.hazelcast.transaction.HazelcastXAResource;
import com.hazelcast.transaction.TransactionContext;
import com.hazelcast.transaction.TransactionException;
import com.hazelcast.transaction.TransactionOptions;
import com.hazelcast.transaction.TransactionalTask;
import com.sap.banking.common.exception.BLException;
import com.sap.banking.commonutil.adapters.interfaces.ServerListAdapter;
import com.sap.banking.commonutilconfig.bo.interfaces.CommonFileConfig;
import com.sap.banking.configuration.services.DeploymentConfigService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * The wrapped member exists only after initialize() completes, so every delegating method below
 * throws NullPointerException if called earlier or after initialize failed.
 */
public class HazelcastWrapper implements HazelcastInstance {

	/**
	 * Assigned only by initialize() or configureForKubernetes(), each by a call to
	 * Hazelcast.newHazelcastInstance.
	 */
	private HazelcastInstance hazelcastInstance;
	/**
	 * Source of the bundled common/hazelcast.xml; it must be set before initialize runs whenever
	 * no external hazelcast.xml path is configured or that file fails to load.
	 */
	private CommonFileConfig commonFileConfig;
	/**
	 * Application-wide properties; initialize reads ocb.group.name and ocb.application.type from
	 * here, separately from the Hazelcast properties pushed through updateConfiguration.
	 */
	@Autowired
	@Qualifier("ocbconfigPropConfig")
	protected Properties ocbconfigPropConfigRef;

	private static Logger logger = LoggerFactory
			.getLogger(HazelcastWrapper.class);
	// Local IP
	private String _hostAddress;
	// host name
	private String _hostName;
	private String _canonicalHostName;
	/**
	 * Counts non-empty configuration updates, only for the warning log in updateConfiguration.
	 */
	private long updateCount;
	private static final String HAZELCAST_PREFIX = "ocb.hazelcast.";
	private static final String OCB_PREFIX = "ocb";
	private static final String MANCENTER_PREFIX = "hazelcast.mancenter.";
	private static final String HAZELCAST_GROUP_NAMES = "ocb.hazelcast.group.names";
	private static final String HAZELCAST_GROUP_PASSWORD = "ocb.hazelcast.password.";
	private static final String HAZELCAST_PASSWORD = "ocb.hazelcast.default.password";
	private static final String HAZELCAST_DISTRBUTED_CACHE_ENABLED = "ocb.hazelcast.distributed.cache.enable";
	private static final String COMMA = ",";
	private static final String LOCALHOST_IP_ADDRESS = "127.0.0.1";
	private static final String DEFAULT_CLUSTER = "DEFAULT_CLUSTER";
	private static final String HAZELCAST_MEMBERS = "ocb.hazelcast.members.";
	private static final String HAZELCAST_PORT = "ocb.hazelcast.port.";
	private static final String OCB_APPLICATION_TYPE_BC = "bc";
	private static final String SERVER_LIST_MODULE_NAME = "CACHE";
	
	private static final String MANCENTER_ENABLE_PROPERTY = "hazelcast.mancenter.enabled";
	private static final String MANCENTER_URL_PROPERTY = "hazelcast.mancenter.url";
	private static final String MANCENTER_UPDATE_INTERVAL_PROPERTY = "hazelcast.mancenter.update.interval";
	private static final String MANCENTER_MUTUAL_AUTH_ENABLE_PROPERTY = "hazelcast.mancenter.mutualauth.enabled";
	private static final String MANCENTER_MUTUAL_AUTH_FACTORY_CLASS_PROPERTY = "hazelcast.mancenter.mutualauth.factoryclass";
	private static final String MANCENTER_MUTUAL_AUTH_PROPERTY_PREFIX = "hazelcast.mancenter.mutualauth.property.";

	// 0-255.0-255.0-255.0-255
	private String IPADDRESS_PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
			+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
			+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
			+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
	
	/**
	 * One-shot gate with a count of 1: updateConfiguration opens it and initialize waits on it;
	 * later countDown calls have no further effect.
	 */
	private CountDownLatch initializationLatch = new CountDownLatch(1);
	/**
	 * Holds the last value computed by getLatchTimeOut, in seconds.
	 */
	private int latchTimeOut;
	/**
	 * Set once the first non-empty configuration update arrives; initialize skips the latch wait
	 * when it is already true.
	 */
	private boolean isConfigUpdated;
	private static final int DEFAULT_LATCH_TIME_OUT = 5;
	
	
	@Autowired
	private DeploymentConfigService deploymentConfigService;
	@Autowired
	private ServerListAdapter serverListAdapterImpl;
	
	/**
	 * Accumulates every configuration update by merging, so keys from earlier updates stay unless
	 * a later update replaces them.
	 */
	private Properties hazelcastConfigProperties = new Properties();
	

	public void initialize() throws BLException {
		String thisMethod = "HazelcastWrapper.initialize: ";
		try {
			// Boolean.valueOf yields true only for the text "true" in any case; an unset variable
			// gives false.
			boolean isKubernetesEnvironment = Boolean
					.valueOf(System.getenv("HAZELCAST_KUBERNETES"));
			if (isKubernetesEnvironment) {
				// The Kubernetes path returns right away, so the host fields, group, password,
				// members, copied properties, management center and server-list registration below
				// are never applied.
				configureForKubernetes();
				return;
			}
			// The host address becomes the only TCP/IP member in the non-clustered branch, and the
			// host name forms part of that branch's group name.
			_hostAddress = InetAddress.getLocalHost().getHostAddress();
			_hostName = InetAddress.getLocalHost().getHostName();
			_canonicalHostName = InetAddress.getLocalHost()
					.getCanonicalHostName();
			
			// Waits up to the latch timeout for updateConfiguration; on timeout or interrupt it
			// carries on with whatever properties have been merged so far, possibly none.
			if (!isConfigUpdated) {
				logger.warn("HazelcastWrapper is not initialized waiting for {} seconds for it to be initialized", getLatchTimeOut());
				try {
					// await returns false on timeout; either way execution continues to read the
					// properties below.
					if(initializationLatch.await(getLatchTimeOut(), TimeUnit.SECONDS)) {
						logger.info(thisMethod);
					}
				} catch (InterruptedException e) {
					// continue with whatever configuration is available
				}
			}
			
			String property = getHazelcastConfigProperties().getProperty(
					HAZELCAST_DISTRBUTED_CACHE_ENABLED);
			boolean distrubutedCacheEnabled = true;
			try {
				// Only an explicit value that is not "true" disables the distributed cache:
				// "false" or "no" disable it, while an absent key leaves it enabled.
				if (property != null && !Boolean.parseBoolean(property)) {
					distrubutedCacheEnabled = false;
				}
			} catch (Throwable t) {
				logger.warn(thisMethod
						+ " --> Unable to read hazelcast property from ocb config (setting deafult value to true) --> "
						+ HAZELCAST_DISTRBUTED_CACHE_ENABLED);
			}
			
			String clusterName = null;
			if (ocbconfigPropConfigRef != null) {
				// Falls back to DEFAULT_CLUSTER when ocb.group.name is absent, which then triggers
				// the warning below.
				clusterName = ocbconfigPropConfigRef.getProperty(
						"ocb.group.name", DEFAULT_CLUSTER);
				if (clusterName != null)
					clusterName = clusterName.trim();

				if (clusterName.equalsIgnoreCase(DEFAULT_CLUSTER)) {
					logger.warn("Cluster name property --> ocb.group.name is not set in OSGI Configuration com.sap.banking.ocbconfig.cfg file");
				}

			}

			String groupNames = null;
			String groupName = null;
			String[] groupNameArray = null;
			String hazelCastGroupPassword = null;
			// The XML config is loaded before any branching so both the clustered and the
			// standalone branch adjust the same Config object.
			Config config = getHazelcastConfig();
			if (config == null) {
				throw new BLException("HazelcastWrapper.initialize", -1,
						"Unable to create config for hazelcast.xml configuration.");
			}
			List<String> memberList = new ArrayList<String>();
			// Clustered branch: used only when the distributed cache is enabled and the deployment
			// is not cloud; otherwise each node forms its own single-member group.
			if ( distrubutedCacheEnabled && !deploymentConfigService.isCloudDeploymentEnabled()) {
				groupNames = getHazelcastConfigProperties().getProperty(
						HAZELCAST_GROUP_NAMES);
				if (groupNames == null || groupNames.trim().isEmpty()) {
					throw new BLException(
							thisMethod,
							-1,
							"Unable to read hazelcast property from ocb config --> "
									+ HAZELCAST_GROUP_NAMES);
				}
				// Example: group names "A, B" with ocb.group.name "B" select group "B", whose
				// password, members and port are then read from keys ending in ".B".
				groupNameArray = groupNames.split(COMMA);
				boolean foundGroupName = false;
				for (String ocbGroupName : groupNameArray){
					if (ocbGroupName != null) {
                         ocbGroupName = ocbGroupName.trim();
                    }
					// The match is case-sensitive after trimming, so "b" in the list does not
					// select a cluster named "B".
					if (ocbGroupName != null
							&& clusterName.equals(ocbGroupName)) {
						foundGroupName = true;
						groupName = ocbGroupName;
						break;
					}
				}

				if (!foundGroupName) {
					throw new BLException(thisMethod, -1,
							" cluster name --> " + clusterName
									+ " is not configured for property -->"
									+ HAZELCAST_GROUP_NAMES);
				}

				// A group-specific password key wins; the default password key is read only when
				// the group key is absent.
				hazelCastGroupPassword = getHazelcastConfigProperties()
						.getProperty(HAZELCAST_GROUP_PASSWORD + groupName);
				// use default password if no group specific password is found
				if (hazelCastGroupPassword == null) {
					hazelCastGroupPassword = getHazelcastConfigProperties()
							.getProperty(HAZELCAST_PASSWORD);
				}
				String members = getHazelcastConfigProperties().getProperty(
						HAZELCAST_MEMBERS + groupName);
				String[] memberTokens = null;
				if (members != null) {
					memberTokens = members.split(COMMA);
					for (String member : memberTokens) {
						boolean validMember = member.trim().matches(
								IPADDRESS_PATTERN);
						if (!validMember) {
							// This plain Exception is caught by the generic handler below and
							// rethrown wrapped in a BLException.
							throw new java.lang.Exception(thisMethod
									+ "Invalid member IP Address: "
									+ member.trim());
						}
						memberList.add(member.trim());
					}
					// A members value of "," splits into zero tokens and so reaches this check; an
					// absent members key instead leaves the list empty without an error.
					if (memberList == null || memberList.isEmpty()) {
						throw new BLException(thisMethod, -1,
								" cluster name --> " + clusterName
										+ " doesnot have members configured -->"
										+ HAZELCAST_MEMBERS + groupName);
					}
				}

				String portNumberStr = getHazelcastConfigProperties()
						.getProperty(HAZELCAST_PORT + groupName);
				if (portNumberStr != null) {
					// A port that fails to parse stays 0, and 0 or a negative number leaves the
					// port from hazelcast.xml unchanged.
					int portNumber = 0;
					try {
						portNumber = Integer.parseInt(portNumberStr);
					} catch (Throwable e) {
						logger.warn(thisMethod
								+ " --> Unable to read hazelcast property from ocb config  --> "
								+ HAZELCAST_PORT + groupName);
					}

					if (portNumber > 0) {
						config.getNetworkConfig().setPort(portNumber);
					}
				}
			} else {
				// Standalone or cloud branch: the group name is the cluster name plus host name,
				// e.g. "PROD" on host "app01" gives "PROD_app01", and the only member is this
				// host's address.
				hazelCastGroupPassword = getHazelcastConfigProperties()
						.getProperty(HAZELCAST_PASSWORD);
				if (clusterName != null)
					groupName = clusterName + "_" + _hostName;
				else
					groupName = _hostName;
				memberList.add(_hostAddress);
				// In cloud deployments the current time in milliseconds and a random double are
				// appended, so each start gets a group name no other node shares.
				if (deploymentConfigService.isCloudDeploymentEnabled()){
					Calendar currentDate = Calendar.getInstance();
					groupName = groupName + "_" + currentDate.getTimeInMillis()+ String.valueOf(new SecureRandom().nextDouble());
				}
				
			}

			// The password is set only when non-empty; otherwise just the group name is applied
			// and any password from hazelcast.xml remains.
			if (hazelCastGroupPassword != null
					&& !hazelCastGroupPassword.isEmpty()) {
				config.getGroupConfig().setName(groupName)
						.setPassword(hazelCastGroupPassword);
			} else {
				config.getGroupConfig().setName(groupName);
			}

			// Replaces the TCP/IP member list from hazelcast.xml; whether TCP/IP joining is
			// enabled still comes from the XML.
			config.getNetworkConfig().getJoin().getTcpIpConfig()
					.setMembers(memberList);

			// process hazelcast properties from OCBConfig override preset
			// hazelcast.xml properties

			if (getHazelcastConfigProperties() != null) {
				// Copies the remaining pushed properties into the Hazelcast config: for example
				// "hazelcast.logging.type" is copied, while "ocb.hazelcast.port.A" or
				// "hazelcast.mancenter.url" are not.
				Properties hZproperties = new Properties();
				Properties ocbproperties = getHazelcastConfigProperties();
				Set<Object> keys = ocbproperties.keySet();
				Iterator<Object> keysitr = keys.iterator();

				while (keysitr.hasNext()) {
					String propName = (String) keysitr.next();
					if (!propName.startsWith(OCB_PREFIX)  && !propName.startsWith(MANCENTER_PREFIX) && !propName.startsWith(MANCENTER_MUTUAL_AUTH_PROPERTY_PREFIX)) {
						String value = ocbproperties.getProperty(propName);
						hZproperties.setProperty(propName, value);
						logger.info(
								"HazelcastWrapper: Setting hazelcast property {} with value {}",
								propName, value);
					}
				}
				// This merges into the properties object built from hazelcast.xml, so XML-level
				// properties not repeated here are kept and repeated ones are overridden.
				config.getProperties().putAll(hZproperties);
			}

			// set Hazelcast cluster state if available;
			if (getHazelcastConfigProperties().containsKey(
					HAZELCAST_PREFIX + "cluster.state")
					&& getHazelcastConfigProperties().getProperty(
							HAZELCAST_PREFIX + "cluster.state") != null) {
				// The cluster-state key starts with "ocb" and so was skipped by the copy loop; it
				// is added back here, under the same key, to the config properties.
				config.setProperty(HAZELCAST_PREFIX + "cluster.state",
						getHazelcastConfigProperties().getProperty(
								HAZELCAST_PREFIX + "cluster.state"));
			}
			// Management center settings must be placed on the Config before the instance is
			// created below, since the instance is built from this Config.
			enableHazelCastMancenter(config);
			// create hazelcast Instance with properties from hazelcast.xml
			hazelcastInstance = Hazelcast.newHazelcastInstance(config);
			// Registers the group under the CACHE module in the server list only outside cloud
			// deployments and only when the application type is absent or not "bc".
			if (!deploymentConfigService.isCloudDeploymentEnabled()  && groupName != null){
				String applicationType = ocbconfigPropConfigRef
						.getProperty("ocb.application.type");
				
				if (applicationType == null || !applicationType.equalsIgnoreCase(OCB_APPLICATION_TYPE_BC)) {
					serverListAdapterImpl.addServerToDBList(groupName, SERVER_LIST_MODULE_NAME);
				}
			}
		} catch (BLException e) {
			logger.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new BLException(-1, e, "HazelcastWrapper.initialize",
					"Unable to read hazelxast.xml configuration.");
		}
		finally {
			// Runs on every exit, including the Kubernetes return and successful starts, and logs
			// an error whenever no non-empty configuration update has arrived.
			if (!isConfigUpdated) {
				logger.error("Error in initializing the configuration properties. Stacktrace details as follows.-", Thread.currentThread().getStackTrace());
			}
		}
	}

	/**
	 * Starts the member from the XML config alone, switching joining from multicast and TCP/IP to
	 * the Kubernetes discovery strategy; a failure to load the XML propagates as BLException.
	 */
	private void configureForKubernetes() throws BLException {
		Config config = getHazelcastConfig();
		// Discovery strategies are consulted only when this property is "true", so it is set
		// alongside adding the strategy.
		config.getProperties().setProperty("hazelcast.discovery.enabled", "true");
		// Disabling Join over multicast
		config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
		config.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(false);

		DiscoveryStrategyConfig strategyConfig = new DiscoveryStrategyConfig(new HazelcastKubernetesDiscoveryStrategyFactory());

		config.getNetworkConfig().getJoin().getDiscoveryConfig().addDiscoveryStrategyConfig(strategyConfig);
		this.hazelcastInstance = Hazelcast.newHazelcastInstance(config);
    }

	/**
	 * The methods from here on forward each call unchanged to the wrapped member, except where a
	 * method returns a value of its own.
	 */
	@Override
	public String addDistributedObjectListener(
			DistributedObjectListener listener) {

		return hazelcastInstance.addDistributedObjectListener(listener);
	}

	@Override
	public <T> T executeTransaction(TransactionalTask<T> task)
			throws TransactionException {
		return hazelcastInstance.executeTransaction(task);
	}

	@Override
	public <T> T executeTransaction(TransactionOptions options,
			TransactionalTask<T> task) throws TransactionException {

		return hazelcastInstance.executeTransaction(options, task);

	}

	@Override
	public IAtomicLong getAtomicLong(String name) {

		return hazelcastInstance.getAtomicLong(name);
	}

	@Override
	public ClientService getClientService() {

		return hazelcastInstance.getClientService();
	}

	@Override
	public Cluster getCluster() {
		return hazelcastInstance.getCluster();
	}

	@Override
	public Config getConfig() {

		return hazelcastInstance.getConfig();
	}

	@Override
	public ICountDownLatch getCountDownLatch(String name) {
		return hazelcastInstance.getCountDownLatch(name);
	}

	@Override
	public <T extends DistributedObject> T getDistributedObject(
			String serviceName, String name) {

		return hazelcastInstance.getDistributedObject(serviceName, name);
	}

	@Override
	public Collection<DistributedObject> getDistributedObjects() {

		return hazelcastInstance.getDistributedObjects();
	}

	@Override
	public IExecutorService getExecutorService(String name) {
		return hazelcastInstance.getExecutorService(name);
	}

	@Override
	public IdGenerator getIdGenerator(String name) {
		return hazelcastInstance.getIdGenerator(name);
	}

	@Override
	public LifecycleService getLifecycleService() {

		return hazelcastInstance.getLifecycleService();
	}

	@Override
	public <E> IList<E> getList(String name) {
		return hazelcastInstance.getList(name);
	}

	@Override
	public ILock getLock(String name) {
		return hazelcastInstance.getLock(name);
	}

	@Override
	public LoggingService getLoggingService() {
		return hazelcastInstance.getLoggingService();
	}

	@Override
	public <K, V> IMap<K, V> getMap(String name) {
		return hazelcastInstance.getMap(name);
	}

	@Override
	public <K, V> MultiMap<K, V> getMultiMap(String name) {
		return hazelcastInstance.getMultiMap(name);
	}

	@Override
	public String getName() {
		return hazelcastInstance.getName();
	}

	@Override
	public PartitionService getPartitionService() {
		return hazelcastInstance.getPartitionService();
	}

	@Override
	public <E> IQueue<E> getQueue(String name) {
		return hazelcastInstance.getQueue(name);
	}

	@Override
	public ISemaphore getSemaphore(String name) {

		return hazelcastInstance.getSemaphore(name);
	}

	@Override
	public <E> ISet<E> getSet(String name) {
		return hazelcastInstance.getSet(name);
	}

	@Override
	public <E> ITopic<E> getTopic(String name) {
		return hazelcastInstance.getTopic(name);
	}

	@Override
	public ConcurrentMap<String, Object> getUserContext() {
		return hazelcastInstance.getUserContext();
	}

	@Override
	public TransactionContext newTransactionContext() {
		return hazelcastInstance.newTransactionContext();
	}

	@Override
	public TransactionContext newTransactionContext(TransactionOptions options) {
		return hazelcastInstance.newTransactionContext(options);
	}

	@Override
	public boolean removeDistributedObjectListener(String name) {
		return hazelcastInstance.removeDistributedObjectListener(name);
	}

	@Override
	public void shutdown() {
		hazelcastInstance.shutdown();

	}

	@Override
	public JobTracker getJobTracker(String name) {

		return hazelcastInstance.getJobTracker(name);
	}

	@Override
	public Endpoint getLocalEndpoint() {

		return hazelcastInstance.getLocalEndpoint();
	}

	@Override
	public <K, V> ReplicatedMap<K, V> getReplicatedMap(String name) {

		return hazelcastInstance.getReplicatedMap(name);
	}

	@Override
	public <E> IAtomicReference<E> getAtomicReference(String name) {
		return hazelcastInstance.getAtomicReference(name);
	}

	/**
	 * Exposes the bundled-file source used by getHazelcastConfig.
	 */
	public CommonFileConfig getCommonFileConfig() {
		return commonFileConfig;
	}

	public void setCommonFileConfig(CommonFileConfig commonFileConfig) {
		this.commonFileConfig = commonFileConfig;
	}

	/**
	 * Returns null instead of delegating, so callers get no quorum service from this wrapper.
	 */
	public QuorumService getQuorumService() {
        return null;
	}

	@Override
	public <E> ITopic<E> getReliableTopic(String name) {

		return hazelcastInstance.getReliableTopic(name);
	}

	@Override
	public <E> Ringbuffer<E> getRingbuffer(String name) {

		return hazelcastInstance.getRingbuffer(name);
	}

	@Override
	public HazelcastXAResource getXAResource() {

		return hazelcastInstance.getXAResource();
	}

	@Override
	public DurableExecutorService getDurableExecutorService(String name) {

		return hazelcastInstance.getDurableExecutorService(name);
	}

	public ICacheManager getCacheManager() {
		return hazelcastInstance.getCacheManager();
	}

	public CardinalityEstimator getCardinalityEstimator(String name) {
		return hazelcastInstance.getCardinalityEstimator(name);
	}

	public IScheduledExecutorService getScheduledExecutorService(
			String name) {
		return hazelcastInstance.getScheduledExecutorService(name);
	}

	/**
	 * Merges the pushed properties and releases the latch; a null or empty map only logs a
	 * warning, so initialize would then wait out the full timeout.
	 */
	public void updateConfiguration(Map<String, ?> properties) {
		if (properties !=null && !properties.isEmpty()) {
			// The counter appears only in this warning and is reset to zero if building the
			// message throws.
			try { updateCount++; logger.warn("CONFIGURATION UPDATE#"+updateCount+" :Hazelcast Service"); }catch(Exception e) { updateCount=0L; }
			// only the keys are logged, the values may hold passwords
			logger.info("ConfigurationUpdate Received: {}", properties.keySet());
			this.setHazelcastConfigProperties(properties);		
			// The flag is set before the latch is released, so a waiting initialize sees it true
			// once it wakes.
			isConfigUpdated = true;
			initializationLatch.countDown();
		}else {
			logger.warn("##OCB_CONFIG## --- EMPTY ConfigurationUpdate Received for Hazelcast  --- ##OCB_CONFIG##");
		}
		// Logs on both paths, printing null as the key set when the map itself was null.
		logger.info("HazelCasrWrapper Configuration updated successfully - {}", properties != null ? properties.keySet() : null);
	}

	public Properties getHazelcastConfigProperties() {
		return hazelcastConfigProperties;
	}

	/**
	 * putAll merges rather than replaces; Properties.getProperty returns null for values that are
	 * not Strings, so such entries read as absent.
	 */
	public void setHazelcastConfigProperties(Map<String, ?> properties) {
		this.hazelcastConfigProperties.putAll(properties);
	}

	
	/**
	 * Reads the system property on every call, so the warning and the await in initialize each
	 * parse it again; a missing or unparsable value gives 5 seconds.
	 */
	private int getLatchTimeOut() {
		
		try {
			latchTimeOut = Integer.parseInt(System.getProperty("com.sap.banking.countdown.latch.timeout"));
			logger.info("countdown latch time {}", latchTimeOut);
		}
		catch(Exception e) {
			latchTimeOut = DEFAULT_LATCH_TIME_OUT;
		}
		return latchTimeOut;
	}

   /**
    * Tries an external hazelcast.xml first and falls back to the bundled one; only a failure of
    * the bundled load is thrown, as BLException.
    */
   private Config getHazelcastConfig() throws BLException {
	Config config = null;
	boolean xmlLoad  = false;
	InputStream hazelcastIs = null;
	try {
		if (!xmlLoad){
			// The environment variable takes precedence; the same-named system property is read
			// only when the variable is unset.
			String  hazelcastXMlPATH=System.getenv("ocb.hazelcast.path");            	
			if (hazelcastXMlPATH == null)  hazelcastXMlPATH = System.getProperty("ocb.hazelcast.path");
			if (hazelcastXMlPATH !=null && hazelcastXMlPATH.trim().length()>0){
				try{
					hazelcastIs = new FileInputStream(hazelcastXMlPATH);
					config = new XmlConfigBuilder(hazelcastIs).build();
					// The flag is set only after the XML built successfully, so a missing or
					// malformed external file falls through to the bundled file.
					xmlLoad = true;
					logger.info("Hazelcast config loaded from the external  file --> "+hazelcastXMlPATH);
					System.out.println("[OCB:INFO] : Hazelcast : Hazelcast config loaded from the external  file --> "+hazelcastXMlPATH);
				}catch(Exception e){
					logger.error("Warn : hazelcast cannot be loaded from the file Path --> "+hazelcastXMlPATH, e);
					System.out.println("[OCB:WARN] : Hazelcast : Hazelcast config cannot be loaded from the file Path --> "+hazelcastXMlPATH);
				}finally{
				   if (hazelcastIs != null){
					   try{
						   hazelcastIs.close();
						   // Nulling the stream after closing it keeps the outer finally from
						   // closing the same stream a second time.
						   hazelcastIs = null;
					   }catch(Exception e){
						   logger.error(e.getMessage(),e);
					   }
					   
				   }
				}
			}
		}
		if (!xmlLoad){
			try {
				// Loads the bundled file through commonFileConfig, which must already be set at
				// this point.
				hazelcastIs = commonFileConfig
						.getFileContentsAsStream("common/hazelcast.xml");
				config = new XmlConfigBuilder(hazelcastIs).build();
				logger.info("Hazelcast config loaded from the internal binary file");
				System.out.println("[OCB:INFO] : Hazelcast : Hazelcast config loaded from the internal binary file");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				throw new BLException(-1, e, "HazelcastWrapper.initialize",
						"Unable to read hazelxast.xml configuration.");
			} 
		}
	} finally {                
		// Closes the bundled-file stream, or an external stream whose inner close failed.
		if (hazelcastIs != null) {
			try {
				hazelcastIs.close();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		
	}
	return config;
   }

	@Override
	public FlakeIdGenerator getFlakeIdGenerator(String name) {
		return hazelcastInstance.getFlakeIdGenerator(name);
	}

	@Override
	public PNCounter getPNCounter(String name) {
		return hazelcastInstance.getPNCounter(name);
		
	}

	/**
	 * Returns null instead of delegating, so callers get no CP subsystem from this wrapper.
	 */
	public CPSubsystem getCPSubsystem() {
		return null;
	}
	
	/**
	 * Builds a management center config only when the enable property is "true" and a non-empty
	 * URL is given; in every other case the Config keeps its management center settings from
	 * hazelcast.xml.
	 */
	private void enableHazelCastMancenter(Config config) {
		boolean mancenterEnabled = false, mancenterMutualAuthEnabled = false;
		ManagementCenterConfig managementCenterConfig = new ManagementCenterConfig();

		Properties ocbproperties = getHazelcastConfigProperties();
		if (ocbproperties != null) {
			if (ocbproperties.containsKey(MANCENTER_ENABLE_PROPERTY)) {
				String isManceterEnabledString = ocbproperties.getProperty(MANCENTER_ENABLE_PROPERTY);
				if (StringUtil.isNotEmpty(isManceterEnabledString)) {
					mancenterEnabled = Boolean.parseBoolean(isManceterEnabledString);
				}				
			}
			if (mancenterEnabled) {
				String manCenterUrl = ocbproperties.getProperty(MANCENTER_URL_PROPERTY);
				String updateIntervalString = ocbproperties.getProperty(MANCENTER_UPDATE_INTERVAL_PROPERTY);
				String isMutualAuthEnabled = ocbproperties.getProperty(MANCENTER_MUTUAL_AUTH_ENABLE_PROPERTY);

				if (StringUtil.isNotEmpty(manCenterUrl)) {
					managementCenterConfig.setEnabled(mancenterEnabled);
					managementCenterConfig.setUrl(manCenterUrl);

					// An empty interval leaves the ManagementCenterConfig default; a value that
					// fails to parse, like "abc", becomes 3.
					if (StringUtil.isNotEmpty(updateIntervalString)) {
						int updateInterval = 3;
						try {
							updateInterval = Integer.parseInt(updateIntervalString);
						} catch (Exception e) {
							updateInterval = 3;
						}
						managementCenterConfig.setUpdateInterval(updateInterval);
					}

					if (StringUtil.isNotEmpty(isMutualAuthEnabled)) {
						mancenterMutualAuthEnabled = Boolean.parseBoolean(isMutualAuthEnabled);
					}

					// With mutual auth on, a configured factory class name is used, otherwise a
					// BasicSSLContextFactory instance.
					if (mancenterMutualAuthEnabled) {
						MCMutualAuthConfig mcMutualAuthConfig = new MCMutualAuthConfig();
						Properties mancenterMutualAuthProperties = new Properties();
						String mutualAuthFactoryClass = ocbproperties.getProperty(MANCENTER_MUTUAL_AUTH_FACTORY_CLASS_PROPERTY);

						mcMutualAuthConfig.setEnabled(mancenterMutualAuthEnabled);

						if (StringUtil.isNotEmpty(mutualAuthFactoryClass)) {
							mcMutualAuthConfig.setFactoryClassName(mutualAuthFactoryClass);
						} else {
							mcMutualAuthConfig.setFactoryImplementation(new BasicSSLContextFactory());
						}

						Set<Object> keys = ocbproperties.keySet();
						Iterator<Object> keysitr = keys.iterator();

						while (keysitr.hasNext()) {
							String propName = (String) keysitr.next();
							if (propName.startsWith(MANCENTER_MUTUAL_AUTH_PROPERTY_PREFIX)) {
								String value = ocbproperties.getProperty(propName);
								// Strips the prefix to form the key, e.g.
								// "hazelcast.mancenter.mutualauth.property.keyStore" becomes
								// "keyStore".
								String keyString = propName.replace(MANCENTER_MUTUAL_AUTH_PROPERTY_PREFIX, "");
								mancenterMutualAuthProperties.put(keyString, value);
							}
						}

						mcMutualAuthConfig.setProperties(mancenterMutualAuthProperties);

						managementCenterConfig.setMutualAuthConfig(mcMutualAuthConfig);
					}
					// Logs the raw interval text rather than the parsed value, so "abc" appears
					// here even though 3 was applied.
					logger.info("HazelcastWrapper: Enabled Hazelcast Mancenter on URL {},updateInterval={},mancenterMutualAuthEnabled={}", manCenterUrl, updateIntervalString, mancenterMutualAuthEnabled);

					config.setManagementCenterConfig(managementCenterConfig);
				}
			}
		}
	}
}
