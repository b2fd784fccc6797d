/*
 * Marks audit adapter classes; its @Component meta-annotation makes Spring component scanning
 * register them as beans.
 */
package com.galtezo.efs.adapters.audit.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.springframework.stereotype.Component;

@Component
@Retention(RetentionPolicy.RUNTIME)
public @interface AuditAdapterComponent
{
    String value() default "";
}
