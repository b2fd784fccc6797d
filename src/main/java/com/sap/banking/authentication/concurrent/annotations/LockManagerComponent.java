package com.sap.banking.authentication.concurrent.annotations;

import org.springframework.stereotype.Component;

/**
 * Annotation for the bean wrappers of the lock managers.
 * 
 *
 */
@Component
public @interface LockManagerComponent {

	/**
	 * Optional component name
	 * 
	 * @return String
	 */
	String value() default "";
}
