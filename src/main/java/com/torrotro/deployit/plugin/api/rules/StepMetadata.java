package com.torrotro.deployit.plugin.api.rules;

import java.lang.annotation.*;

/** Makes a step class usable in rules under the given name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StepMetadata {
    String name();
}
