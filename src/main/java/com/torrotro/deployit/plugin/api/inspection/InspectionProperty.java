package com.torrotro.deployit.plugin.api.inspection;

import java.lang.annotation.*;

/** Marks a property that inspection fills in; a required one must be set before inspecting. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InspectionProperty {
    boolean required() default false;
}
