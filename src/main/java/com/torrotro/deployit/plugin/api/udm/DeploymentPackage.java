package com.torrotro.deployit.plugin.api.udm;

import java.util.HashSet;
import java.util.Set;

/** A version of an application with the deployables it consists of. */
@Metadata(root = Metadata.ConfigurationItemRoot.APPLICATIONS, description = "A package of an application version.")
public class DeploymentPackage extends Version {
    @Property(required = false, asContainment = true, description = "The deployables of this package.")
    private Set<Deployable> deployables = new HashSet<>();

    public Set<Deployable> getDeployables() {
        return deployables;
    }

    public void setDeployables(Set<Deployable> deployables) {
        this.deployables = deployables;
    }
}
