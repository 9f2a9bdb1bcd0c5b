package com.torrotro.deployit.plugin.api.validation;

import com.torrotro.deployit.booter.local.validation.RegexValidator;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;

import java.lang.annotation.*;

/** The value (each value of a collection) must match the pattern in full. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Rule(clazz = RegexValidator.class, type = "regex")
@ApplicableTo({PropertyKind.STRING, PropertyKind.SET_OF_STRING, PropertyKind.LIST_OF_STRING})
public @interface Regex {
    String pattern();

    String message() default "Value [%s] does not match the pattern";
}
