package com.torrotro.deployit.deployment.rules;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is the annotation to be used for custom {@link com.torrotro.deployit.deployment.rules.StepBuilder} instances
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface StepMetadata {

    /**
     * @return the name of the element
     */
    String elementName();

    /**
     * @return the name of the function that will be called in the rules dsl file
     */
    String functionName();
}
