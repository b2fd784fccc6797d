/*
 * Turns the different ways of naming a database into one DatabaseMBInstance, which holds either a
 * DataSource or a JDBC URL, plus optional credentials. The database-specific methods only build a
 * URL string and hand it to createInstanceFromURL. The two JNDI methods go through lookup, which
 * resolves the bound object and checks its type. No connection is opened while creating;
 * DatabaseMBInstance.getConnection opens a new one on each call, from whichever source it holds.
 */
package com.galtezo.msgbroker.factory;

import com.galtezo.msgbroker.interfaces.IMBInstance;
import com.galtezo.msgbroker.interfaces.MBException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Creates message broker instances bound to a database: given as a data source, as a data source
 * looked up by JNDI name, as a JDBC URL, or as the host details of a database type, from which the
 * JDBC URL is built. Connections are opened only when the instance asks for them.
 */
public final class MBInstanceFactory {

    private MBInstanceFactory() {
    }

    public static IMBInstance createInstanceFromDatasourceService(DataSource dataSource) throws MBException {
        if (dataSource == null) {
            throw new MBException("No data source given");
        }
        // Credentials stay null, so getConnection will call the data source's no-argument
        // getConnection.
        return new DatabaseMBInstance(dataSource, null, null, null);
    }

    /**
     * The pool name is the JNDI name of the data source.
     */
    public static IMBInstance createInstanceFromDatasource(String user, String pass, String poolName)
            throws MBException {
        // An empty environment makes InitialContext fall back to the runtime's default naming
        // settings.
        return new DatabaseMBInstance(lookup(new Hashtable<String, String>(), poolName), user, pass, null);
    }

    public static IMBInstance createInstanceFromURL(String user, String pass, String url) throws MBException {
        // A null, empty or whitespace-only URL is rejected before any instance exists; otherwise
        // the trimmed URL is stored.
        if (url == null || url.trim().isEmpty()) {
            throw new MBException("No JDBC URL given");
        }
        return new DatabaseMBInstance(null, user, pass, url.trim());
    }

    public static IMBInstance createHAInstanceFromJConnect(String user, String pass, String ctxFactory,
            String jndiURL, String jndiCtx) throws MBException {
        Hashtable<String, String> env = new Hashtable<String, String>();
        // Only non-null settings go into the environment, so an omitted one falls back to the
        // default naming settings.
        if (ctxFactory != null) {
            env.put(Context.INITIAL_CONTEXT_FACTORY, ctxFactory);
        }
        if (jndiURL != null) {
            env.put(Context.PROVIDER_URL, jndiURL);
        }
        return new DatabaseMBInstance(lookup(env, jndiCtx), user, pass, null);
    }

    public static IMBInstance createInstanceFromJConnect(String user, String pass, String machine, String port,
            String dbName) throws MBException {
        // Example: machine db1, port 5000 and database main give jdbc:sybase:Tds:db1:5000/main.
        return createInstanceFromURL(user, pass, "jdbc:sybase:Tds:" + machine + ":" + port + "/" + dbName);
    }

    public static IMBInstance createInstanceFromOracle(String user, String pass, String machine, String port,
            String dbName, boolean useThinDriver) throws MBException {
        // The thin form uses host, port and database name; the other form uses only dbName, so
        // machine and port are ignored.
        String url = useThinDriver ? "jdbc:oracle:thin:@" + machine + ":" + port + ":" + dbName
                : "jdbc:oracle:oci8:@" + dbName;
        return createInstanceFromURL(user, pass, url);
    }

    /**
     * With agent, the local application driver is used; otherwise the network driver.
     */
    public static IMBInstance createInstanceFromDB2(String user, String pass, String machine, String port,
            String dbName, boolean agent) throws MBException {
        String url = agent ? "jdbc:db2:" + dbName : "jdbc:db2://" + machine + ":" + port + "/" + dbName;
        return createInstanceFromURL(user, pass, url);
    }

    public static IMBInstance createInstanceFromDB2UniversalDriver(String user, String pass, String dbName)
            throws MBException {
        return createInstanceFromURL(user, pass, "jdbc:db2:" + dbName);
    }

    public static IMBInstance createInstanceFromDB2390(String user, String pass, String dbName) throws MBException {
        return createInstanceFromURL(user, pass, "jdbc:db2os390:" + dbName);
    }

    public static IMBInstance createInstanceFromMSSQL(String user, String pass, String machine, String port,
            String dbName) throws MBException {
        return createInstanceFromURL(user, pass,
                "jdbc:sqlserver://" + machine + ":" + port + ";databaseName=" + dbName);
    }

    private static DataSource lookup(Hashtable<String, String> env, String name) throws MBException {
        // A null or blank name fails with MBException before JNDI is asked; otherwise the trimmed
        // name is looked up.
        if (name == null || name.trim().isEmpty()) {
            throw new MBException("No data source name given");
        }
        try {
            Object found = new InitialContext(env).lookup(name.trim());
            // A bound object of another type, or null, is refused here, so callers always receive
            // a DataSource; naming errors are wrapped together with their cause.
            if (!(found instanceof DataSource)) {
                throw new MBException("JNDI name " + name + " does not name a data source");
            }
            return (DataSource) found;
        } catch (NamingException e) {
            throw new MBException("Cannot look up data source " + name, e);
        }
    }

    /**
     * Message broker instance on a data source, or on a JDBC URL when it has no data source.
     */
    static final class DatabaseMBInstance implements IMBInstance {

        /**
         * The factory methods set exactly one of dataSource and url: url is null whenever a data
         * source is given.
         */
        private final DataSource dataSource;
        private final String user;
        private final String pass;
        private final String url;

        DatabaseMBInstance(DataSource dataSource, String user, String pass, String url) {
            this.dataSource = dataSource;
            this.user = user;
            this.pass = pass;
            this.url = url;
        }

        Connection getConnection() throws SQLException {
            if (dataSource != null) {
                // With no user, the data source's own configured credentials apply; a given user
                // is sent together with pass, even when pass is null.
                return user == null ? dataSource.getConnection() : dataSource.getConnection(user, pass);
            }
            // Reached only when no data source is held, so url is set; DriverManager picks a
            // registered driver that matches the URL prefix.
            return DriverManager.getConnection(url, user, pass);
        }
    }
}
