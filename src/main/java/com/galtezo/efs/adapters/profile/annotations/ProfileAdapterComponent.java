/*
 * Marks a class for Spring component scanning through the meta-annotation @Component. Runtime
 * retention lets Spring find it by reflection when the application starts.
 */
package com.galtezo.efs.adapters.profile.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.springframework.stereotype.Component;

/**
 * Profile adapter components that get imposed into the Spring Initialization should be annotated
 * with this.
 */
@Component
@Retention(RetentionPolicy.RUNTIME)
public @interface ProfileAdapterComponent {
    /**
     * Optional text given with the annotation; it is empty when omitted.
     */
    String value() default "";
}
