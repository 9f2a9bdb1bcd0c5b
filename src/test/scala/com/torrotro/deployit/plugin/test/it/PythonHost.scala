package com.torrotro.deployit.plugin.test.it

import com.torrotro.deployit.plugin.api.deployment.planning.{Create, DeploymentPlanningContext}
import com.torrotro.deployit.plugin.api.udm.Metadata
import com.torrotro.deployit.plugin.overthere.Host
import com.torrotro.deployit.plugin.python.{PythonManagedDeployed, PythonManagingContainer}
import com.torrotro.overthere.{CmdLine, OverthereFile}

/** Test type: a host whose python steps run with the machine's python3, with or without the daemon. */
@Metadata(description = "A host whose python steps run with python3")
class PythonHost extends Host with PythonManagingContainer {
  var daemon = false
  override def getRuntimePath: String = ""
  override def runWithDaemon(): Boolean = daemon
  override def getScriptCommandLine(script: OverthereFile): CmdLine = CmdLine.build("python3", "-u", script.getPath)
}

/** Test type: a dude deployed by python scripts; creating it says hello. */
@Metadata(description = "A dude handled by python scripts")
class PythonDude extends PythonManagedDeployed[Dude, PythonHost] {
  @Create def create(ctx: DeploymentPlanningContext): Unit = addStep(ctx, 50, "plugin-test/hello.py", "Create", false)
}
