package com.sap.banking.initializers;

import com.galtezo.beans.SecureUser;
import com.galtezo.beans.common.Currency;
import com.galtezo.beans.common.DataSourceProperties;
import com.galtezo.beans.util.StringUtil;
import com.galtezo.beans.wiretransfers.WireAccountMap;
import com.galtezo.csil.CSILException;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.core.Initialize;
import com.galtezo.efs.adapters.DataSourceHandller;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementCachedAdapter;
import com.galtezo.util.CommBankIdentifier;
import com.galtezo.util.ILocalizable;
import com.galtezo.util.MapUtil;
import com.galtezo.util.ResourceUtil;
import com.galtezo.util.XMLTag;
import com.galtezo.util.XMLUtil;
import com.galtezo.util.beans.LocalizableString;
import com.galtezo.util.db.DBUtil;
import com.galtezo.util.filemonitor.FMLog;
import com.galtezo.util.logging.AuditLog;
import com.galtezo.util.logging.AuditLogRecord;
import com.galtezo.util.logging.PerfLog;
import com.galtezo.util.logging.TrackingIDGenerator;
import com.galtezo.util.logging.TrackingIDGeneratorInterface;
import com.hazelcast.config.Config;
import com.hazelcast.core.HazelcastInstance;
import com.sap.banking.authentication.concurrent.interfaces.ILockManager;
import com.sap.banking.authentication.concurrent.interfaces.ISessionLockManager;
import com.sap.banking.common.auditlog.AuditLogCacheThread;
import com.sap.banking.common.beans.ServerDetails;
import com.sap.banking.common.bo.interfaces.CommonConfig;
import com.sap.banking.common.cache.interfaces.ICacheService;
import com.sap.banking.common.cache.utils.CacheUtils;
import com.sap.banking.common.cluster.interfaces.ClusterService;
import com.sap.banking.common.util.HangingLockDetector;
import com.sap.banking.commonutilconfig.bo.interfaces.CommonResourceConfig;
import com.sap.banking.configuration.services.CommonConfigService;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogManager;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;

/**
 * Initializes the CSIL core from csil.xml, sets up the logging, tracking and cache
 * services and starts the hanging lock detector.
 */
@InitializerComponent
public class GlobalInitializer extends AbstractInitializer
{
    public static final String GLOBAL_SETTINGS = "GLOBAL_SETTINGS";

    /**
     * This becomes true only after every step of initialize(settings) has succeeded. fini checks
     * it before touching any service.
     */
    private boolean			   initialized	   = false;
    /**
     * This is the lock fini holds, so that concurrent shutdown calls run the shutdown sequence
     * only once.
     */
    private Object			   sync			   = new Object();
    private DataSourceHandller dataSourceHandller;

    @Autowired
    @Qualifier("trackingIdGeneratorRef")
    private TrackingIDGeneratorInterface trackingIDGenerator;
  
    
    @Autowired
    protected ICacheService cacheService; 
    
    
    @Autowired
    protected ILockManager lockManager;
    
    @Autowired
    protected ISessionLockManager sessionLockManager; 
    
    @Autowired
    protected HazelcastInstance hazelcastInstance_1; 
    
	@Autowired
	EntitlementCachedAdapter entitlementCachedAdapter;
    
    @Autowired
    protected CommonResourceConfig commonResourceConfigRef;
    
    @Autowired
    private ClusterService clusterService;
    
    
    public GlobalInitializer() {
    	
    }
    
    @Autowired
    @DependsOn
    public void setDataSourceHandller(DataSourceHandller dataSourceHandller) {
    	this.dataSourceHandller = dataSourceHandller;
    }
 
    AuditLogCacheThread auditLogCacheThread = null;
    private static final Logger logger  = LoggerFactory.getLogger(GlobalInitializer.class);

    private static final String SERVICE_DUAL_APPROVAL = "DualApproval";
    
    
	@Autowired
	protected CommonConfig commonConfigRef;
	
	@Autowired
	protected CommonConfigService commonConfigServiceRef;
	
	@Autowired
	@Qualifier("ocbconfigPropConfig")
	protected Properties ocbconfigPropConfigRef;
	

    @PostConstruct
    public void initialize()
    {
    	logger.debug("GlobalInitializer initialize start");
        
        InputStream is = null;

        try
        {
            // Load the CSIL core configuration file (csil.xml) as an input stream
        	is = ResourceUtil.getFileContentsAsStream("common/csil.xml");


			int len = 0;
            int size = 0;
            ArrayList byteList = new ArrayList(3);
            // Each read lands in its own new 1024-byte array, so a stored chunk is never
            // overwritten by a later read. len counts only the bytes actually returned, so buf
            // below is sized to the file, not to 1024 times the chunk count.
            while(size != -1)
            {
                byte[] temp = new byte[1024];
                if((size = is.read(temp, 0, 1024)) != -1)
                {
                    byteList.add(Arrays.copyOf(temp, size));
                    len += size;
                }
            }
            byte[] buf = new byte[len];
            size = 0;
            int ofs = 0;

			// Every stored chunk but the last is copied in full, and the last gets only what
			// remains of len. For a 2500-byte file read as 1024, 1024 and 452 bytes, the copies
			// are 1024, 1024 and 452, and ofs ends at 2500, which equals len.
			for (Iterator iter=byteList.iterator(); iter.hasNext(); )
            {
                byte[] temp = (byte[])iter.next();
                if ((len - ofs) > temp.length)
                {
                    size = temp.length;
                }
                else
                {
                    size = len - ofs;
                }
                System.arraycopy(temp, 0, buf, ofs, size);
                ofs += size;
            }

            XMLTag tag = new XMLTag(true);
            tag.build(new String(buf, 0, len));

                // load csil.xml file
                settings = XMLUtil.tagToHashMap(tag);
                // An empty or missing bank.identifier.type falls back to RoutingNumber. The value
                // travels in settings to CommBankIdentifier.initialize.
                String bankIdentifer = commonConfigRef.getConfigProperty("bank.identifier.type");
                if (StringUtil.isNotEmpty(bankIdentifer))
                	settings.put("BankIdentifier", bankIdentifer);
                else
                settings.put("BankIdentifier", "RoutingNumber");
                // This is stored as a Boolean, unlike the string values parsed from csil.xml.
                settings.put("server.node.isreadonly", commonConfigServiceRef.isReadOnlyNode());

            // initialized and Initialize.setInitializer are reached only when initialize(settings)
            // finishes without throwing. On any failure both are skipped, so fini does nothing.
            // The failure is only logged below and bean creation carries on.
            initialize(settings);

            initialized = true;

            // Inform Initialize that GlobalInitializer completed initialization properly
            Initialize.setInitializer(this);

            logger.debug ("GlobalInitializer initialize ends.");
        }
        catch (Throwable e)
        {
            // The message and stack trace are written into one error entry.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.print("****** Error initializing CSIL Core.  The product will not be functional:");
            e.printStackTrace(pw);
            logger.error(sw.toString());
        }
        finally
        {
            // The stream is closed whether loading or initialization succeeded or failed. A close
            // error is only logged.
            try
            {
                if (is != null)
                    is.close();
            }
            catch (Exception e)
            {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                logger.error(sw.toString());
            }

        }

    }

    /**
     * Get the settings used for setup.
     *
     * @return settings The settings object containing the properties
     * passed into the Initializer for setup
     */
    @Override
    public HashMap getSettings()
    {
        // This returns the settings map itself. Later puts by initialize and the put calls in this
        // class show up to every holder.
        return settings;
    }

    /**
     * Called to initialize the server for CSIL Core
     * @param settings The settings the initializer is initialized with
     * @throws CSILException
     */
    @Override
    public void initialize(HashMap settings) throws CSILException, Throwable
    {
        try
        {
			// A Thread can be started only once. Starting it only in state NEW means that running
			// initialize again leaves the detector alone instead of throwing
			// IllegalThreadStateException.
			if(isHangingLockDetectorReadyToStart()){
				if(HangingLockDetector.getInstance().getState() != Thread.State.TERMINATED) {
					HangingLockDetector.getInstance().start();
					logger.info("GlobalInitializer.initialize:HangingLockDetector started");
				}
			}
			logger.info("GlobalInitializer.initialize:HangingLockDetector state:" + HangingLockDetector.getInstance().getState());
		

			
			// Verify Hazelcast initialized
			try {
				// Reading the config confirms that the Hazelcast instance is usable before any
				// lock or logging service starts. A failure aborts initialization.
				Config hzconfig = hazelcastInstance_1.getConfig();
				if (logger.isInfoEnabled()) {
					logger.info("Hazelcast.config.getConfigurationUrl(): "
							+ hzconfig.getConfigurationUrl());
					logger.info("Hazelcast.config.getConfigurationFile(): "
							+ hzconfig.getConfigurationFile());
					logger.info("Hazelcast.config.isPortAutoIncrement(): "
							+ hzconfig.getNetworkConfig().isPortAutoIncrement());
				}
			} catch (Exception e) {
				logger.error("GlobalInitializer.initialize: Error in initializing Hazelcast. " + e.toString());
				throw e;
			}
			
			lockManager.initialize(settings);
			
			String poolName = dataSourceHandller.getPoolName();
			String dbType = dataSourceHandller.getDbType();
			String dbName = dataSourceHandller.getDbName();
			String user = dataSourceHandller.getUser();
			// The same data source properties are handed to AuditLog and PerfLog.
			DataSourceProperties dataSourceProperties =	new DataSourceProperties(poolName, dbType, dbName, user);

			Properties props = commonResourceConfigRef.getConfigProperties();

            try
            {
                AuditLog.initialize(dataSourceProperties, settings, props);
            }
            catch (Throwable auditException)
            {
                logger.error("AuditLog.initialize:" + auditException.toString());
                throw auditException;
            }

			/* Start : AuditLogCacheThread */
        	try
        	{
        		// The cache queue is taken from AuditLog only after AuditLog.initialize has run
        		// with the data source and settings.
        		LinkedBlockingQueue<AuditLogRecord> cacheQueue = AuditLog.getCacheQueue();
              	auditLogCacheThread = new AuditLogCacheThread(cacheService,cacheQueue);
              	auditLogCacheThread.start();

        	}
        	catch (Throwable auditException)
            {
                logger.error("AuditLogCacheThread .initialize:" + auditException.toString());
                throw auditException;
            }
        	/* End : AuditLogCacheThread */
            try
            {
            	FMLog.initialize(poolName,settings);

			}
            catch (Throwable e)
            {
            	logger.error("FMLog.initialize:" + e.toString());
                throw e;
            }
            try
            {
            	// When the ocbconfig properties bean is absent, the name stays empty. "BC" is used
            	// only when the bean exists but has no ocb.applicationname key.
            	String applicationName = "";
            	if(ocbconfigPropConfigRef != null){
            		applicationName = ocbconfigPropConfigRef.getProperty("ocb.applicationname");
            	}
                if(applicationName == null)
                    applicationName = "BC";
                settings.put("ocb.applicationname", applicationName);
                // If the cluster reports no local node address, the host's own address is used.
                // getLocalHost can throw UnknownHostException, which aborts initialization through
                // the PerfLog catch.
                String serverId = clusterService.getLocalNodeIPAddress();
                if (serverId == null) {
                	serverId = java.net.InetAddress.getLocalHost().getHostAddress();
                }
                settings.put("ocb.serverid", serverId);
                // READ_ONLY is put only on read-only nodes. It is never set to false.
                if(commonConfigServiceRef.isReadOnlyNode()){
                	settings.put("READ_ONLY", true);
                }
                
                // PerfLog receives the settings after ocb.applicationname, ocb.serverid and
                // READ_ONLY have been added, so these keys must be put first.
                PerfLog.initialize(dataSourceProperties, settings);
            }
            catch (Throwable e)
            {
                logger.error("PerfLog.initialize:" + e.toString());
                throw e;
            }
            try
            {
                DBUtil.initialize(settings);
            }
            catch (Throwable e)
            {
                logger.error("DBUtil.initialize:" + e.toString());
                throw e;
            }
            try
            {
               // The tracking generator is initialized twice: here with the injected generator
               // bean, and below with the server ID.
               TrackingIDGenerator.initialize(trackingIDGenerator);
            }
            catch (Throwable e)
            {
                logger.error("TrackingIDGenerator.initialize(settings) :" + e.toString());
                throw e;
            }
            // The server ID comes from csil.xml, with "00" when the key is missing. A non-empty
            // auditServerID system property overrides it, and an empty one is ignored.
            String serverID = MapUtil.getStringValue(settings, "SERVERID", "00");

            // Check to see if a system property has been set that contains the server ID to be used by the audit engine.
            String auditServerIdOverride = System.getProperties().getProperty ("auditServerID");

            // If a system property was found, use it as the server ID.  An override of the server ID read from the config file.
            if (auditServerIdOverride != null && auditServerIdOverride.length() > 0)
            {
                serverID = auditServerIdOverride;
            }

            try
            {
                TrackingIDGenerator.initialize (serverID);
            }
            catch (Throwable e)
            {
                logger.error("TrackingIDGenerator.initialize:" + e.toString());
                throw e;
            }

           try{
                com.galtezo.csil.core.AuditLog.initialize(settings);
            }
            catch (Throwable e)
            {
                logger.error("com.galtezo.csil.core.AuditLog.initialize:" + e.toString());
                throw e;
            }
           try{
        	   com.galtezo.csil.handlers.Initialize.initialize(settings);
            }
            catch (Throwable e)
            {
                logger.error("Could not initialize handlers" + e.toString());
                throw e;
            }

            try
            {
                CommBankIdentifier.initialize(settings);
            }
            catch (Throwable e)
            {
                logger.error("BankIdentifier.initialize:" + e.toString());
                throw e;
            }
            
            try
            {
                // This is the one step whose failure is only logged. Initialization continues
                // without a working cache service.
                CacheUtils.intializeCacheService(cacheService);
            	
            }catch(Throwable t){
            	logger.error("Error in initializing cache service.\n" + t.toString());
            }
            try
            {
            	// getAccountTypes maps the type string to its Integer, and this map holds the
            	// reverse. If two strings share one integer, the reverse map keeps whichever entry
            	// the iteration reaches last. A failed query yields two empty maps rather than an
            	// exception.
            	HashMap acctMapToStr = new HashMap();
                HashMap acctMapToInt = this.getAccountTypes(poolName);
                for(Iterator itr = acctMapToInt.entrySet().iterator(); itr.hasNext();){
                    Map.Entry entry = (Map.Entry)itr.next();
                    acctMapToStr.put(entry.getValue(), entry.getKey());
                }
                // Calling the WireAccountMap with both directions of the mapping
                WireAccountMap.init(acctMapToInt,acctMapToStr);;
            }
            catch (Throwable e)
            {
                logger.error("FMLog.initialize:" + e.toString());
                throw e;
            }
            // This is called only for its effect. The returned instance is discarded.
            ServerDetails.getInstance();  
            
        }
        catch (Exception e)
        {
            logger.error("error.initialize:" + e);
            // Only Exceptions reach this catch, and they are wrapped as CSILException -1007. An
            // Error rethrown by an inner block passes through unwrapped, because the method
            // declares Throwable. Any failing step stops the steps after it, except the cache
            // service step.
            throw new CSILException(-1007, e);
        }
    }


    /**
     * This method returns a Hash Map of Integer Value and String Value of Account Type.
     * @param poolName
     * @return HashMap
     */
    protected HashMap getAccountTypes(String poolName) {
        HashMap acctTypes = new HashMap();
        String GET_ACCOUNT_TYPES = "SELECT AccountTypeInt,AccountTypeString  " +
        " FROM AccountTypesMapping  ";

        ResultSet rSet = null;
        Statement stmt = null;
        Connection conn = null;
        try {
            conn = DBUtil.getConnection(poolName, true, 2);
          //Gets the database meta data
        	DatabaseMetaData  metadata = conn.getMetaData();
        
            //Gets DB Product name to select different stmt types as required for HDB
             	String dbProductName = metadata.getDatabaseProductName();              	
            boolean useScrollInsensitive = true;            
         		// HDB gets a forward-only statement. Every other database, and a null product
         		// name, gets a scroll-insensitive one.
         		if ( null != dbProductName && dbProductName.equalsIgnoreCase("HDB") ) {            		
         			  useScrollInsensitive = false;             		            		
         		}          	
            
            if (useScrollInsensitive) {
            	stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			} else {
				stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			}
            
            rSet = stmt.executeQuery(GET_ACCOUNT_TYPES);
            while (rSet.next()) {
                // The key is the type string in column 2 and the value is the integer in column 1.
                // If a string repeats, the last row read wins.
                acctTypes.put(rSet.getString(2), new Integer(rSet.getInt(1)));
            }
        } catch (Exception exc) {
            // Failures are only logged. The caller gets whatever rows were read before the error,
            // possibly none.
            logger.error("AccountTypesMap.init() failed:" + exc.toString());
        } finally {
            try {
                if (rSet != null) {
                    rSet.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                logger.error("AccountTypesMap.init() failed:" + e.toString());
            }
        }
        return acctTypes;
    }
    public HashMap getDBSettingsHashMap(){
	    	HashMap mapToReturn   = new HashMap();
	    	HashMap serviceSettings= (HashMap)settings.get("SERVICE_SETTINGS_LIST");
	    	ArrayList list=(ArrayList)serviceSettings.get("SERVICE");
	    	Iterator iter=list.iterator();
	    	if(iter!=null){
	    		HashMap tmp=null;
		    	while(iter.hasNext()){
		    		HashMap candidate=(HashMap)iter.next();
		    		// The first service carrying DB_PROPERTIES wins. Its entries are copied into a
		    		// new HashMap, so callers cannot change the Properties held in settings
		    		// through the result.
		    		if(candidate.containsKey("DB_PROPERTIES")){
		    			tmp=candidate;
		    			break;
		    		}
		    	}
		    	// no service carries DB properties
		    	if(tmp==null){
		    		return mapToReturn;
		    	}
		    	Properties dbProps=(Properties)tmp.get("DB_PROPERTIES");
		    	HashMap dbSettings=new HashMap();
		    	Set keys=dbProps.keySet();
		    	Iterator propNameIter= keys.iterator();
		    	while(propNameIter.hasNext()){
		    		String prop=(String)propNameIter.next();
		    		String value=(String)dbProps.get(prop);
		    		dbSettings.put(prop,value);
		    	}
		    	mapToReturn.put("DB_PROPERTIES",dbSettings);
	    	}
	    	return mapToReturn;
    	}
    
	    public Properties getDBSettingsProperties(){
	    	Properties propsToReturn=new Properties();
	    	HashMap serviceSettings= (HashMap)settings.get("SERVICE_SETTINGS_LIST");
	    	ArrayList list=(ArrayList)serviceSettings.get("SERVICE");
	    	Iterator iter=list.iterator();
	    	if(iter!=null){
	    		while(iter.hasNext()){
		    		HashMap tmp=(HashMap)iter.next();
		    		// There is no break, so the last service carrying DB_PROPERTIES wins, unlike
		    		// getDBSettingsHashMap, which takes the first. The stored Properties object
		    		// itself is returned, so changes to it show up in settings.
		    		if(tmp.containsKey("DB_PROPERTIES")){
		    			propsToReturn=(Properties)tmp.get("DB_PROPERTIES");
		    		}
		    	}
	    	}
	    	return propsToReturn;
    	}

    /**
     * Audits a transaction for the user's business.
     *
     * @param sUser the subject of the audit log entry
     * @param description The description of the activity
     * @param trackingID a unique ID for the transaction
     * @param tranID the transaction type being logged
     */
    public static void audit(SecureUser sUser, String description, String trackingID, int tranID) {
        audit(sUser, description, trackingID, tranID, null, null, null);
    }

    /**
     * Audits a transaction for the user's business.
     *
     * @param sUser the subject of the audit log entry
     * @param msg the localizable message to log
     * @param trackingID a unique ID for the transaction
     * @param tranID the transaction type being logged
     */
    public static void audit(SecureUser sUser, ILocalizable msg, String trackingID, int tranID) {
        audit(sUser, msg, trackingID, tranID, null, null, null);
    }

    /**
     * Audits a transaction, recording the given user id when the logged in user is an agent.
     *
     * @param sUser the subject of the audit log entry
     * @param modifyUserID user id to record when the logged in user is an agent
     * @param msg the localizable message to log
     * @param trackingID a unique ID for the transaction
     * @param tranID the transaction type being logged
     */
    public static void audit(SecureUser sUser, String modifyUserID, ILocalizable msg, String trackingID, int tranID) {
    	audit(sUser, msg, modifyUserID,sUser.getBusinessID(), trackingID, tranID, null, null, null);
    }

    /**
     * Audits a transaction for the given business.
     *
     * @param sUser the subject of the audit log entry
     * @param description The description of the activity
     * @param businessID BUSID of the business that authorized the logged transaction
     * @param trackingID a unique ID for the transaction
     * @param tranID the transaction type being logged
     */
    public static void audit(SecureUser sUser, String description, int businessID, String trackingID, int tranID) {
        audit(sUser, description, businessID, trackingID, tranID, null, null, null);
    }

    /**
     * Audits a transaction for the given business.
     *
     * @param sUser the subject of the audit log entry
     * @param msg the localizable message to log
     * @param businessID BUSID of the business that authorized the logged transaction
     * @param trackingID a unique ID for the transaction
     * @param tranID the transaction type being logged
     */
    public static void audit(SecureUser sUser, ILocalizable msg, int businessID, String trackingID, int tranID) {
        audit(sUser, msg, businessID, trackingID, tranID, null, null, null);
    }
    
    /**
     * Audits a transaction for the given business, recording the given user id when the
     * logged in user is an agent.
     *
     * @param sUser the subject of the audit log entry
     * @param msg the localizable message to log
     * @param businessUserID user id to record when the logged in user is an agent
     * @param businessID BUSID of the business that authorized the logged transaction
     * @param trackingID a unique ID for the transaction
     * @param tranID the transaction type being logged
     */
    public static void audit(SecureUser sUser, ILocalizable msg, String businessUserID, int businessID, String trackingID, int tranID) {
        audit(sUser, msg, businessUserID, businessID, trackingID, tranID, null, null, null);
    }

    /**
     * Audits a transaction for the given business.
     *
     * @param sUser the subject of the audit log entry
     * @param description The description of the activity
     * @param businessID BUSID of the business that authorized the logged transaction, may be null
     * @param trackingID a unique ID for the transaction
     * @param tranID the transaction type being logged
     */
    public static void audit(SecureUser sUser, String description, String businessID, String trackingID, int tranID) {
        // The plain description is wrapped in a LocalizableString so that every String overload
        // ends in the ILocalizable path.
        audit(sUser, new LocalizableString("dummy", description, null), businessID, trackingID, tranID);
    }

    /**
     * Audits a transaction for the given business, or for the user's business when
     * no business id is given.
     *
     * @param sUser the subject of the audit log entry
     * @param msg the localizable message to log
     * @param businessID BUSID of the business that authorized the logged transaction, may be null
     * @param trackingID a unique ID for the transaction
     * @param tranID the transaction type being logged
     */
    public static void audit(SecureUser sUser, ILocalizable msg, String businessID, String trackingID, int tranID) {
        if (businessID == null) {
            audit(sUser, msg, trackingID, tranID, null, null, null);
        } else {
            // A non-numeric businessID throws NumberFormatException here and nothing is logged.
            // null falls back to the user's own business.
            audit(sUser, msg, Integer.parseInt(businessID), trackingID, tranID, null, null, null);
        }

    }

    /**
     * Audits a transaction with a server transaction id.
     *
     * @param sUser the subject of the audit log entry
     * @param description The description of the activity
     * @param trackingID a unique ID for the transaction
     * @param tranID the transaction type being logged
     * @param srvrTid the logged server transaction id
     */
    public static void audit(SecureUser sUser, String description, String trackingID, int tranID, String srvrTid) {
        audit(sUser, description, trackingID, tranID, null, null, srvrTid);
    }
    /**
     * Audits a transaction with a server transaction id.
     *
     * @param sUser the subject of the audit log entry
     * @param msg the localizable message to log
     * @param trackingID a unique ID for the transaction
     * @param tranID the transaction type being logged
     * @param srvrTid the logged server transaction id
     */
    public static void audit(SecureUser sUser, ILocalizable msg, String trackingID, int tranID, String srvrTid) {
        audit(sUser, msg, trackingID, tranID, null, null, srvrTid);
    }

    /**
     * Audits a transaction with the currency information.
     *
     * @param sUser the subject of the audit log entry
     * @param description The description of the activity
     * @param trackingID a unique ID for the transaction
     * @param tranID the transaction type being logged
     * @param amount Amount of the transaction
     * @param currencyCode currency code of the transaction
     */
    public static void audit(SecureUser sUser, String description, String trackingID, int tranID, BigDecimal amount, String currencyCode) {
        audit(sUser, description, trackingID, tranID, amount, currencyCode, null);
    }

    /**
     * Audits a transaction with the currency information.
     *
     * @param sUser the subject of the audit log entry
     * @param msg the localizable message to log
     * @param trackingID a unique ID for the transaction
     * @param tranID the transaction type being logged
     * @param amount Amount of the transaction
     * @param currencyCode currency code of the transaction
     */
    public static void audit(SecureUser sUser, ILocalizable msg, String trackingID, int tranID, BigDecimal amount, String currencyCode) {
        audit(sUser, msg, trackingID, tranID, amount, currencyCode, null);
    }

    /**
     * Audits a transaction with the currency information.
     *
     * @param sUser the subject of the audit log entry
     * @param description The description of the activity
     * @param trackingID a unique ID for the transaction
     * @param tranID the transaction type being logged
     * @param currency Currency object of the transaction to log. If the currency is
     * null there is no currency information recorded.
     */
    public static void audit(SecureUser sUser, String description, String trackingID, int tranID, Currency currency) {
        audit(sUser, description, trackingID, tranID, currency, null);
    }

    /**
     * Audits a transaction with the currency information.
     *
     * @param sUser the subject of the audit log entry
     * @param msg the localizable message to log
     * @param trackingID a unique ID for the transaction
     * @param tranID the transaction type being logged
     * @param currency Currency object of the transaction to log. If the currency is
     * null there is no currency information recorded.
     */
    public static void audit(SecureUser sUser, ILocalizable msg, String trackingID, int tranID, Currency currency) {
        audit(sUser, msg, trackingID, tranID, currency, null);
    }

    /**
     * Audits a transaction with the currency information.
     *
     * @param sUser the subject of the audit log entry
     * @param description The description of the activity
     * @param trackingID a unique ID for the transaction
     * @param tranID the transaction type being logged
     * @param currency Currency object of the transaction to log. If the currency
     * is null there is no currency information recorded.
     * @param srvrTid identifies the original server transaction identifier
     */
    public static void audit(SecureUser sUser, String description, String trackingID, int tranID, Currency currency, String srvrTid) {
        audit(sUser, new LocalizableString("dummy", description, null), trackingID, tranID, currency, srvrTid);
    }

    /**
     * Audits a transaction with the currency information.
     *
     * @param sUser the subject of the audit log entry
     * @param msg the localizable message to log
     * @param trackingID a unique ID for the transaction
     * @param tranID the transaction type being logged
     * @param currency Currency object of the transaction to log. If the currency
     * is null there is no currency information recorded.
     * @param srvrTid identifies the original server transaction identifier
     */
    public static void audit(SecureUser sUser, ILocalizable msg, String trackingID, int tranID, Currency currency, String srvrTid) {
        java.math.BigDecimal amount = null;
        String currencyCode = null;
        // A null currency logs with a null amount and a null currency code.
        if (currency != null) {
            amount = currency.getAmountValue();
            currencyCode = currency.getCurrencyCode();
        }

        audit(sUser, msg, trackingID, tranID, amount, currencyCode, srvrTid);
    }

    /**
     * Audits a transaction for the user's business.
     *
     * @param sUser the subject of the audit log entry
     * @param description The description of the activity
     * @param trackingID a unique ID for the transaction
     * @param tranID the transaction type being logged
     * @param amount the amount of the transaction if it exists
     * @param currencyCode the currency code of the transaction if it exists
     * @param srvrTid identifies the original server transaction identifier
     */
    public static void audit(SecureUser sUser, String description, String trackingID, int tranID, java.math.BigDecimal amount, String currencyCode, String srvrTid)
    {
        audit(sUser, description, sUser.getBusinessID(), trackingID, tranID, amount, currencyCode, srvrTid);
    }

    /**
     * Audits a transaction for the user's business.
     *
     * @param sUser the subject of the audit log entry
     * @param msg the localizable message to log
     * @param trackingID a unique ID for the transaction
     * @param tranID the transaction type being logged
     * @param amount the amount of the transaction if it exists
     * @param currencyCode the currency code of the transaction if it exists
     * @param srvrTid identifies the original server transaction identifier
     */
    public static void audit(final SecureUser sUser, ILocalizable msg, String trackingID, int tranID, java.math.BigDecimal amount, String currencyCode, String srvrTid)
    {
        audit(sUser, msg, sUser.getBusinessID(), trackingID, tranID, amount, currencyCode, srvrTid);
    }

    /**
     * Audits a transaction for the given business.
     *
     * @param sUser the subject of the audit log entry
     * @param description The description of the activity
     * @param businessID BUSID of the business that authorized the logged transaction
     * @param trackingID a unique ID for the transaction
     * @param tranID the transaction type being logged
     * @param amount the amount of the transaction if it exists
     * @param currencyCode the currency code of the transaction if it exists
     * @param srvrTid identifies the original server transaction identifier
     */
    public static void audit(SecureUser sUser, String description, int businessID, String trackingID, int tranID, java.math.BigDecimal amount, String currencyCode, String srvrTid)
    {
        audit(sUser, new LocalizableString("dummy", description, null), businessID, trackingID, tranID, amount, currencyCode, srvrTid);
    }

    /**
     * Audits a transaction for the given business.
     *
     * @param sUser the subject of the audit log entry
     * @param msg the localizable message to log
     * @param businessID BUSID of the business that authorized the logged transaction
     * @param trackingID a unique ID for the transaction
     * @param tranID the transaction type being logged
     * @param amount the amount of the transaction if it exists
     * @param currencyCode the currency code of the transaction if it exists
     * @param srvrTid identifies the original server transaction identifier
     */
    public static void audit(final SecureUser sUser, ILocalizable msg, int businessID, String trackingID, int tranID, java.math.BigDecimal amount, String currencyCode, String srvrTid)
    {
        // For an agent login (user type 2), the user ID is empty and the agent fields come from
        // the session user. Otherwise the session user is the subject. An attached agent is
        // recorded by profile ID and type when its profile ID is positive, and by user name
        // otherwise. sUser must not be null.
        String userID = null;
        String agentID = null;
        String agentType = null;

        int primaryUserID = sUser.getPrimaryUserID();

        // user type 2: the logged in user is an agent
        if (sUser.getUserType() == 2) {
            userID = "";
            agentID = String.valueOf(sUser.getProfileID());
            agentType = String.valueOf(sUser.getUserType());
        } else {
            userID = String.valueOf(sUser.getProfileID());
            if (sUser.getAgent() != null) {
                if (sUser.getAgent().getProfileID() > 0) {
                    agentID = String.valueOf(sUser.getAgent().getProfileID());
                    agentType = String.valueOf(sUser.getAgent().getUserType());
                } else {
                    // The agent type stays null here, because only the user name identifies this
                    // agent.
                    agentID = sUser.getAgent().getUserName();
                }
            }
        }

			AuditLog.log(userID, primaryUserID, agentID, agentType,
					msg, trackingID, tranID, businessID,
					amount, currencyCode, srvrTid);


    }
    
    /**
     * Audits a transaction for the given business, recording the given user id when the
     * logged in user is an agent.
     */
    public static void audit(final SecureUser sUser, ILocalizable msg, String modifyUserID,int businessID, String trackingID, int tranID, java.math.BigDecimal amount, String currencyCode, String srvrTid)
    {
        String userID = null;
        String agentID = null;
        String agentType = null;

        int primaryUserID = sUser.getPrimaryUserID();

        // user type 2: the logged in user is an agent
        if (sUser.getUserType() == 2) {
        	// modifyUserID is used only for agent logins, and null or empty gives an empty user
        	// ID. For other users it is ignored and the profile ID is logged.
        	if(modifyUserID==null || "".equalsIgnoreCase(modifyUserID)){
        		userID = "";
        	}else{
        		userID = modifyUserID;
        	}
            agentID = String.valueOf(sUser.getProfileID());
            agentType = String.valueOf(sUser.getUserType());
        } else {
            userID = String.valueOf(sUser.getProfileID());
            if (sUser.getAgent() != null) {
                if (sUser.getAgent().getProfileID() > 0) {
                    agentID = String.valueOf(sUser.getAgent().getProfileID());
                    agentType = String.valueOf(sUser.getAgent().getUserType());
                } else {
                    agentID = sUser.getAgent().getUserName();
                }
            }
        }

			AuditLog.log(userID, primaryUserID, agentID, agentType,
					msg, trackingID, tranID, businessID,
					amount, currencyCode, srvrTid);


    }

    ///////////////////////////////////////////////////////////////////////////////////////

    /**
     * Used to audit entitlement transactions.
     *
     * @param member	EntitlementGroupMember who is being logged
     * @param description	Description of the transaction
     * @param trackingID Unique tracking ID for this transaction
     * @param tranType Type of transaction
     */
    public static void audit(EntitlementGroupMember member, String description, String trackingID, int tranType) {
        AuditLog.log(member.getId(), member.getAgentID(), member.getAgentType(),
                             description, trackingID, tranType, member.getBusinessID());
    }


    /**
     * Used to audit entitlement transactions.
     *
     * @param member	EntitlementGroupMember who is being logged
     * @param msg	Description of the transaction
     * @param trackingID Unique tracking ID for this transaction
     * @param tranType Type of transaction
     */
    public static void audit(EntitlementGroupMember member, ILocalizable msg, String trackingID, int tranType) {
        AuditLog.log(member.getId(), member.getAgentID(), member.getAgentType(),
                             msg, trackingID, tranType,member.getBusinessID());
    }


    ///////////////////////////////////////////////////////////////////////////////////////
    /**
     * Audits a record that has been preset. The user, agent and business of the
     * record are filled in from the SecureUser before logging.
     * @param sUser the SecureUser that is authenticated
     * @param record record to be audited.
     */
    public static void audit(SecureUser sUser, AuditLogRecord record)
    {
        String userID = null;
        String agentID = null;
        String agentType = null;

        // user type 2: the logged in user is an agent
        if(sUser.getUserType() == 2) {
            userID = "";
            agentID = String.valueOf(sUser.getProfileID());
            agentType = String.valueOf(sUser.getUserType());
        }
        else {
            userID = String.valueOf(sUser.getProfileID());
            if(sUser.getAgent()!=null) {
                if(sUser.getAgent().getProfileID() > 0) {
                    agentID = String.valueOf(sUser.getAgent().getProfileID());
                    agentType = String.valueOf(sUser.getAgent().getUserType());
                }
                else {
                    agentID = sUser.getAgent().getUserName();
                }
            }
        }

            // Whatever user, agent and business IDs the caller set on the record are replaced by
            // those of sUser. The business ID always comes from sUser.
            record.setUserID(userID);
            record.setAgentID(agentID);
            record.setAgentType(agentType);

            record.setBusinessID(sUser.getBusinessID());
            AuditLog.log(record);

    }

    /**
     * Audits a record that has been preset.
     * @param record record to be audited.
     */
    public static void audit(AuditLogRecord record)
    {
            AuditLog.log(record);

    }
    ///////////////////////////////////////////////////////////////////////////////////////


    /**
     * This is used to log an entitlement fault into the audit log
     *
     * @param sUser user on whose behalf the transaction is performed
     * @param description description of the transaction
     * @param trackingID unique tracking id for reference later on
     */
    public static void logEntitlementFault(SecureUser sUser, String description, String trackingID) {
        logEntitlementFault(sUser, new LocalizableString("dummy", description, null), trackingID);
    }

    /**
     * This is used to log an entitlement fault into the audit log
     *
     * @param sUser user on whose behalf the transaction is performed
     * @param msg description of the transaction
     * @param trackingID unique tracking id for reference later on
     */
    public static void logEntitlementFault(SecureUser sUser, ILocalizable msg, String trackingID)
    {
        // This always logs under the user's own business ID.
        audit(sUser, msg, trackingID, 2401);
    }//logEntitlementFault

    /**
     * Debug via log
     *
     * @param description Debug message
     */
    public static void debug(String description)
    {
        logger.debug(description);
    }

    /**
     * Debug via log, prefixed with the user id if a user is given.
     *
     * @param sUser The user
     * @param description Debug message
     */
    public static void debug(SecureUser sUser, String description)
    {
        if (sUser != null)
        {
            logger.debug(sUser.getId() + ": " + description);
        }
        else
        {
            logger.debug(description);
        }
    }

    /**
     * Debug via log, prefixed with the member id if a member is given.
     *
     * @param member The entitlement group member
     * @param description Debug message
     */
    public static void debug(com.galtezo.csil.beans.entitlements.EntitlementGroupMember member, String description)
    {
        if (member != null)
        {
            logger.debug(member.getId() + ": " + description);
        }
        else
        {
            logger.debug(description);
        }
    }

    /**
     * Write a warning to the log
     *
     * @param warning Description of the warning
     */
    public static void warn(String warning)
    {
        logger.warn(warning);
    }

    /**
     * Write an error to the log
     *
     * @param errorMsg Description of the error
     */
    public static void error(String errorMsg)
    {
        logger.error(errorMsg);
    }

    /**
     * Called to shutdown the server for CSIL Core
     */
     @PreDestroy
    public void fini()
    {
    	String thisMethod = "GlobalInitializer.fini: ";

        synchronized(sync)
        {
            if (initialized)
            {
                try
                {
                    String msg = "GlobalInitializer.fini: Shut down initiated...";
                    logger.info(msg);

                    // Flush out pending log entries
                    FMLog.flush();
                    AuditLog.flush();
                    // This thread is set whenever initialized is true, because initialized is set
                    // only after initialize(settings) has started it.
                    auditLogCacheThread.shutDown();

                    // Shutdown any loggers still running: AuditLog, FMLog and PerfLog.
                    shutdownLoggers();
					
					HangingLockDetector.getInstance().finalize();
					logger.info("GlobalInitializer.fini: HangingLockDetector shut down.");
					
					// Shut all lock services down.
                    lockManager.shutDownAll();  

                    msg = "GlobalInitializer.fini: Shut down complete.";
                    logger.info(msg);
                }
                catch (Throwable t)
                {
                    logger.error("GlobalInitializer.fini: ", t);
                }

                    // This is reset even when shutdown threw, so a second fini call is a no-op.
                    initialized=false;
            } // end if initialized

        } // end sync
    }

    /**
     * This method shuts down any loggers still running: AuditLog, FMLog and PerfLog.
     */
    private void shutdownLoggers()
    {
        
        String thisMethod = "GlobalInitializer.shutdownLoggers";

        logger.debug("GlobalInitializer shutdownLoggers start");
        java.util.logging.Logger loggerToClose = null;
        LogManager logManager = LogManager.getLogManager();
        
        logger.info(thisMethod + ": Shutdown PerfLog...");
        PerfLog.flush();
        loggerToClose = logManager.getLogger("FinancialFusionPerfLogger");
        if (loggerToClose != null)
        {
            Handler[] handlers = loggerToClose.getHandlers();
            // getHandlers returns an array, so removing each handler while looping over that array
            // skips none.
            for (Handler handler : handlers) 
            {
                logger.info(thisMethod + ": Removing PerfLog handler: " + handler.getClass().getName());
                handler.close();
                loggerToClose.removeHandler(handler);
            }
        }
        logger.info(thisMethod + ": Shutdown FMLog...");
	        // FMLog's flush is guarded so that a failure there still lets the AuditLog handlers be
	        // closed. The PerfLog and AuditLog flushes are not guarded, and an exception from them
	        // ends up in fini's catch.
	        try 
        	{
	           	FMLog.flush();
		}
  	        catch (Exception e) 
  		{
			logger.error(thisMethod + ": Error flushing FMLog: " + e.toString());
		}
		loggerToClose = logManager.getLogger("FFI_FM_LOGGER");
        
        if (loggerToClose != null)
           {    
            Handler[] handlers = loggerToClose.getHandlers();
            for (Handler handler : handlers)
            {
                logger.info(thisMethod + ": Removing FMLog handler: " + handler.getClass().getName());
                handler.close();
                loggerToClose.removeHandler(handler);
            }
    }

        logger.info(thisMethod + ": Shutdown AuditLog...");
        AuditLog.flush();
        loggerToClose = logManager.getLogger("FinancialFusionAuditLogger");
        if (loggerToClose != null)
        {
            Handler[] handlers = loggerToClose.getHandlers();
            for (Handler handler : handlers)
            {
                logger.info(thisMethod + ": Removing AuditLog handler: " + handler.getClass().getName());
                handler.close();
                loggerToClose.removeHandler(handler);
            }
        }
    }
    
    //Check to verify if we need to initialize hanging lock detector
    private boolean isHangingLockDetectorReadyToStart() {		
		// This is true only when the detector thread exists and has never been started.
		if(HangingLockDetector.getInstance()!=null && HangingLockDetector.getInstance().getState() == Thread.State.NEW) {
			return true;
		}
		return false;
	}

}
