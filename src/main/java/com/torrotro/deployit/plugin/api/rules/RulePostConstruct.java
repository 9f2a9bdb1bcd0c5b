package com.torrotro.deployit.plugin.api.rules;

import java.lang.annotation.*;

/** Marks the method a rule step runs after its parameters are set; it takes a StepPostConstructContext. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RulePostConstruct {
}
