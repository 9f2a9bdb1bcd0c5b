package com.torrotro.deployit.plugin.test.it

import com.torrotro.deployit.plugin.api.udm.Metadata
import com.torrotro.deployit.plugin.jbossdm.container.CliManagedContainer

/** Test type: a JBoss domain managed through the CLI stand-in in stubs/middleware. */
@Metadata(description = "A JBoss domain of the tests")
class JbossDomain extends CliManagedContainer
