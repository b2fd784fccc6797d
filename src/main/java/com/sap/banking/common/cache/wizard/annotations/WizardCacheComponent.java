/*
 * A runtime-retained annotation, meta-annotated with Spring's @Component, so component scanning
 * registers the classes that carry it as beans.
 */
package com.sap.banking.common.cache.wizard.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.springframework.stereotype.Component;

@Component
@Retention(RetentionPolicy.RUNTIME)
public @interface WizardCacheComponent {
	String value() default "";
}
