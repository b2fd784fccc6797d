package com.sap.banking.common.endpoint.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.springframework.stereotype.Component;

/**
 * <pre>
 * This Annotation is a specialization of {@link Component} that is intended to use
 * to declare custom classes that are mapper classes.
 * Typically, a mapper class is responsible of boundary objects created by the
 * REST API definition to internal bean objects used by the core of a service.
 * Also, this mapper classes holds methods to process each request and response
 * before interacting with the internal service layer.
 * </pre>
 */
@Component
@Retention(RetentionPolicy.RUNTIME)
public @interface CommonMapperComponent {
	/**
	 * Meta-annotated with Component, so classes carrying this annotation are registered as beans
	 * by classpath scanning; value gives the bean name.
	 */
	String value () default "";
}
