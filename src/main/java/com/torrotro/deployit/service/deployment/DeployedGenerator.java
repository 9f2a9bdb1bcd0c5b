package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;

/** A link of the chain that makes the deployeds of a deployable on a container. */
public interface DeployedGenerator {
    GeneratedDeployeds generateDeployed(DeploymentContext deploymentContext, Deployable deployable, Container container);
}
