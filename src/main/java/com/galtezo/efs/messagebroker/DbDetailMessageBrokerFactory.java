/*
 * Builds one message broker instance from injected connection settings once Spring has set them,
 * and keeps it in the inherited mbInstance field. The setters only store values.
 * afterPropertiesSet then calls createIMBInstance, which picks one way to connect in a fixed order
 * of precedence. getIMBInstance afterwards just returns the stored instance, so it yields null if
 * creation never ran. A failed or unsupported setup surfaces as a MessageBrokerException with code
 * 100003 during creation, not on later reads.
 */
package com.galtezo.efs.messagebroker;

import com.galtezo.efs.messagebroker.exception.MessageBrokerException;
import com.galtezo.msgbroker.factory.MBInstanceFactory;
import com.galtezo.msgbroker.interfaces.IMBInstance;
import com.galtezo.msgbroker.interfaces.MBException;
import com.galtezo.util.logging.DebugLog;

import javax.sql.DataSource;

import org.springframework.beans.factory.InitializingBean;

public class DbDetailMessageBrokerFactory extends AbstractApplicationMessageBrokerFactory implements InitializingBean {
    // db definition
    private String dbType = null;
    private boolean useThinDriver;

    // Db details
    private String machine = null;
    private String port = null;
    private String dbName = null;
    private String user = null;
    private String pass = null;

    // JNDI properties
    private String ctxFactory = null;
    private String jndiURL = null;
    private String jndiCtx = null;

    // JDBC URL
    private String url = null;

    // Factory configuration details
    private String poolName = null;

    // Data Source 
    private DataSource dataSource = null;

    public DbDetailMessageBrokerFactory() {
    }

    /**
     * Chooses the source by precedence: a DataSource first, then a non-blank pool name, then a
     * non-blank JDBC URL, and only then the dbType with host, port and database name. For example,
     * with both poolName "p1" and url set but no DataSource, only the pool is used. Once an
     * instance exists, further calls do nothing.
     */
    public void createIMBInstance() throws MessageBrokerException {
        if (null == super.mbInstance) {
            String where = "DbDetailMessageBrokerFactory : createIMBInstance";
            // HA (JNDI-based jConnect) instances are disabled; plain jConnect is used instead
            boolean HA = false;

            try {
            	// The DataSource alone is passed here, so user and pass are not read on this path.
            	if(dataSource != null)
            	{
                    mbInstance = MBInstanceFactory.createInstanceFromDatasourceService(dataSource);
            	}
            	else if (poolName != null && !poolName.trim().equals(""))
            	{
                    mbInstance = MBInstanceFactory.createInstanceFromDatasource(user, pass, poolName);
            	}
                else if (url != null && url.trim().length() != 0)
                {
                    mbInstance = MBInstanceFactory.createInstanceFromURL(user, pass, url);
                }
                else
                {
                    // In this fallback path dbType must be set. The checks are separate ifs rather
                    // than else-ifs, but each compares against a distinct string ignoring case, so
                    // at most one matches. An unmatched type such as "POSTGRES" leaves the
                    // instance null, and the check below turns that into an exception.
                    if (dbType.equalsIgnoreCase("ASA") || dbType.equalsIgnoreCase("ASE")) {
                        if (HA) {
                            mbInstance = MBInstanceFactory.createHAInstanceFromJConnect(user, pass,
                                    ctxFactory, jndiURL, jndiCtx);
                        } else {
                            mbInstance = MBInstanceFactory.createInstanceFromJConnect(user, pass,
                                    machine, port, dbName);
                        }
                    }

                    // Both Oracle type strings go to the same call; the driver choice comes from
                    // the separate useThinDriver flag, not from the type string.
                    if (dbType.equalsIgnoreCase("ORACLE:OCI8") || dbType.equalsIgnoreCase("ORACLE:THIN")) {
                        mbInstance = MBInstanceFactory.createInstanceFromOracle(user, pass,
                                machine, port, dbName, useThinDriver);
                    }

                    // NET and APP call the same DB2 method and differ only in the final boolean
                    // flag.
                    if (dbType.equalsIgnoreCase("DB2:NET")) {
                        mbInstance = MBInstanceFactory.createInstanceFromDB2(user, pass,
                                machine, port, dbName, false /*agent*/);
                    }

                    if (dbType.equalsIgnoreCase("DB2:APP")) {
                        mbInstance = MBInstanceFactory.createInstanceFromDB2(user, pass,
                                machine, port, dbName, true /*agent*/);
                    }

                    // The UN2 and AS390 variants need only the user, password and database name;
                    // machine and port are ignored.
                    if (dbType.equalsIgnoreCase("DB2:UN2")) {
                        mbInstance = MBInstanceFactory.createInstanceFromDB2UniversalDriver(user, pass, dbName);
                    }

                    if (dbType.equalsIgnoreCase("DB2:AS390")) {
                        mbInstance = MBInstanceFactory.createInstanceFromDB2390(user, pass, dbName);
                    }

                    if (dbType.equalsIgnoreCase("MSSQL:THIN")) {
                        mbInstance = MBInstanceFactory.createInstanceFromMSSQL(user, pass,
                                machine, port, dbName);
                    }
                }
            } catch (MBException ex) {
                MessageBrokerException e = new MessageBrokerException(
                        100003, ex);

                // The MBException is only logged here and not thrown. The instance stays null, so
                // the null check below raises the error the caller sees.
                DebugLog.throwing("Could not connect to DB", e);
            }

            // This catches both a failed connection from the catch above and a dbType that no
            // branch matched, and reports both under code 100003.
            if (mbInstance == null) {
                DebugLog.log(
                        "The MBInstanceFactory returned a null instance,or failed due to an unsupported db type");
                throw new MessageBrokerException(where,
                        100003,
                        "MessageBrokerFactory returned a null instance,or failed due to an unsupported db type");
            }
        }
    }

    /**
     * Does not build anything itself, so it depends on createIMBInstance having run first,
     * normally via afterPropertiesSet.
     */
    public IMBInstance getIMBInstance() throws MessageBrokerException {
        return super.mbInstance;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public void setUseThinDriver(boolean useThinDriver) {
        this.useThinDriver = useThinDriver;
    }

    public void setMachine(String machine) {
        this.machine = machine;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public void setCtxFactory(String ctxFactory) {
        this.ctxFactory = ctxFactory;
    }

    public void setJndiURL(String jndiURL) {
        this.jndiURL = jndiURL;
    }

    public void setJndiCtx(String jndiCtx) {
        this.jndiCtx = jndiCtx;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    /**
     * Spring calls this after all setters have run, so the precedence in createIMBInstance sees
     * the full configuration.
     */
    public void afterPropertiesSet() throws Exception {
        createIMBInstance();
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
}
