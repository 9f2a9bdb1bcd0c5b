package com.torrotro.deployit.exception;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies the HTTP response code to be used for this exception type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
@Documented
public @interface HttpResponseCodeResult {
    /**
     * Inherited, so subclasses of an annotated exception get its code. Without the annotation, the
     * default is 500.
     */
    int statusCode() default 500;
}
