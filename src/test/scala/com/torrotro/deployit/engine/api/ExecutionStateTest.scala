/*
 * Pins which enum states count as final or passive. Only DONE and CANCELLED tasks are final, and
 * EXECUTED, STOPPED, FAILED and ABORTED tasks are passive after executing. Only DONE and SKIPPED
 * steps are final. Each check compares whole sets, so any state added to or dropped from a flag
 * fails the test.
 */
package com.torrotro.deployit.engine.api

import com.torrotro.deployit.engine.api.execution.{StepExecutionState, TaskExecutionState}
import com.torrotro.deployit.engine.api.execution.TaskExecutionState._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ExecutionStateTest {

  @Test def onlyDoneAndCancelledTasksAreFinal(): Unit =
    assertEquals(Set(DONE, CANCELLED), TaskExecutionState.values.filter(_.isFinal).toSet)

  @Test def tasksThatStoppedRunningStepsArePassive(): Unit = {
    assertEquals(Set(EXECUTED, STOPPED, FAILED, ABORTED), TaskExecutionState.values.filter(_.isPassiveAfterExecuting).toSet)
  }

  @Test def doneAndSkippedStepsAreNotRunAgain(): Unit =
    assertEquals(Set(StepExecutionState.DONE, StepExecutionState.SKIPPED), StepExecutionState.values.filter(_.isFinal).toSet)
}
