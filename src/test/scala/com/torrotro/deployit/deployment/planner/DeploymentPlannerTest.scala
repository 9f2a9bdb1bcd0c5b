/*
 * Tests that the deployment planner builds plans from plugin contributors and pre-plan processors,
 * which Scannit finds in the scanned test packages. The companion object boots the local type
 * system and builds the scanner once, before any test runs. Each test builds delta specifications
 * with the `spec` helper and plans them with `DeploymentPlanner.withOrchestrators`. It then checks
 * the step plans inside the first phase's serial plan. `ServerStepsContributor` wraps the
 * deployeds' own steps in stop (order 10) and start (order 90), and `UpdateChecks` adds a check
 * step only to MODIFY specifications.
 */
package com.torrotro.deployit.deployment.planner

import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.deployment.rules.{PlanCreationContext, RuleRegistry}
import com.torrotro.deployit.plugin.api.deployment.planning.{Contributor, DeploymentPlanningContext, PrePlanProcessor}
import com.torrotro.deployit.plugin.api.deployment.specification.{DeltaSpecification, Deltas, Operation}
import com.torrotro.deployit.plugin.api.flow.{ExecutionContext, Step, StepExitCode}
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry
import com.torrotro.deployit.plugin.api.udm._
import com.torrotro.deployit.plugin.test.v3.DummyJeeServer
import com.torrotro.deployit.test.ci.PlannedDeployedFile
import nl.javadude.scannit.scanner.{MethodAnnotationScanner, TypeAnnotationScanner}
import nl.javadude.scannit.{Configuration, Scannit}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}

import scala.jdk.CollectionConverters._

/**
 * A step whose order and description come from its constructor and which always succeeds, so a
 * plan's contents can be checked by description alone.
 */
class TestStep(order: Int, description: String) extends Step {
  override def getOrder: Int = order
  override def getDescription: String = description
  override def execute(ctx: ExecutionContext): StepExitCode = StepExitCode.SUCCESS
}

/** A plugin contributor: stops the server before and starts it after the deployeds' own steps. */
class ServerStepsContributor {
  /**
   * Start is added before stop, yet the tests expect stop first, so steps inside a plan are
   * ordered by `getOrder` and not by the order they are added.
   */
  @Contributor def contribute(deltas: Deltas, ctx: DeploymentPlanningContext): Unit = {
    ctx.addStep(new TestStep(90, "start"))
    ctx.addStep(new TestStep(10, "stop"))
  }
}

/** A plugin pre-plan processor: an update first checks the server. */
class UpdateChecks {
  @PrePlanProcessor def check(spec: DeltaSpecification): java.util.List[Step] =
    // Only an update (MODIFY) gets the order-1 check step; any other operation contributes an
    // empty list, so no pre-plan step appears.
    if (spec.getOperation == Operation.MODIFY) java.util.List.of(new TestStep(1, "check server")) else java.util.List.of()
}

object DeploymentPlannerTest {
  /**
   * Stays null until `boot` runs before the tests; every planner and rule registry in the tests
   * reads it.
   */
  var scannit: Scannit = _

  @BeforeAll def boot(): Unit = {
    // Must run before `ci`, which looks types up in the descriptor registry.
    LocalBooter.boot()
    // Scans both the planner package and the test CI package for method and type annotations, so
    // the `@Contributor` and `@PrePlanProcessor` methods here and the deployed rules are found.
    scannit = new Scannit(Configuration.config().scan("com.torrotro.deployit.deployment").scan("com.torrotro.deployit.test.ci")
      .`with`(new MethodAnnotationScanner, new TypeAnnotationScanner))
  }
}

class DeploymentPlannerTest {
  import DeploymentPlannerTest.scannit

  /**
   * Creates an unsaved CI of the named type with the given id; the cast to `T` is unchecked, so a
   * wrong type fails only where the result is used.
   */
  private def ci[T <: ConfigurationItem](tpe: String, id: String): T = DescriptorRegistry.getDescriptor(tpe).newInstance[T](id)

  private def initial(app: String, files: String*) = spec(app, files, Nil)

  /**
   * Builds a fresh environment, server, package and deployed application on every call. With no
   * removed files it makes an initial deployment. Otherwise it makes an upgrade from the
   * application to itself, which yields the MODIFY operation that `UpdateChecks` reacts to.
   */
  private def spec(app: String, files: Seq[String], removed: Seq[String]) = {
    val env = ci[Environment]("udm.Environment", "Environments/env")
    val server = ci[DummyJeeServer]("test-v3.DummyJeeServer", "Infrastructure/jee")
    val pkg = ci[DeploymentPackage]("udm.DeploymentPackage", s"Applications/$app/1.0")
    pkg.setApplication(ci[Application]("udm.Application", s"Applications/$app"))
    val da = ci[DeployedApplication]("udm.DeployedApplication", s"Environments/env/$app")
    da.setVersion(pkg)
    da.setEnvironment(env)
    val builder = DeltaSpecificationBuilder.newSpecification()
    if (removed.isEmpty) builder.initial(da) else builder.upgrade(da, da)
    def deployed(f: String) = {
      val d = ci[PlannedDeployedFile]("test-ci.PlannedDeployedFile", s"Infrastructure/jee/$f")
      d.setContainer(server)
      d
    }
    // Each name becomes a `PlannedDeployedFile` on the jee server. Created files become create
    // deltas and removed files become destroy deltas. In the second test "remove old" still
    // precedes "copy new", so delta order does not set step order.
    files.foreach(f => builder.create(deployed(f)))
    removed.foreach(f => builder.destroy(deployed(f)))
    builder.build()
  }

  @Test def ordersTheStepsOfDependenciesAndTheApplicationAndCheckpointsEachDelta(): Unit = {
    // shop depends on db; dependencies are passed as a list of groups, and db's steps come out in
    // an earlier step plan than shop's.
    val spec = MultiDeltaSpecification.withDependencies(initial("shop", "a", "b"), List(List(initial("db", "schema")).asJava).asJava)
    val planner = DeploymentPlanner.withOrchestrators(scannit)
    val plan = planner.plan(spec, new PlanCreationContext(RuleRegistry.fromJavaRules(scannit), null))

    assertEquals("Deploy shop 1.0 on env", plan.getDescription)
    // The first phase holds a serial plan with one step plan per specification: the dependency
    // first, then the application.
    val groups = plan.phases.get(0).plan.asInstanceOf[SerialPlan].getSubPlans.asScala.map(_.asInstanceOf[StepPlan])
    assertEquals(List(List("stop", "copy schema", "start"), List("stop", "copy a", "copy b", "start")),
      groups.map(_.getSteps.asScala.map(_.getDescription).toList).toList)
    // Only the copy steps carry checkpoints, each tied to the delta of the file it copies; stop
    // and start have none.
    val checkpoints = groups(1).getCheckpoints.asScala
    assertEquals(List("copy a" -> "a", "copy b" -> "b"), checkpoints.map(c => c.getStep.getDescription -> c.getDelta.getDeployed.getName).toList)
    assertEquals(Operation.CREATE, checkpoints.head.getOperation)
  }

  @Test def deployedRulesFireOnTheirOperationOnly(): Unit = {
    val planner = DeploymentPlanner.withOrchestrators(scannit)
    val plan = planner.plan(new MultiDeltaSpecification(spec("shop", Seq("new"), Seq("old"))), new PlanCreationContext(RuleRegistry.fromJavaRules(scannit), null))
    val parts = plan.phases.get(0).plan.asInstanceOf[SerialPlan].getSubPlans.asScala.map(_.asInstanceOf[StepPlan])
    // The pre-plan processor's step lands in a step plan of its own, ahead of the contributors'
    // steps.
    assertEquals(List("check server"), parts.head.getSteps.asScala.map(_.getDescription).toList)
    val steps = parts(1).getStepsWithPlanningInfo.asScala
    assertEquals(List("stop", "remove old", "copy new", "start"), steps.map(_.getStep.getDescription).toList)
    // Rule names take the form type, rule name and operation, as in `...remove_DESTROY`.
    assertEquals("test-ci.PlannedDeployedFile.remove_DESTROY", steps(1).getRule)
    // The written plan indents each nested plan by two spaces and prefixes each step with its
    // order.
    assertTrue(plan.writePlan(new java.io.StringWriter).toString.contains("Phase: Update shop 1.0 on env\n    SerialPlan\n      StepPlan: Pre-plan\n        1 check server\n      StepPlan\n        10 stop\n"))
  }
}
