package com.sap.banking.common.cache.wizard.annotations;

import org.springframework.stereotype.Component;

@Component
public @interface WizardCacheComponent {
	String value() default "";
}
