/*
 * PlannedDeployedFile is a test deployed whose planning methods add steps: creating adds a
 * CopyStep with a checkpoint, modifying adds a plain CopyStep, and destroying adds an order-40
 * TestStep. CopyStep runs at order 60 and copies the deployed's file into the temporary directory
 * PlannedDeployedFile.target, named after the deployed and replacing an earlier copy. That one
 * directory is shared by every instance.
 */
package com.torrotro.deployit.test.ci

import java.nio.file.{Files, Path, StandardCopyOption}

import com.torrotro.deployit.deployment.planner.TestStep
import com.torrotro.deployit.plugin.api.deployment.planning.{Create, DeploymentPlanningContext, Destroy, Modify}
import com.torrotro.deployit.plugin.api.deployment.specification.Delta
import com.torrotro.deployit.plugin.api.flow.{ExecutionContext, StepExitCode}

/** A test deployed whose steps come from 3.x-style @Create/@Modify/@Destroy methods. */
class PlannedDeployedFile extends DeployedDummyFileArtifact {
  @Create def copy(ctx: DeploymentPlanningContext, delta: Delta): Unit = ctx.addStepWithCheckpoint(new CopyStep(this, "copy"), delta)

  @Modify def update(ctx: DeploymentPlanningContext): Unit = ctx.addStep(new CopyStep(this, "update"))

  @Destroy def remove(ctx: DeploymentPlanningContext): Unit = ctx.addStep(new TestStep(40, s"remove $getName"))
}

/** Copies the deployed's file, when it has one, to PlannedDeployedFile.target. */
class CopyStep(deployed: PlannedDeployedFile, verb: String) extends TestStep(60, s"$verb ${deployed.getName}") {
  override def execute(ctx: ExecutionContext): StepExitCode = {
    // A deployed without a file copies nothing and still succeeds.
    if (deployed.getFile != null) Files.copy(deployed.getFile.getInputStream, PlannedDeployedFile.target.resolve(deployed.getName), StandardCopyOption.REPLACE_EXISTING)
    StepExitCode.SUCCESS
  }
}

object PlannedDeployedFile {
  /**
   * Created once, the first time the object is used, and not deleted by this code.
   */
  val target: Path = Files.createTempDirectory("deployed")
}
