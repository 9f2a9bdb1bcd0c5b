package com.torrotro.deployit.plugin.api.udm;

/** A version of an application with the deployables it consists of. */
@Metadata(root = Metadata.ConfigurationItemRoot.APPLICATIONS, description = "A package of an application version.")
public class DeploymentPackage extends Version {
    public void addDeployable(Deployable deployable) {
        getDeployables().add(deployable);
    }
}
