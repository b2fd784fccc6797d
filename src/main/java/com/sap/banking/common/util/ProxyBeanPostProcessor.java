/*
 * Finds beans whose object is replaced during initialization and records the replacement under the
 * bean's original class. postProcessBeforeInitialization remembers each bean's class by name.
 * postProcessAfterInitialization compares that class with the class of the object it now receives,
 * stores the new object in DefaultProxyBeanRegistry when they differ, and always drops the name.
 * clearTemporaryData empties any entries that remain.
 */
package com.sap.banking.common.util;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.Ordered;

public class ProxyBeanPostProcessor implements BeanPostProcessor, Ordered {
    private static Logger logger = LoggerFactory.getLogger(ProxyBeanPostProcessor.class);

    @Autowired
    private DefaultProxyBeanRegistry defaultProxyBeanRegistry;

    private Map<String, Class<? extends Object>> beanNameClassMap = new HashMap<String, Class<? extends Object>>();

    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        logger.debug("CustomBeanPostProcessor.postProcessAfterInitialization " + beanName + " >> " + bean.getClass().toString());

        Class<? extends Object> beanClass = bean.getClass();
        if (beanNameClassMap.containsKey(beanName)) {
            Class<? extends Object> mappedClass = beanNameClassMap.get(beanName);
            logger.debug("CustomBeanPostProcessor.postProcessAfterInitialization " + beanName + " >> " + mappedClass.toString());
            // a changed class means the bean was replaced (e.g. by a proxy) during initialization
            if (!beanClass.equals(mappedClass)) {
                logger.debug("CustomBeanPostProcessor.postProcessAfterInitialization " + beanName + " >> Class Found");
                // The key is the class seen before initialization, so getBean with that class
                // returns the replacement; an unchanged bean is never registered.
                defaultProxyBeanRegistry.addBean(mappedClass, bean);
            } else {
                logger.debug("CustomBeanPostProcessor.postProcessAfterInitialization " + beanName + " >> Class Not Found");
            }

            // Removing the entry limits the map to beans that are between the two callbacks.
            beanNameClassMap.remove(beanName);
        }

        return bean;
    }

    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        logger.debug("CustomBeanPostProcessor.postProcessBeforeInitialization " + beanName + " >> " + bean.getClass().toString());
        beanNameClassMap.put(beanName, bean.getClass());
        return bean;
    }

    public int getOrder() {
        // With Ordered, lower values run earlier, so at 1000 this processor sees only replacements
        // made by the bean's own init methods and by processors ordered before it.
        return 1000;
    }

    public void clearTemporaryData(){
          logger.info("Clearing Temporary Data");
          try{
              beanNameClassMap.clear();
          }catch (Exception e){
              logger.warn("Temporary Data Could not be cleared",e);
          }
          logger.info("Cleared Temporary Data");
      }
}
