/*
 * Tests the global web server plugin contributor for a cell with one unmanaged web server. When
 * updateGlobalPlugin is off, the cell's changed WAR module plans nothing. When it is on, it plans
 * two steps: one regenerates the cell's plugin through the wsadmin script under stubs/middleware,
 * and one copies the result to the web server's pluginConfigPath. Both steps are then run on the
 * local host, and the copied file's content is checked.
 */
package com.torrotro.deployit.plugin.was

import java.io.File
import java.nio.file.Files

import com.torrotro.deployit.plugin.{LogContext, PlanRecorder, PluginStepsTest}
import com.torrotro.deployit.plugin.PluginStepsTest.{ci, localHost}
import com.torrotro.deployit.plugin.api.deployment.specification.Deltas
import com.torrotro.deployit.plugin.api.flow.StepExitCode
import com.torrotro.deployit.plugin.api.udm.{ConfigurationItem, Deployed}
import com.torrotro.deployit.plugin.was.container.{DeploymentManager, WasVersion}
import com.torrotro.deployit.plugin.was.contributor.webserver.GlobalWebServerPluginConfigurationContributor
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class GlobalWebServerPluginTest {
  PluginStepsTest.boot()

  @Test def aChangedWarModuleRegeneratesTheCellsGlobalPluginThroughWsadminAndCopiesItToTheUnmanagedWebServers(): Unit = {
    // Creates <tmp>/config/cells and then walks two getParent calls back up, so dir is the
    // temporary root, used as wasHome with the config tree already in place.
    val dir = Files.createDirectories(Files.createTempDirectory("was").resolve("config/cells")).getParent.getParent
    val ihs = ci[ConfigurationItem]("was.UnmanagedWebServer", "Infrastructure/local/ihs", "host" -> localHost, "pluginConfigPath" -> s"$dir/ihs/plugin-cfg.xml")
    // Builds a new cell and recorder on each call, so the two plans differ only in
    // updateGlobalPlugin and their step lists stay apart.
    def plan(update: Boolean) = {
      val cell = ci[DeploymentManager]("was.DeploymentManager", "Infrastructure/local/Cell01", "host" -> localHost, "wasHome" -> dir.toString,
        "wsAdminPath" -> new File("stubs/middleware/was/bin/wsadmin.sh").getAbsolutePath, "port" -> Integer.valueOf(8879), "username" -> "admin",
        "password" -> "admin", "version" -> WasVersion.WAS_70, "runWithDaemon" -> java.lang.Boolean.FALSE,
        "updateGlobalPlugin" -> java.lang.Boolean.valueOf(update), "unmanagedWebServers" -> java.util.List.of(ihs))
      val recorder = new PlanRecorder
      val war = ci[Deployed[_, _]]("was.WarModule", s"${cell.getId}/petclinic", "container" -> cell)
      // Only the created WAR is in the deltas; the recorder's ctx collects whatever steps the
      // contributor adds.
      GlobalWebServerPluginConfigurationContributor.generateAndPropagateWebserverPlugin(new Deltas(java.util.List.of(PlanRecorder.create(war))), recorder.ctx)
      recorder.steps
    }
    assertEquals(Vector(), plan(false))
    val steps = plan(true)
    assertEquals(Vector("Update global web server plugin configuration for 'Cell01'", "Copy global web server plugin configuration of 'Cell01' to 'ihs'"),
      steps.map(_.getDescription))
    // Each step gets its own LogContext, so a failure message shows only that step's log.
    for (step <- steps) { val log = new LogContext; assertEquals(StepExitCode.SUCCESS, step.execute(log), log.log) }
    assertEquals("<Config><!-- global plugin of cell Cell01 --></Config>\n", Files.readString(dir.resolve("ihs/plugin-cfg.xml")))
  }
}
