/*
 * Drives plugin tasks through the server's REST endpoints in a web test context: CIs are created
 * directly in the RepositoryService bean, and deployments, inspections and control tasks are then
 * prepared and started with `call`. `run` starts a task by the id a POST returned and reads back
 * the task's state and step logs. Executables under stubs/middleware play PowerShell and WAS, and
 * a VCenterStandIn with a fixed host and template plays vCenter.
 */
package com.torrotro.deployit.plugin

import java.io.File

import com.torrotro.deployit.WebContextTest
import com.torrotro.deployit.engine.api.execution.TaskExecutionState
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.repository.RepositoryService
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test
import standin.VCenterStandIn

import scala.jdk.CollectionConverters._

/** Plugin jobs from the server's start, over REST behind the licence filter, through the stand-ins of stubs/middleware. */
class PluginJobsTest extends WebContextTest("pluginjobs") {
  /**
   * This is the default Accept header. The deployment calls override it with JSON, while the
   * inspection and control calls use XML.
   */
  override protected def accepts = "application/xml"

  /**
   * Sets each property in the order given, stores the CI and returns it, so later CIs can
   * reference it.
   */
  private def create(t: String, id: String, props: (String, AnyRef)*): ConfigurationItem = {
    val c = Type.valueOf(t).getDescriptor.newInstance[ConfigurationItem](id)
    props.foreach { case (k, v) => c.setProperty(k, v) }
    bean(classOf[RepositoryService]).create(c)
    c
  }

  /** Starts the task over REST; its final state and the log of each step by description. */
  private def run(id: String): (TaskExecutionState, Map[String, String]) = {
    // The id is the response body of a task-creating POST.
    val task = runTask(id)
    (task.getState, task.getSteps.asScala.map(s => s.getDescription -> s.getLog).toMap)
  }

  /** Creates the task of the deployment (prepared over REST as JSON) and runs it. */
  private def deploy(prepared: String, generate: Boolean) = {
    // An initial deployment gets its deployeds generated first. An undeployment specification is
    // posted unchanged.
    val deployment = if (generate) call("POST", "/deployment/prepare/deployeds", prepared, accept = "application/json").getContentAsString else prepared
    val task = call("POST", "/deployment", deployment, accept = "application/json")
    // The assertion's message is the response body, so a refused deployment shows the server's
    // reason.
    assertEquals(200, task.getStatus, task.getContentAsString)
    run(task.getContentAsString)
  }

  @Test def aPowerShellDeployedRunsItsCreateAndDestroyScriptsThroughThePowerShellStandInOnALocalHost(): Unit = {
    val host = create("overthere.LocalHost", "Infrastructure/pshost", "os" -> "WINDOWS")
    val ps = create("powershell.Container", "Infrastructure/pshost/ps", "host" -> host,
      "powershellPath" -> new File("stubs/middleware/powershell/powershell").getAbsolutePath)
    // The environment's only member is the PowerShell container, so the greeter deployed is
    // generated onto it.
    create("udm.Environment", "Environments/ps-env", "members" -> java.util.Set.of(ps))
    val app = create("udm.Application", "Applications/greeter")
    create("udm.DeploymentPackage", "Applications/greeter/1.0", "application" -> app)
    create("test-plugin.Greeter", "Applications/greeter/1.0/hello")

    val initial = call("GET", "/deployment/prepare/initial?version=Applications/greeter/1.0&environment=Environments/ps-env", accept = "application/json")
    val (state, logs) = deploy(initial.getContentAsString, generate = true)
    assertEquals(TaskExecutionState.EXECUTED, state, logs.toString)
    // The whole log must match, including its trailing newline.
    assertEquals("Created hello on ps\n", logs("Create hello on ps"))

    val undeploy = call("GET", "/deployment/prepare/undeploy?deployedApplication=Environments/ps-env/greeter", accept = "application/json")
    val (undeployed, undeployLogs) = deploy(undeploy.getContentAsString, generate = false)
    assertEquals(TaskExecutionState.EXECUTED, undeployed, undeployLogs.toString)
    assertEquals("Destroyed hello on ps\n", undeployLogs("Destroy hello on ps"))
  }

  @Test def aDefaultInspectionOfADeploymentManagerDiscoversTheCellsVirtualHostsAndSharedLibraries(): Unit = {
    create("overthere.LocalHost", "Infrastructure/washost", "os" -> "UNIX")
    // The deployment manager is sent as XML, with its WAS home set to the stub directory.
    val dmgr = s"""<was.DeploymentManager id="Infrastructure/washost/Cell01"><host ref="Infrastructure/washost"/>
      <wasHome>${new File("stubs/middleware/was").getAbsolutePath}</wasHome><port>8879</port><username>admin</username>
      <password>admin</password><version>WAS_70</version></was.DeploymentManager>"""
    // The inspection is prepared first, and its prepared body is then posted back to create the
    // task, whose id is the response body.
    val prepared = call("POST", "/inspection/prepare", dmgr)
    assertEquals(200, prepared.getStatus, prepared.getContentAsString)
    val id = call("POST", "/inspection", prepared.getContentAsString).getContentAsString
    val (state, logs) = run(id)
    assertEquals(TaskExecutionState.EXECUTED, state, logs.toString)
    val found = call("GET", s"/inspection/retrieve/$id").getContentAsString
    for (host <- Seq("default_host", "admin_host"))
      // Each virtual host the inspection discovers must appear as an id-only element under the
      // cell.
      assertTrue(found.contains(s"""<was.VirtualHost id="Infrastructure/washost/Cell01/$host"/>"""), found)
    // A discovery step's description starts with the type and the container, so the test matches
    // on that prefix.
    assertTrue(logs.keys.exists(_.startsWith("Discover objects of type was.SharedLibrary on Infrastructure/washost/Cell01")), logs.toString)
  }

  @Test def aHostTemplatesControlTasksCloneAndDestroyAMachineInTheVCenterStandInAndFailWithItsMessages(): Unit = {
    val vcenter = new VCenterStandIn("ops", "secret").host("dc1/host/esx1").vm("dc1/vm/templates/centos")
    try {
      // Three templates are made: "centos" is valid, "none" points at a template path that does
      // not exist, and "locked" has the wrong password.
      for ((id, path, password) <- Seq(("centos", "templates/centos", "secret"), ("none", "templates/none", "secret"), ("locked", "templates/centos", "wrong")))
        create("vsphere.HostTemplate", s"Configuration/$id", "vcenterUrl" -> vcenter.url, "username" -> "ops", "password" -> password,
          "datacenter" -> "dc1", "templatePath" -> path, "host" -> "esx1")
      /** Runs the control task of the template with the given parameters. */
      def control(id: String, name: String, parameters: String, values: String) = run(call("POST", "/control",
        call("GET", s"/control/prepare/$name/Configuration/$id").getContentAsString
          .replace(s"""<vsphere.$parameters id=""/>""", s"""<vsphere.$parameters id="">$values</vsphere.$parameters>""")).getContentAsString)
      // `control` fetches the prepared control task for a template, fills the empty parameters
      // element with the given values, posts the result and runs the task that was created.
      val (created, logs) = control("centos", "createInstance", "CreateInstanceParameters", "<instanceName>web1</instanceName>")
      assertEquals(TaskExecutionState.EXECUTED, created, logs.toString)
      assertTrue(logs("Wait for all VMs to receive IPs").contains("Detected IP address 192.0.2.1"), logs.toString)
      val (destroyed, destroyLogs) = control("centos", "destroyInstance", "Instance", "<cloudId>dc1/vm/web1</cloudId>")
      assertEquals((TaskExecutionState.EXECUTED, false), (destroyed, vcenter.has("dc1/vm/web1")), destroyLogs.toString)
      for ((id, message) <- Seq("none" -> "Nothing at dc1/vm/templates/none", "locked" -> "Cannot complete login due to an incorrect user name or password.")) {
        val (failed, failedLogs) = control(id, "createInstance", "CreateInstanceParameters", "<instanceName>web2</instanceName>")
        assertEquals(TaskExecutionState.FAILED, failed, failedLogs.toString)
        assertTrue(failedLogs.values.exists(_.contains(message)), failedLogs.toString)
      }
    } finally vcenter.close()
  }
}
