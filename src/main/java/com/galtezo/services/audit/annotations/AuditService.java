/*
 * Runtime-retained annotation, itself marked with Spring's @Service, that carries one optional
 * string value.
 */
package com.galtezo.services.audit.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.springframework.stereotype.Service;

@Service
@Retention(RetentionPolicy.RUNTIME)
public @interface AuditService {

    String value() default "";

}
