package com.galtezo.services.sso.annotations;

import org.springframework.stereotype.Service;

/**
 * Declares an SSO Service
 */
@Service
public @interface SSOService {
	/** Service Id. */
	String value() default "";

}
