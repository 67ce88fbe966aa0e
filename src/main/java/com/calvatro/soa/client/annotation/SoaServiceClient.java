/*
 * Marks a client interface; runtime retention lets callers read its class-level timeout through
 * getAnnotation.
 */
package com.calvatro.soa.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface SoaServiceClient {

    // 读超时(毫秒), 0 表示不设置
    int timeout() default 0;
}
