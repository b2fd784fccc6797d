/*
 * Boots an embedded Felix framework, starts its EventAdmin by hand and puts that service into a
 * Spring XML context as the singleton eventAdmin. It then refreshes the context and registers the
 * context's EventHandler beans as OSGi services for topics read from a properties file. main
 * blocks on a latch that the shutdown hook releases after stop, which undoes the work in reverse
 * order and is synchronized.
 */
package com.sap.banking.initializers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Starts the server: an embedded OSGi framework with the EventAdmin service, then the Spring
 * context of applicationContext.xml (the settings of config/, the data source, the Hazelcast
 * member and the project's beans). The EventHandler beans are registered with the EventAdmin for
 * the topics of common/event-handler-topics.properties. The server runs until it is stopped.
 */
public final class ServerMain {

    private static final Logger logger = LoggerFactory.getLogger(ServerMain.class);

    /**
     * Keys are handler class names and values are comma-separated topics; a handler class without
     * a key gets no registration.
     */
    private static final String EVENT_TOPICS = "common/event-handler-topics.properties";

    private final Framework framework;

    private final GenericXmlApplicationContext context;

    /**
     * The registrations made by registerEventHandlers, kept so that stop can unregister each one.
     */
    private final List<ServiceRegistration<?>> registrations = new ArrayList<>();

    private ServerMain(Framework framework, GenericXmlApplicationContext context) {
        this.framework = framework;
        this.context = context;
    }

    public static void main(String[] args) throws Exception {
        final ServerMain server = start();
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            stopped.countDown();
        }));
        logger.info("Server is up and running; stop it with Ctrl-C or SIGTERM.");
        // Keeps main from returning until the shutdown hook has run stop and counted down.
        stopped.await();
    }

    /**
     * Starts the framework and the context.
     */
    public static ServerMain start() throws Exception {
        Map<String, String> config = new HashMap<>();
        // A fresh temp directory on every start, cleaned on first init, so no bundle cache from an
        // earlier run is reused.
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix-cache").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Framework framework = new FrameworkFactory().newFramework(config);
        framework.start();
        BundleContext bundleContext = framework.getBundleContext();
        // No EventAdmin bundle is installed; its activator is started directly on the system
        // bundle context, which registers the EventAdmin service that is looked up next.
        BundleActivator eventAdminActivator = new org.apache.felix.eventadmin.impl.Activator();
        eventAdminActivator.start(bundleContext);
        EventAdmin eventAdmin = bundleContext.getService(bundleContext.getServiceReference(EventAdmin.class));

        GenericXmlApplicationContext context = new GenericXmlApplicationContext();
        // Registered before load and refresh so that XML bean definitions can refer to eventAdmin
        // by name.
        context.getBeanFactory().registerSingleton("eventAdmin", eventAdmin);
        context.load("classpath:applicationContext.xml");
        ServerMain server = new ServerMain(framework, context);
        try {
            // If refresh or handler registration throws a RuntimeException, stop releases the
            // context and the framework before the exception is rethrown.
            context.refresh();
            server.registerEventHandlers(bundleContext);
        } catch (RuntimeException e) {
            server.stop();
            throw e;
        }
        return server;
    }

    private void registerEventHandlers(BundleContext bundleContext) throws IOException {
        Properties topics = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(EVENT_TOPICS)) {
            // A missing topics file leaves the table empty, so no handler is registered and
            // startup still succeeds.
            if (in != null) {
                topics.load(in);
            }
        }
        for (Map.Entry<String, EventHandler> e : context.getBeansOfType(EventHandler.class).entrySet()) {
            // AopUtils.getTargetClass unwraps Spring proxies, so the lookup key is the handler's
            // own class name, not a proxy class name.
            String handlerTopics = topics.getProperty(AopUtils.getTargetClass(e.getValue()).getName());
            if (handlerTopics == null) {
                continue;
            }
            Hashtable<String, Object> props = new Hashtable<>();
            props.put(EventConstants.EVENT_TOPIC, handlerTopics.split("\\s*,\\s*"));
            registrations.add(bundleContext.registerService(EventHandler.class, e.getValue(), props));
            logger.info("Event handler {} registered for {}", e.getKey(), handlerTopics);
        }
    }

    public GenericXmlApplicationContext getContext() {
        return context;
    }

    /**
     * Closes the context (its beans shut Hazelcast and their threads down) and the framework.
     */
    public synchronized void stop() {
        // Unregistering first stops event delivery to the handlers before the context destroys
        // them.
        for (ServiceRegistration<?> registration : registrations) {
            try {
                registration.unregister();
            } catch (IllegalStateException e) {
                // already gone
            }
        }
        registrations.clear();
        // isActive makes a repeated stop call skip the close.
        if (context.isActive()) {
            context.close();
        }
        try {
            framework.stop();
            // Waits up to 10000 ms for the framework to stop; failures are only logged, so the
            // stop message is still written.
            framework.waitForStop(10000);
        } catch (Exception e) {
            logger.warn("Stopping the OSGi framework failed", e);
        }
        logger.info("Server stopped.");
    }
}
