/*
 * Declares two ways to read a configuration file by its relative path: as a raw byte stream or
 * parsed as Properties, each able to fail with IOException.
 */
package com.sap.banking.commonutilconfig.bo.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the common configuration files (such as common/hazelcast.xml) by their relative path.
 */
public interface CommonFileConfig {

    InputStream getFileContentsAsStream(String relativePath) throws IOException;

    Properties getFileContentsAsProperties(String relativePath) throws IOException;
}
