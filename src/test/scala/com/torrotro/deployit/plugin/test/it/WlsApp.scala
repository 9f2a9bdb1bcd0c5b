package com.torrotro.deployit.plugin.test.it

import com.torrotro.deployit.plugin.api.udm.{DeployableArtifact, Metadata}
import com.torrotro.deployit.plugin.wls.deployed.ExtensibleDeployedArtifact

/** Test type: an application deployed to WebLogic by a WLST script. */
@Metadata(description = "A WebLogic application of the tests")
class WlsApp extends ExtensibleDeployedArtifact[DeployableArtifact]
