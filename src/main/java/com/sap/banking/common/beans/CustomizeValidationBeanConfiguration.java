/*
 * Plain bean holding Class objects that a customer allows in JSR validation.
 */
package com.sap.banking.common.beans;

import java.util.List;

/**
 * A customer's configuration bean listing the interfaces that may be used for JSR validation.
 */
public class CustomizeValidationBeanConfiguration {

    /**
     * Null until set and stored as given; nothing here checks that each Class is an interface.
     */
    private List<Class<?>> classes;

    public List<Class<?>> getClasses() {
        return classes;
    }

    public void setClasses(List<Class<?>> classes) {
        this.classes = classes;
    }
}
