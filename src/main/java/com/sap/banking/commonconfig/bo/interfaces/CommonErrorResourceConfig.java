package com.sap.banking.commonconfig.bo.interfaces;

/**
 * The common error resource configuration (the error message resources of the input forms).
 */
public interface CommonErrorResourceConfig {
}
