package com.torrotro.deployit.engine.tasker.step

import com.torrotro.deployit.plugin.api.flow.{ExecutionContext, Step, StepExitCode}

/** Stops the task where the user asked for a pause; running the task again goes on after it. */
class PauseStep extends Step {
  override def getOrder: Int = 0
  override def getDescription: String = "Wait for user input"
  override def execute(ctx: ExecutionContext): StepExitCode = StepExitCode.PAUSE
}
