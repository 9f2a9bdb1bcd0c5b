package com.torrotro.deployit.plugin.api.deployment.planning;

import java.lang.annotation.*;

/** Marks a static method that adds steps before the plan: it takes the DeltaSpecification and returns a Step or a list of steps. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PrePlanProcessor {
    /** Processors run by ascending order. */
    int order() default 100;
}
