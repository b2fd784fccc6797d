package com.sap.banking.initializers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.springframework.stereotype.Component;

/**
 * Initializer Components that get imposed into the Spring Initialization should be annotated with this.
 * 
 */
@Component
@Retention(RetentionPolicy.RUNTIME)
public @interface InitializerComponent {
    String value() default "";
}
