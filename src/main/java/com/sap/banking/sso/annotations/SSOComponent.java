/*
 * Spring component stereotype that can be read at runtime; value can optionally name the bean.
 */
package com.sap.banking.sso.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.springframework.stereotype.Component;

@Component
@Retention(RetentionPolicy.RUNTIME)
public @interface SSOComponent {
    String value() default "";
}
