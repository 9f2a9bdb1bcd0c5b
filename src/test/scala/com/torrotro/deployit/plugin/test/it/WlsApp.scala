package com.torrotro.deployit.plugin.test.it

import com.torrotro.deployit.plugin.api.udm.{DeployableArtifact, Metadata}
import com.torrotro.deployit.plugin.wls.deployed.ExtensibleDeployedArtifact

/** Test type: an application deployed to WebLogic by a WLST script. */
@Metadata(description = "A WebLogic application of the tests")
class WlsApp extends ExtensibleDeployedArtifact[DeployableArtifact]

/** Test type: a shared library of WebLogic that applications load at run time. */
@Metadata(description = "A WebLogic shared library of the tests")
class WlsLib extends com.torrotro.deployit.plugin.wls.deployed.ExtensibleDeployedSharedLibrary[DeployableArtifact]
