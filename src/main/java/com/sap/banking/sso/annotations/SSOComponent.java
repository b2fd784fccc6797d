package com.sap.banking.sso.annotations;

import org.springframework.stereotype.Component;

/**
 * Marks SSO beans for Spring component handling. value is an optional component name.
 */
@Component
public @interface SSOComponent {
    String value() default "";
}
