package com.torrotro.deployit.core.rest.resteasy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a resource (or one of its methods) as needing a work directory for the request, named with
 * {@link #prefix()}, and says when that directory is removed.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Workdir {
    String prefix() default "";

    Clean clean() default Clean.ALWAYS;

    enum Clean {
        /** After the request. */
        ALWAYS,
        /** Only when the request fails: a download registered from it removes it later. */
        ONLY_ON_EXCEPTION
    }
}
