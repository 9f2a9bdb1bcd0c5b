package com.torrotro.deployit.plugin.api.udm;

import java.lang.annotation.*;

/** Marks a field of a configuration item class as a property of its type. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {
    boolean required() default true;

    boolean hidden() default false;

    boolean password() default false;

    boolean asContainment() default false;

    boolean isTransient() default false;

    String label() default "";

    String description() default "";

    String category() default "Common";

    String defaultValue() default "";

    Size size() default Size.DEFAULT;

    enum Size {
        DEFAULT, SMALL, MEDIUM, LARGE
    }
}
