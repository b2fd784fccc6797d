package com.galtezo.efs.adapters.audit.annotations;

import org.springframework.stereotype.Component;

@Component
public @interface AuditAdapterComponent
{
    String value() default "";
}
