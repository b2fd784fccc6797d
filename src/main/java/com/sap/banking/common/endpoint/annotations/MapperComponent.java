package com.sap.banking.common.endpoint.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.springframework.stereotype.Component;

/**
 <pre>
 * Purpose support		This Annotation is a specialized component which is intended for Mapper classes.
 </pre>
 */
@Component // special form of bean annotation for mapper classes
@Retention(RetentionPolicy.RUNTIME)
public @interface MapperComponent {
    /**
     * Bean name for the annotated mapper, used as the value of Component is.
     */
    String value() default "";
}
