/*
 * Implements the file reader by handing each relative path to ResourceUtil and turning a missing
 * properties result into an exception.
 */
package com.sap.banking.commonutilconfig.bo;

import com.galtezo.util.ResourceUtil;
import com.sap.banking.commonutilconfig.bo.interfaces.CommonFileConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the common configuration files from the class path by their relative path (such as
 * "common/hazelcast.xml").
 */
public class CommonFileConfigImpl implements CommonFileConfig {

    @Override
    public InputStream getFileContentsAsStream(String relativePath) throws IOException {
        // Passes the path straight through, so whatever ResourceUtil returns or throws reaches the
        // caller unchanged.
        return ResourceUtil.getFileContentsAsStream(relativePath);
    }

    /**
     * @throws FileNotFoundException if there is no such file
     */
    @Override
    public Properties getFileContentsAsProperties(String relativePath) throws IOException {
        Properties properties = ResourceUtil.getFileContentsAsProperties(relativePath);
        // A null result from ResourceUtil becomes a FileNotFoundException, so callers never get
        // null here and need not check for it.
        if (properties == null) {
            throw new FileNotFoundException("Class path resource not found or unreadable: " + relativePath);
        }
        return properties;
    }
}
