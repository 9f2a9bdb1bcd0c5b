package com.torrotro.deployit.plugin.was

import java.io.File

import com.torrotro.deployit.plugin.{LogContext, PluginStepsTest}
import com.torrotro.deployit.plugin.PluginStepsTest.{ci, localHost}
import com.torrotro.deployit.plugin.api.flow.{Step, StepExitCode}
import com.torrotro.deployit.plugin.api.inspection.InspectionContext
import com.torrotro.deployit.plugin.api.rules.StepPostConstructContext
import com.torrotro.deployit.plugin.test.it.WasCell
import com.torrotro.deployit.plugin.was.container.WasVersion
import com.torrotro.deployit.plugin.was.step.WsadminStep
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class WsadminStepTest {
  PluginStepsTest.boot()

  private def cell(password: String, daemon: Boolean = false) = ci[WasCell]("it.WasCell", "Infrastructure/local/Cell01", "host" -> localHost,
    "wasHome" -> new File("stubs/middleware/was").getAbsolutePath, "port" -> Integer.valueOf(8879), "username" -> "admin",
    "password" -> password, "version" -> WasVersion.WAS_70, "runWithDaemon" -> java.lang.Boolean.valueOf(daemon))

  /** A wsadmin rule step as the rules engine makes it: parameters set by field, then its post-construct. */
  private def wsadmin(target: WasCell) = {
    val step = new WsadminStep
    for ((name, value) <- Seq("targetCell" -> target, "script" -> "plugin-test/wsadmin-apps.py", "pythonContext" -> Map[String, AnyRef]("app" -> "petclinic").asJava)) {
      val f = classOf[WsadminStep].getDeclaredField(name); f.setAccessible(true); f.set(step, value)
    }
    step.doPostConstruct(java.lang.reflect.Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[StepPostConstructContext]),
      (_, _, _) => null).asInstanceOf[StepPostConstructContext])
    step
  }

  @Test def wsadminStepRunsItsScriptThroughWsadminOnTheCellHostStandAloneAndThroughTheDaemon(): Unit = {
    for (daemon <- Seq(false, true)) {
      val ctx = new LogContext
      assertEquals(StepExitCode.SUCCESS, wsadmin(cell("admin", daemon)).execute(ctx), ctx.log)
      assertTrue(ctx.output.contains("Deploying petclinic to cell Cell01"), ctx.log)
      assertTrue(ctx.output.contains("WASX7000I: configuration saved"), ctx.log)
    }
    val refused = new LogContext
    assertEquals(StepExitCode.FAIL, wsadmin(cell("wrong")).execute(refused))
    assertTrue(refused.errors.exists(_.contains("authentication failed for user admin")), refused.log)
  }

  @Test def inspectingACellChecksWsadminReadsTheVersionAndReachesTheCell(): Unit = {
    val target = cell("admin")
    target.performOnlyTopologyDiscovery = true
    var steps = Vector[Step]()
    target.inspect(java.lang.reflect.Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[InspectionContext]),
      (_, m, args) => { if (m.getName == "addStep") steps :+= args(0).asInstanceOf[Step]; null }).asInstanceOf[InspectionContext])
    val ctx = new LogContext
    assertEquals(Seq(StepExitCode.SUCCESS, StepExitCode.SUCCESS, StepExitCode.SUCCESS), steps.map(_.execute(ctx)), ctx.log)
    assertEquals(WasVersion.WAS_85, target.getVersion)
    assertTrue(ctx.output.contains("Node Dmgr01 in cell Cell01"), ctx.log)
  }
}
