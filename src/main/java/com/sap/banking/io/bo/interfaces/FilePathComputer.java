package com.sap.banking.io.bo.interfaces;

/**
 * Computes the paths of the module and system files.
 */
public interface FilePathComputer {
}
