package com.torrotro.deployit.plugin.api.rules;

import java.lang.annotation.*;

/**
 * A field of a rule step that a rule sets; a calculated one the step may work out itself in its
 * {@link RulePostConstruct} method when the rule leaves it out. The name defaults to the field name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StepParameter {
    String name() default "";

    String description();

    boolean required() default true;

    boolean calculated() default false;
}
