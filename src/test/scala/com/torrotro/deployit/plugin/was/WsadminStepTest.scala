/*
 * Runs wsadmin work for a WebSphere cell against the wsadmin script in stubs/middleware/was on the
 * local host. The tests cover a rule-built WsadminStep with and without the daemon and with a
 * refused password. They also cover cell inspection that changes the version, node synchronization
 * planned per node agent for two resources, and the step order of a modify. Planning and
 * inspection contexts are java.lang.reflect.Proxy objects that add each step they are given to a
 * local vector.
 */
package com.torrotro.deployit.plugin.was

import java.io.File

import com.torrotro.deployit.plugin.{LogContext, PlanRecorder, PluginStepsTest}
import com.torrotro.deployit.plugin.PluginStepsTest.{ci, localHost}
import com.torrotro.deployit.plugin.api.flow.{Step, StepExitCode}
import com.torrotro.deployit.plugin.api.inspection.InspectionContext
import com.torrotro.deployit.plugin.api.rules.StepPostConstructContext
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext
import com.torrotro.deployit.plugin.api.deployment.specification.{Delta, Operation}
import com.torrotro.deployit.plugin.test.it.WasResource
import com.torrotro.deployit.plugin.was.container.{DeploymentManager, NodeAgent, WasVersion}
import com.torrotro.deployit.plugin.was.step.WsadminStep
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class WsadminStepTest {
  PluginStepsTest.boot()

  /**
   * Every call builds a new cell with the same id; only the password and runWithDaemon vary, and
   * the version starts at WAS_70.
   */
  private def cell(password: String, daemon: Boolean = false) = ci[DeploymentManager]("was.DeploymentManager", "Infrastructure/local/Cell01", "host" -> localHost,
    "wasHome" -> new File("stubs/middleware/was").getAbsolutePath, "port" -> Integer.valueOf(8879), "username" -> "admin",
    "password" -> password, "version" -> WasVersion.WAS_70, "runWithDaemon" -> java.lang.Boolean.valueOf(daemon))

  /** A wsadmin rule step as the rules engine makes it: parameters set by field, then its post-construct. */
  private def wsadmin(target: DeploymentManager) = {
    val step = new WsadminStep
    // Writes each parameter straight into its declared field, so renaming a field in WsadminStep
    // makes getDeclaredField throw NoSuchFieldException here.
    for ((name, value) <- Seq("targetCell" -> target, "script" -> "plugin-test/wsadmin-apps.py", "pythonContext" -> Map[String, AnyRef]("app" -> "petclinic").asJava)) {
      val f = classOf[WsadminStep].getDeclaredField(name); f.setAccessible(true); f.set(step, value)
    }
    // The post-construct context is a proxy whose every method returns null, so the step gets no
    // values from it.
    step.doPostConstruct(java.lang.reflect.Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[StepPostConstructContext]),
      (_, _, _) => null).asInstanceOf[StepPostConstructContext])
    step
  }

  @Test def wsadminStepRunsItsScriptThroughWsadminOnTheCellHostStandAloneAndThroughTheDaemon(): Unit = {
    // The same assertions hold for both modes, once without the daemon and once through it.
    for (daemon <- Seq(false, true)) {
      val ctx = new LogContext
      assertEquals(StepExitCode.SUCCESS, wsadmin(cell("admin", daemon)).execute(ctx), ctx.log)
      assertTrue(ctx.output.contains("Deploying petclinic to cell Cell01"), ctx.log)
      assertTrue(ctx.output.contains("WASX7000I: configuration saved"), ctx.log)
    }
    val refused = new LogContext
    // With the wrong password the script refuses. The step must return FAIL and log the refusal
    // among its errors, not in its output.
    assertEquals(StepExitCode.FAIL, wsadmin(cell("wrong")).execute(refused))
    assertTrue(refused.errors.exists(_.contains("authentication failed for user admin")), refused.log)
  }

  @Test def inspectingACellChecksWsadminReadsTheVersionAndReachesTheCell(): Unit = {
    val target = cell("admin")
    // With performOnlyTopologyDiscovery set, the test expects inspect to add exactly three steps,
    // all successful.
    target.performOnlyTopologyDiscovery = true
    var steps = Vector[Step]()
    target.inspect(java.lang.reflect.Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[InspectionContext]),
      (_, m, args) => { if (m.getName == "addStep") steps :+= args(0).asInstanceOf[Step]; null }).asInstanceOf[InspectionContext])
    val ctx = new LogContext
    assertEquals(Seq(StepExitCode.SUCCESS, StepExitCode.SUCCESS, StepExitCode.SUCCESS), steps.map(_.execute(ctx)), ctx.log)
    // The cell was built as WAS_70, so WAS_85 here shows that running the steps wrote the version
    // back to the item.
    assertEquals(WasVersion.WAS_85, target.getVersion)
    assertTrue(ctx.output.contains("Node Dmgr01 in cell Cell01"), ctx.log)
  }

  @Test def deployedsOnACellSynchronizeEachNodeAgentOncePerPlan(): Unit = {
    val dmgr = cell("admin")
    for (n <- Seq("node1", "node2")) dmgr.addNode(ci[NodeAgent]("was.NodeAgent", dmgr.getId + "/" + n, "cell" -> dmgr))
    val attributes = collection.mutable.Map[String, AnyRef]()
    var steps = Vector[Step]()
    // getAttribute and setAttribute share one map across both create calls. The expected list
    // holds one synchronize step per node for two resources, which needs what the first create
    // stored to be seen by the second.
    val ctx = java.lang.reflect.Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[DeploymentPlanningContext]), (_, m, args) => m.getName match {
      case "addStep" | "addStepWithCheckpoint" => steps :+= args(0).asInstanceOf[Step]; null
      case "getAttribute" => attributes.get(args(0).asInstanceOf[String]).orNull
      case "setAttribute" => attributes(args(0).asInstanceOf[String]) = args(1); null
      case _ => null
    }).asInstanceOf[DeploymentPlanningContext]
    for (name <- Seq("pool", "queue")) {
      val resource = ci[WasResource]("it.WasResource", dmgr.getId + "/" + name, "container" -> dmgr, "createScript" -> "plugin-test/wsadmin-apps.py")
      resource.create(ctx, new Delta { def getOperation = Operation.CREATE; def getPrevious = null; def getDeployed = resource })
    }
    assertEquals(Vector("Create pool on Cell01", "Synchronize node node1", "Synchronize node node2", "Create queue on Cell01"),
      steps.map(_.getDescription).sortBy(d => (d.startsWith("Create queue"), d)))
    // The four steps use only two orders, 60 and 65; the test does not say which kind of step gets
    // which.
    assertEquals(Set(60, 65), steps.map(_.getOrder).toSet)
  }

  @Test def aRedeployedDeployedIsStoppedBeforeItIsDestroyedAndStartedAfterItIsCreated(): Unit = {
    val script = "plugin-test/wsadmin-apps.py"
    val resource = ci[WasResource]("it.WasResource", "Infrastructure/local/Cell01/pool", "container" -> cell("admin"),
      "createScript" -> script, "destroyScript" -> script, "startScript" -> script, "stopScript" -> script)
    val recorder = new PlanRecorder
    // The same item is passed as previous and deployed, so no property changes, yet the modify is
    // still expected to plan all four steps.
    resource.modify(recorder.ctx, PlanRecorder.delta(Operation.MODIFY, resource, resource))
    // Sorting by getOrder checks the order values, not the order in which the steps were added:
    // stop before destroy, then create before start.
    assertEquals(Vector("Stop pool on Cell01", "Destroy pool on Cell01", "Create pool on Cell01", "Start pool on Cell01"),
      recorder.steps.sortBy(_.getOrder).map(_.getDescription))
  }
}
