package com.torrotro.deployit.plugin.wls.deployed;

import com.torrotro.deployit.plugin.api.udm.DeployableArtifact;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import java.util.ArrayList;
import java.util.List;

/** A shared library; when it is modified, the deployeds of its runtime dependency types that use it on its container are redeployed. */
@SuppressWarnings("serial")
@Metadata(virtual = true, description = "Base class for all deployed shared libraries")
public class ExtensibleDeployedSharedLibrary<D extends DeployableArtifact> extends ExtensibleDeployedArtifact<D> {
    @Property(hidden = true, required = false, description = "Types of the deployeds that load the library at run time (through their sharedLibraries)")
    private List<String> runtimeDependenciesTypes = new ArrayList<>();
}
