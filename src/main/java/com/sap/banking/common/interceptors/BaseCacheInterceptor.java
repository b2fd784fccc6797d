/*
 * Gathers what the cache interceptors share: the injected cache service, the cache id and
 * initialized flag that each subclass sets, and the checks and logging built on them. Spring
 * injects the service and then calls postConstruct, which runs the subclass's initialize. Until
 * then, isEnabled is false and checkCacheServiceInit throws.
 */
package com.sap.banking.common.interceptors;

import com.galtezo.beans.SecureUser;
import com.sap.banking.common.cache.constants.CacheOperations;
import com.sap.banking.common.cache.exceptions.CacheServiceException;
import com.sap.banking.common.cache.interfaces.ICacheService;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the cache interceptors: advice around adapter calls that serves results from one
 * cache of the cache service and drops cached entries when the data changes. A subclass sets
 * its cache id and the initialized flag in {@link #initialize()}, which runs once the bean is
 * constructed.
 */
public abstract class BaseCacheInterceptor {

    @Autowired
    protected ICacheService cacheService;

    /** Name of the cache this interceptor works on. */
    protected String cacheId;

    /** Set by initialize; caching is off until then. */
    protected boolean initialized = false;

    /**
     * Created per instance from the runtime class, so log lines name the concrete interceptor.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Sets the cache id and marks the interceptor initialized.
     */
    public abstract void initialize();

    @PostConstruct
    public void postConstruct() {
        initialize();
    }

    /**
     * @return true if this interceptor caches at all: it is initialized and has a cache service
     */
    protected boolean isEnabled() {
        return initialized && cacheService != null;
    }

    /**
     * @throws CacheServiceException if the interceptor is not initialized or has no cache service
     */
    protected void checkCacheServiceInit() throws CacheServiceException {
        // The message names the subclass and the cache id, which is null if initialize never set
        // it.
        if (!isEnabled()) {
            throw new CacheServiceException(getClass().getSimpleName()
                    + ": cache service is not initialized for cache " + cacheId + ".");
        }
    }

    /**
     * Tells the other nodes that cached data of a directory (business or user) changed. Does
     * nothing unless a subclass caches such data.
     */
    protected void notifyCluster(SecureUser secureUser, int dirId) {
    }

    /**
     * Logs a cache event at debug level.
     */
    protected void logEvent(CacheOperations operation, String thisMethod, Object key) {
        // The guard avoids building the message string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug(thisMethod + ": Cache " + operation + " event in " + cacheId + " for key(s) {" + key + "}.");
        }
    }

    protected void logError(String msg, Throwable t) {
        logger.error(msg, t);
    }

    /**
     * Logs without a stack trace, joining the message and the detail with a colon.
     */
    protected void logError(String msg, String detail) {
        logger.error(msg + ": " + detail);
    }
}
