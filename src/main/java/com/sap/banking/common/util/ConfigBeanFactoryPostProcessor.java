/*
 * Checks each bean as it finishes initialization, and fails any of the three customization
 * configuration beans that lacks a non-empty list. Spring calls postProcessAfterInitialization for
 * every bean in the context. Only a bean whose runtime class is exactly one of the three types is
 * inspected; all others pass through unchanged. The container calls setApplicationContext when
 * this processor is created, and it keeps the context and its bean factory.
 */
package com.sap.banking.common.util;

import com.sap.banking.common.beans.CustomizeAuditLogBeanConfiguration;
import com.sap.banking.common.beans.CustomizeEntilementBeanConfiguration;
import com.sap.banking.common.beans.CustomizeValidationBeanConfiguration;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessorAdapter;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public final class ConfigBeanFactoryPostProcessor extends InstantiationAwareBeanPostProcessorAdapter implements ApplicationContextAware {
    private ApplicationContext applicationContext;

    DefaultListableBeanFactory defaultListableBeanFactory;

    public final Object postProcessAfterInitialization(final Object bean, final String beanName)
            throws BeansException {
        //This method will be executed for every bean.
        if (CustomizeEntilementBeanConfiguration.class.equals(bean.getClass())) {
            // The class test uses equals, not instanceof, so a subclass or proxy of a
            // configuration type skips this check.
            CustomizeEntilementBeanConfiguration updateEntilementConfigBean = (CustomizeEntilementBeanConfiguration) bean;
            if (null == updateEntilementConfigBean.getEntitlementObjects()
                    || 0 == updateEntilementConfigBean.getEntitlementObjects().size()) {
                // Throwing a BeansException here aborts creation of this bean; a null list and an
                // empty list are treated alike.
                throw (new ConfigBeansException("Bean " + beanName + " should contain list of EntitlementObjects."));
            }
        } else if (CustomizeValidationBeanConfiguration.class.equals(bean.getClass())) {
            CustomizeValidationBeanConfiguration updateValidationConfigBean = (CustomizeValidationBeanConfiguration) bean;
            if (null == updateValidationConfigBean.getClasses() || 0 == updateValidationConfigBean.getClasses().size()) {
                throw (new ConfigBeansException("Bean " + beanName
                        + " should contain list of Interfaces those can be used for JSR Validation."));
            }
        } else if (CustomizeAuditLogBeanConfiguration.class.equals(bean.getClass())) {
            CustomizeAuditLogBeanConfiguration updateAuditLogConfigBean = (CustomizeAuditLogBeanConfiguration) bean;
            if (null == updateAuditLogConfigBean.getAuditMessages() || 0 == updateAuditLogConfigBean.getAuditMessages().size()) {
                throw (new ConfigBeansException("Bean " + beanName + " should contain list of AuditMessages."));
            }
        }
        return super.postProcessAfterInitialization(bean, beanName);
    }

    public final void setApplicationContext(final ApplicationContext appContext) throws BeansException {
        this.applicationContext = appContext;
        // The cast assumes the context's autowire-capable factory is a DefaultListableBeanFactory;
        // any other factory type fails here with ClassCastException.
        this.defaultListableBeanFactory = (DefaultListableBeanFactory) this.applicationContext
                .getAutowireCapableBeanFactory();
    }

    /**
     * A non-static inner class, so it can only be created through an instance of the processor, as
     * the checks above do.
     */
    public class ConfigBeansException extends BeansException {
        public ConfigBeansException(String msg) {
            super(msg);
        }
    }
}
