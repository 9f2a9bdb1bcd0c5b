package com.torrotro.deployit.service.dependency;

import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.plugin.api.xld.AppliedDistribution;

import java.util.Optional;

/** One deployment a resolution asks for: a version, and the deployed application it updates if there is one. */
public class DeploymentResult {
    private final Version version;
    private final Optional<AppliedDistribution> deployedApplication;

    public DeploymentResult(Version version, Optional<AppliedDistribution> deployedApplication) {
        this.version = version;
        this.deployedApplication = deployedApplication;
    }

    public Version udmVersion() { return version; }

    public Optional<AppliedDistribution> deployedApplication() { return deployedApplication; }

    public boolean hasDeployedApplication() { return deployedApplication.isPresent(); }
}
