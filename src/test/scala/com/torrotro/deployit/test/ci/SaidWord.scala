package com.torrotro.deployit.test.ci

import com.torrotro.deployit.deployment.planner.TestStep
import com.torrotro.deployit.plugin.api.deployment.planning.{Create, DeploymentPlanningContext}
import com.torrotro.deployit.plugin.api.flow.{ExecutionContext, StepExitCode}
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed
import com.torrotro.deployit.plugin.api.udm.{Container, Deployable, Metadata}

/** A test deployed whose create step logs its word (a property its type definition gives it). */
@Metadata(virtual = true)
class SaidWord extends BaseDeployed[Deployable, Container] {
  @Create def say(ctx: DeploymentPlanningContext): Unit = ctx.addStep(new TestStep(50, s"say $getName") {
    override def execute(c: ExecutionContext): StepExitCode = { c.logOutput(s"The word is ${getProperty[String]("word")}"); StepExitCode.SUCCESS }
  })
}
