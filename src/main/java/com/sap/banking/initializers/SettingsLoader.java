/*
 * A Spring BeanPostProcessor that, for each bean, picks a settings file by bean name or class name
 * and loads it with load. It hands those settings over first through ManagedService.updated as a
 * Dictionary, then through any updateConfiguration(Map) it finds by reflection. load is public and
 * can be called directly.
 */
package com.sap.banking.initializers;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.osgi.service.cm.ManagedService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Hands the beans their settings as an OSGi configuration admin would. The settings of a
 * configuration PID are the properties file config/&lt;PID&gt;.cfg on the class path; a system
 * property of the same key overrides a value. Before its init method runs, a bean that has
 * updateConfiguration(Map) or is a ManagedService gets the settings of the PID named after the
 * bean (config/&lt;bean name&gt;.cfg) or else after its class (config/&lt;fully qualified class
 * name&gt;.cfg), where such a file exists.
 */
public class SettingsLoader implements BeanPostProcessor {

    private static final Logger logger = LoggerFactory.getLogger(SettingsLoader.class);

    /**
     * The settings of one configuration PID, empty when it has no file.
     */
    public static Properties load(String pid) {
        Properties props = new Properties();
        // The resource is resolved by the class loader, so the path has no leading slash; a
        // missing file just yields empty settings.
        try (InputStream in = SettingsLoader.class.getClassLoader().getResourceAsStream("config/" + pid + ".cfg")) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException e) {
            // Read failures become unchecked, so callers, postProcessBeforeInitialization
            // included, need not declare IOException.
            throw new IllegalStateException("Cannot read the settings of " + pid, e);
        }
        // Only keys already in the file are overridden; a system property with a new key is never
        // added.
        for (String key : props.stringPropertyNames()) {
            String override = System.getProperty(key);
            if (override != null) {
                props.setProperty(key, override);
            }
        }
        return props;
    }

    private static boolean exists(String pid) {
        return SettingsLoader.class.getClassLoader().getResource("config/" + pid + ".cfg") != null;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // The bean name wins when both files exist; e.g. bean "foo" of class a.B uses
        // config/foo.cfg if present, else config/a.B.cfg.
        String pid = exists(beanName) ? beanName : bean.getClass().getName();
        if (!exists(pid)) {
            return bean;
        }
        Properties props = load(pid);
        try {
            // A bean that is a ManagedService and also has updateConfiguration receives the same
            // settings twice, through updated first.
            if (bean instanceof ManagedService) {
                Dictionary<String, Object> dictionary = new Hashtable<>();
                props.forEach((k, v) -> dictionary.put((String) k, v));
                ((ManagedService) bean).updated(dictionary);
            }
            Method update = findUpdateConfiguration(bean.getClass());
            if (update != null) {
                Map<String, Object> map = new HashMap<>();
                props.forEach((k, v) -> map.put((String) k, v));
                update.invoke(bean, map);
            }
        } catch (Exception e) {
            // Any failure, including an exception thrown inside updated or updateConfiguration,
            // aborts the creation of the bean.
            throw new IllegalStateException("Cannot hand the settings of " + pid + " to " + beanName, e);
        }
        logger.debug("Settings {} handed to {}", pid, beanName);
        return bean;
    }

    private static Method findUpdateConfiguration(Class<?> type) {
        // Walks up the superclasses so that an inherited private updateConfiguration is found; the
        // nearest declaration wins, and interfaces are not searched.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("updateConfiguration", Map.class);
                // setAccessible lets a non-public method be invoked.
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        return null;
    }
}
