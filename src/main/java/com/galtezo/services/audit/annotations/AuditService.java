package com.galtezo.services.audit.annotations;

import org.springframework.stereotype.Service;

@Service
public @interface AuditService {

    String value() default "";

}
