/*
 * Declares a single getter for the bean mapper applied to input form values.
 */
package com.sap.banking.common.inputformconfig.bo.interfaces;

import com.sap.banking.common.beanmapper.interfaces.BeanMapper;

/**
 * Configuration of the input forms, giving the bean mapper that encrypts and decrypts their values.
 */
public interface InputFormConfigMapBean {

    BeanMapper getBeanMapper();
}
