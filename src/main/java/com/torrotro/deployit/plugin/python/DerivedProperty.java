/*
 * Marks a method with one string value; the annotation is kept at run time so reflection can read
 * it, and it appears in Javadoc.
 */
package com.torrotro.deployit.plugin.python;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
public @interface DerivedProperty {
    String value();
}
