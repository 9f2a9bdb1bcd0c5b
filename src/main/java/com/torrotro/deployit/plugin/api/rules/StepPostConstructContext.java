package com.torrotro.deployit.plugin.api.rules;

import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

/** What a rule step's post-construct method gets: the rule's scope and what it was applied to. */
public interface StepPostConstructContext {
    Scope getScope();

    /** The delta, for a rule of scope DEPLOYED; else null. */
    Delta getDelta();

    DeployedApplication getDeployedApplication();

    Repository getRepository();
}
