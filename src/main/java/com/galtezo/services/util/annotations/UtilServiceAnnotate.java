package com.galtezo.services.util.annotations;

import org.springframework.stereotype.Service;

/**
 * Declares an Util Service
 */
@Service
public @interface UtilServiceAnnotate {
	/** Service Id. */
	String value() default "";
}
