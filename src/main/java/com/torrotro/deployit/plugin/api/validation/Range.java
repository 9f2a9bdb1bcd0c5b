/*
 * Rule annotation for integer fields; RangeValidator checks the value against the bounds and the
 * message reports failures.
 */
package com.torrotro.deployit.plugin.api.validation;

import com.torrotro.deployit.booter.local.validation.RangeValidator;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;

import java.lang.annotation.*;

/** The integer value must lie between minimum and maximum, both included. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Rule(clazz = RangeValidator.class, type = "range")
@ApplicableTo(PropertyKind.INTEGER)
public @interface Range {
    /**
     * Defaults to Integer.MIN_VALUE, so leaving it out sets no lower bound.
     */
    int minimum() default Integer.MIN_VALUE;

    /**
     * Defaults to Integer.MAX_VALUE, so leaving it out sets no upper bound.
     */
    int maximum() default Integer.MAX_VALUE;

    /**
     * A format pattern with three placeholders, matching the value and the two bounds.
     */
    String message() default "Value [%s] is not in the range %s through %s";
}
