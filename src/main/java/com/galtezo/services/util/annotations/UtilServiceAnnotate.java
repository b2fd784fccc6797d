package com.galtezo.services.util.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.springframework.stereotype.Service;

/**
 * Declares an Util Service
 */
@Service
@Retention(RetentionPolicy.RUNTIME)
public @interface UtilServiceAnnotate {
	/** Service Id. */
	String value() default "";
}
