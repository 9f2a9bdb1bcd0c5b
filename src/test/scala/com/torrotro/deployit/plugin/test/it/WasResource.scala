package com.torrotro.deployit.plugin.test.it

import com.torrotro.deployit.plugin.api.udm.Metadata
import com.torrotro.deployit.plugin.was.deployed.ExtensibleDeployedResource

/** Test type: a WebSphere resource created by a wsadmin script. */
@Metadata(description = "A WebSphere resource of the tests")
class WasResource extends ExtensibleDeployedResource
