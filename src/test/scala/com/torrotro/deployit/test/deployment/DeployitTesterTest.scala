/*
 * Tests DeployitTester as a plugin developer would use it: generating a deployed from an artifact
 * and a container, planning with the rules on the classpath, planning with staging, executing
 * steps and running an inspection. StagingPlugin and ReadStagedStep act as a plugin found on the
 * classpath. They exchange data with the test through the companion's stagingDir, which must be
 * set before planning, and read, which holds what the step read once the plan has run.
 */
package com.torrotro.deployit.test.deployment

import java.nio.file.{Files, Path}

import com.torrotro.deployit.deployment.planner.DeltaSpecificationBuilder
import com.torrotro.deployit.itest.ItestWizard
import com.torrotro.deployit.plugin.api.deployment.planning.PrePlanProcessor
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification
import com.torrotro.deployit.plugin.api.flow._
import com.torrotro.deployit.plugin.api.reflect.{DescriptorRegistry, Type}
import com.torrotro.deployit.plugin.api.udm.{ConfigurationItem, Deployed}
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact
import com.torrotro.deployit.plugin.test.v3.{DummyJeeCluster, DummyJeeServer}
import com.torrotro.deployit.test.ci.{DummyFileArtifact, PlannedDeployedFile}
import com.torrotro.overthere.local.{LocalConnection, LocalFile}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import scala.jdk.CollectionConverters._

/** A plugin step that has its artifact staged on a local target, then reads the staged file. */
class ReadStagedStep(artifact: Artifact) extends StageableStep {
  /**
   * Set in requestStaging and used in execute, so staging must be requested before the step runs.
   */
  private var staged: StagedFile = _
  def getOrder = 50
  def getDescription = "read staged file"
  /**
   * Stages onto the local machine under stagingDir; the toString "local" shows up in the cleanup
   * step's description "Clean up staged files on local".
   */
  def requestStaging(ctx: StagingContext): Unit = staged = ctx.stageArtifact(artifact, new StagingTarget {
    def getConnection = LocalConnection.getLocalConnection
    def getStagingDirectoryPath = DeployitTesterTest.stagingDir.toString
    override def toString = "local"
  })
  def execute(ctx: ExecutionContext): StepExitCode = {
    val c = LocalConnection.getLocalConnection
    // Opens a local connection, reads the staged file into the companion's read, and closes the
    // connection even if reading fails.
    try DeployitTesterTest.read = new String(staged.get(c, ctx).getInputStream.readAllBytes) finally c.close()
    StepExitCode.SUCCESS
  }
}

/** A plugin pre-plan processor: the application "staged" reads its file from the staging directory. */
class StagingPlugin {
  /**
   * Adds a step only for an application named "staged" and returns null for any other, which is
   * why the plan in the first test has no extra steps.
   */
  @PrePlanProcessor def read(spec: DeltaSpecification): Step =
    // Takes the deployed of the first delta, which must be an Artifact for the cast to work.
    if (spec.getDeployedApplication.getName == "staged") new ReadStagedStep(spec.getDeltas.get(0).getDeployed.asInstanceOf[Artifact]) else null
}

object DeployitTesterTest {
  var stagingDir: Path = _
  var read: String = _
}

class DeployitTesterTest {
  @TempDir var dir: Path = _

  private def ci[T <: ConfigurationItem](t: String, id: String): T = DescriptorRegistry.getDescriptor(t).newInstance[T](id)

  /**
   * Generates a PlannedDeployedFile from an artifact holding "port={{port}}" on the container
   * Infrastructure/jee, with port set to 8080; its id joins the container id and the artifact
   * name.
   */
  private def deployed(tester: DeployitTester): Deployed[_, _] = {
    val artifact = ci[DummyFileArtifact]("test-ci.DummyFileArtifact", "Applications/shop/1.0/config")
    artifact.setFile(LocalFile.valueOf(Files.writeString(dir.resolve("app.properties"), "port={{port}}\n").toFile))
    tester.generateDeployed(artifact, ci[DummyJeeServer]("test-v3.DummyJeeServer", "Infrastructure/jee"),
      Type.valueOf("test-ci.PlannedDeployedFile"), Map("port" -> "8080").asJava)
  }

  /** A plugin developer's test: generate a deployed of their type, plan it with the rules on the classpath,
   * run the steps (through the itest wizard). */
  @Test def plansAndRunsTheDeploymentOfAPluginsDeployed(): Unit = {
    val tester = new DeployitTester()
    try {
      val d = deployed(tester)
      assertEquals("Infrastructure/jee/config", d.getId)
      val app = ItestWizard.newDeployedApplication("shop", "1.0", d)
      val steps = tester.resolvePlan(DeltaSpecificationBuilder.newSpecification().initial(app).create(d).build())

      // The deployed's @Create rule, inside the stop/start of a @Contributor found on the classpath (DeploymentPlannerTest's)
      assertEquals(List("stop", "copy config", "start"), steps.asScala.map(_.getDescription).toList)
      new ItestWizard(tester).assertInitial(app) // plans again and runs the steps to SUCCESS
      // CopyStep wrote the file under the deployed's name, config, with the placeholder replaced.
      assertEquals("port=8080\n", Files.readString(PlannedDeployedFile.target.resolve("config")))
    } finally tester.shutdown()
  }

  @Test def stagesRequestedArtifactsBeforeThePlanAndRemovesThemAfter(): Unit = {
    // Set before the tester is created and the plan is made, because the plugin step reads it
    // while it requests staging.
    DeployitTesterTest.stagingDir = dir.resolve("staging")
    val tester = new DeployitTester()
    try {
      val d = deployed(tester)
      val steps = tester.resolvePlanWithStaging(DeltaSpecificationBuilder.newSpecification()
        .initial(ItestWizard.newDeployedApplication("staged", "1.0", d)).create(d).build())
      // Staging comes first, then the pre-plan step, then the deployed's steps, with the cleanup
      // of staged files last.
      assertEquals(List("Stage config", "read staged file", "stop", "copy config", "start", "Clean up staged files on local"),
        steps.asScala.map(_.getDescription).toList)

      assertEquals(StepExitCode.SUCCESS, tester.executePlan(steps))
      assertEquals("port=8080\n", DeployitTesterTest.read)
      // The staging directory itself remains, but its task-1 entry is gone after the cleanup step.
      assertTrue(Files.exists(DeployitTesterTest.stagingDir) && !Files.exists(DeployitTesterTest.stagingDir.resolve("task-1")))
    } finally tester.shutdown()
  }

  @Test def inspectsThroughTheItemsInspectMethodAndReturnsWhatItsStepsInspected(): Unit = {
    val tester = new DeployitTester()
    try {
      val cluster = ci[DummyJeeCluster]("test-v3.DummyJeeCluster", "Infrastructure/c")
      // Returns the items the inspection steps found, and sets properties on the inspected
      // cluster, as the host name checked below shows.
      val found = tester.runInspectionTask(cluster)
      assertEquals(List("Infrastructure/c/DummyJeeServer1", "Infrastructure/c/DummyJeeServer2"), found.asScala.map(_.getId).toList)
      assertEquals("dummyhost.example", cluster.getHostName)
    } finally tester.shutdown()
  }
}
