package com.sap.banking.authentication.concurrent.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.springframework.stereotype.Component;

/**
 * Annotation for the bean wrappers of the lock managers.
 * 
 *
 */
@Component
@Retention(RetentionPolicy.RUNTIME)
public @interface LockManagerComponent {

	/**
	 * Optional component name
	 * 
	 * @return String
	 */
	String value() default "";
}
