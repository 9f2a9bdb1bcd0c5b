package com.torrotro.deployit.plugin.api.udm;

import java.lang.annotation.*;

/** Marks a method of a configuration item class as a control task: it returns the steps to run. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ControlTask {
    String label() default "";

    String description() default "";

    /** The type of the Parameters CI the method takes, empty when it takes none. */
    String parameterType() default "";
}
