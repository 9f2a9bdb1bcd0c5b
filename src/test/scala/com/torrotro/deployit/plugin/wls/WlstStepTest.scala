/*
 * Checks that a WebLogic server's first start and stop steps run the WLST script in
 * stubs/middleware/wls. It also checks that a wrong domain password makes the start fail with an
 * authentication error.
 */
package com.torrotro.deployit.plugin.wls

import java.io.File

import com.torrotro.deployit.plugin.{LogContext, PluginStepsTest}
import com.torrotro.deployit.plugin.PluginStepsTest.{ci, localHost}
import com.torrotro.deployit.plugin.api.flow.StepExitCode
import com.torrotro.deployit.plugin.wls.container.{Domain, Server}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class WlstStepTest {
  PluginStepsTest.boot()

  /**
   * Builds a new domain and server on each call, so the password is the only thing that differs
   * between runs.
   */
  private def server(password: String) = {
    val domain = ci[Domain]("wls.Domain", "Infrastructure/local/base_domain", "host" -> localHost,
      "wlHome" -> new File("stubs/middleware/wls").getAbsolutePath, "username" -> "weblogic", "password" -> password)
    ci[Server]("wls.Server", "Infrastructure/local/base_domain/ms1", "domain" -> domain, "host" -> localHost)
  }

  @Test def serversStartAndStopThroughWlstConnectedToTheAdministrationServer(): Unit = {
    val ctx = new LogContext
    assertEquals(StepExitCode.SUCCESS, server("welcome1").getStartSteps(90).get(0).execute(ctx), ctx.log)
    // The whole output is compared line by line, so any extra line the script prints breaks this
    // assertion.
    assertEquals(Vector("Connected to WebLogic Server \"AdminServer\" at t3://localhost:7001", "Starting Server ms1",
      "Server with name ms1 started successfully", "Server ms1 is RUNNING", "Disconnected from weblogic server: AdminServer"), ctx.output)
    val stop = new LogContext
    assertEquals(StepExitCode.SUCCESS, server("welcome1").getStopSteps(40).get(0).execute(stop), stop.log)
    assertTrue(stop.output.contains("Server with name ms1 shut down successfully"), stop.log)
    val refused = new LogContext
    // A wrong password must give FAIL, with the refusal in the errors and not the output.
    assertEquals(StepExitCode.FAIL, server("wrong").getStartSteps(90).get(0).execute(refused))
    assertTrue(refused.errors.exists(_.contains("User: weblogic, failed to be authenticated.")), refused.log)
  }
}
