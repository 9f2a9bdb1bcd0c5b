package com.torrotro.deployit.test.ci

import com.torrotro.deployit.deployment.planner.TestStep
import com.torrotro.deployit.plugin.api.deployment.planning.{Create, DeploymentPlanningContext, Destroy}
import com.torrotro.deployit.plugin.api.deployment.specification.Delta
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployedArtifact
import com.torrotro.deployit.plugin.test.v3.DummyJeeServer

/** A test deployed whose steps come from 3.x-style @Create/@Destroy methods. */
class PlannedDeployedFile extends BaseDeployedArtifact[DummyFileArtifact, DummyJeeServer] {
  @Create def copy(ctx: DeploymentPlanningContext, delta: Delta): Unit = ctx.addStepWithCheckpoint(new TestStep(60, s"copy $getName"), delta)

  @Destroy def remove(ctx: DeploymentPlanningContext): Unit = ctx.addStep(new TestStep(40, s"remove $getName"))
}
