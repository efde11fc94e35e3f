/*
 * Runtime-retained annotation that puts an integer id on a type, read through reflection; the id
 * defaults to 0.
 */
package com.valneria.mobile_phone.lamembers.support.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ClassId {
    int value() default 0;
}
