/*
 * Maps a class to the object recorded for it, filled by addBean from within the package; getBean
 * returns null for a class never added.
 */
package com.sap.banking.common.util;

import java.util.HashMap;
import java.util.Map;

public class DefaultProxyBeanRegistry {

    private Map<Class<? extends Object>, Object> beanClassMap = new HashMap<Class<? extends Object>, Object>(30);

    void addBean(Class<? extends Object> clazz, Object object) {
        beanClassMap.put(clazz, object);
    }

    public Object getBean(Class<? extends Object> clazz) {
        if(beanClassMap.containsKey(clazz)) {
            return beanClassMap.get(clazz);
        }
        return null;
    }
}
