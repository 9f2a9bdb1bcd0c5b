package com.torrotro.deployit.plugin.test.it

import com.torrotro.deployit.plugin.api.udm.Metadata
import com.torrotro.deployit.plugin.wls.container.JmsTarget
import com.torrotro.deployit.plugin.wls.deployed.JmsDestination
import com.torrotro.deployit.plugin.wls.resource.JmsResourceSpec

/** Test type: a JMS queue of WebLogic created by WLST scripts. */
@Metadata(description = "A WebLogic JMS queue of the tests")
class WlsQueue extends JmsDestination[JmsResourceSpec, JmsTarget, WlsQueue]
