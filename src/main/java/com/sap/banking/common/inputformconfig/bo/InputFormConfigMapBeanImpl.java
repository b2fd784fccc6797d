/*
 * Holds the bean mapper as a plain property set through setBeanMapper; getBeanMapper returns null
 * until then.
 */
package com.sap.banking.common.inputformconfig.bo;

import com.sap.banking.common.beanmapper.interfaces.BeanMapper;
import com.sap.banking.common.inputformconfig.bo.interfaces.InputFormConfigMapBean;

/**
 * Configuration of the input forms: holds the bean mapper that encrypts and decrypts their values.
 */
public class InputFormConfigMapBeanImpl implements InputFormConfigMapBean {

    private BeanMapper beanMapper;

    @Override
    public BeanMapper getBeanMapper() {
        return beanMapper;
    }

    public void setBeanMapper(BeanMapper beanMapper) {
        this.beanMapper = beanMapper;
    }
}
