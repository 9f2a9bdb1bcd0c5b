package com.torrotro.deployit.deployment.rules;

import com.torrotro.deployit.plugin.api.flow.Step;

/**
 * Used to register extra steps to be used in the rules DSL.
 */
public interface StepBuilder {

    /**
     * returns the function name given in the {@link com.torrotro.deployit.deployment.rules.StepMetadata} annotation
     *
     * @return the function name
     */
    String getFunctionName();

    /**
     * returns the element name given in the {@link com.torrotro.deployit.deployment.rules.StepMetadata} annotation
     *
     * @return rule element name
     */
    String getElementName();

    /**
     * @return instance of step to add to the plan
     */
    Step build();
}
