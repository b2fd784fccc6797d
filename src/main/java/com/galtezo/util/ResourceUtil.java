/*
 * Static helpers that load class path resources, either through ResourceUtil's class loader for
 * paths from the class path root or through a given object's class for names relative to it. The
 * stream methods hand the open stream to the caller, who must close it; the properties loader
 * closes its own stream.
 */
package com.galtezo.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads resources from the class path: files by their path, class-relative resources and
 * resource bundle strings.
 */
public final class ResourceUtil {

    private static final Logger logger = LoggerFactory.getLogger(ResourceUtil.class);

    private ResourceUtil() {
    }

    /**
     * Opens the class path file at the given path, e.g. "common/csil.xml".
     *
     * @throws FileNotFoundException if there is no such file
     */
    public static InputStream getFileContentsAsStream(String path) throws IOException {
        // ClassLoader.getResourceAsStream takes the path without a leading slash and returns null
        // when nothing is found, which is turned into the exception below.
        InputStream in = ResourceUtil.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            throw new FileNotFoundException("Class path resource not found: " + path);
        }
        return in;
    }

    /**
     * Loads the class path properties file at the given path, or returns null if it is missing or
     * unreadable.
     */
    public static Properties getFileContentsAsProperties(String path) {
        // try-with-resources closes the stream on every path; a null resource is allowed, as
        // nothing is closed then.
        try (InputStream in = ResourceUtil.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                logger.debug("Class path resource not found: {}", path);
                // A missing file is logged only at debug level; the read failure below is logged
                // as an error, and both return null.
                return null;
            }
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        } catch (IOException e) {
            logger.error("Unable to read " + path, e);
            return null;
        }
    }

    /**
     * Opens the resource of the given name beside the class of the object, or returns null if
     * there is none.
     */
    public static InputStream getResourceAsStream(Object owner, String name) {
        // Class.getResourceAsStream resolves a name without a leading slash relative to the
        // owner's package, and one with a slash from the class path root; a null owner throws
        // NullPointerException.
        return owner.getClass().getResourceAsStream(name);
    }

    /**
     * The string under the key in the named resource bundle for the locale.
     *
     * @throws java.util.MissingResourceException if the bundle or the key is missing
     */
    public static String getString(String key, String bundleName, Locale locale) {
        // The lookup falls back through parent locales to the base bundle before failing.
        return ResourceBundle.getBundle(bundleName, locale).getString(key);
    }
}
