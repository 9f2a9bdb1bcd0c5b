package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployableFileArtifact;

/** An EAR of the test plugin; the data sets mark one per package to fail its deployment on a DummyJeeServer. */
@Metadata(description = "Deployable EAR artifact.")
public class DummyEar extends BaseDeployableFileArtifact {
    @Property(required = false)
    private boolean failToDeployOnDummyJeeServer;

    public void setFailToDeployOnDummyJeeServer(boolean fail) { this.failToDeployOnDummyJeeServer = fail; }
}
