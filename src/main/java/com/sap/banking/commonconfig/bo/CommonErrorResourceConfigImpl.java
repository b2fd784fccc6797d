package com.sap.banking.commonconfig.bo;

import com.sap.banking.commonconfig.bo.interfaces.CommonErrorResourceConfig;

/**
 * The common error resource configuration. Its callers read nothing from it yet, so it holds
 * nothing.
 */
public class CommonErrorResourceConfigImpl implements CommonErrorResourceConfig {
}
