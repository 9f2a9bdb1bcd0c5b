package com.torrotro.deployit.plugin.api.validation;

import com.torrotro.deployit.plugin.api.reflect.PropertyKind;

import java.lang.annotation.*;

/** The property kinds a rule annotation may be put on. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface ApplicableTo {
    PropertyKind[] value();
}
