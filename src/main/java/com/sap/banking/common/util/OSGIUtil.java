/*
 * Gives static lookup of beans from the application context, which the container injects into an
 * instance of this class through setApplicationContext. Until that call the static context is
 * null, so getBean fails with NullPointerException. A missing bean is logged at debug level and
 * its NoSuchBeanDefinitionException is rethrown unchanged.
 */
package com.sap.banking.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class OSGIUtil implements ApplicationContextAware {
    private static ApplicationContext context;
    private static Logger logger = LoggerFactory.getLogger(OSGIUtil.class);

    public static Object getBean(Class type) throws NoSuchBeanDefinitionException, BeansException {
        Object bean = null;
        try {
            bean = context.getBean(type);
        } catch (NoSuchBeanDefinitionException noSuchBeanDefinitionException) {
            logger.debug("No such bean definition " + type.toString());
            throw (noSuchBeanDefinitionException);
        }
        return bean;
    }

    public static Object getBean(String beanName) throws NoSuchBeanDefinitionException, BeansException {
        Object bean = null;
        try {
            bean = context.getBean(beanName);
        } catch (NoSuchBeanDefinitionException noSuchBeanDefinitionException) {
            logger.debug("No such bean definition " + beanName);
            throw (noSuchBeanDefinitionException);
        }
        return bean;
    }

    public void setApplicationContext(ApplicationContext appContext) throws BeansException {
        // An instance method writes a static field, so the context set last applies to every
        // caller.
        context = appContext;
    }
}
