package com.sap.banking.initializers;

import org.springframework.stereotype.Component;

/**
 * Initializer Components that get imposed into the Spring Initialization should be annotated with this.
 * 
 */
@Component
public @interface InitializerComponent {
    String value() default "";
}
