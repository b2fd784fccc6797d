package com.sap.banking.common.bo;

/**
 * Base of the business object implementations.
 */
public abstract class BaseImpl {
}
