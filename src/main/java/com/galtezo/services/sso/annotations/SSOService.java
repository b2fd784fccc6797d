package com.galtezo.services.sso.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.springframework.stereotype.Service;

/**
 * Declares an SSO Service
 */
@Service
@Retention(RetentionPolicy.RUNTIME)
public @interface SSOService {
	/** Service Id. */
	String value() default "";

}
