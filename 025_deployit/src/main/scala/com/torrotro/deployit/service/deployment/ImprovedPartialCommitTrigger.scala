/*
 * Tracks which parts of a multi-delta deployment have finished and, when the task is cancelled,
 * has a CheckpointManager built from the full specification commit only those parts. Finished-step
 * events feed marks into that manager, and a task move into CANCELLED from STOPPED, FAILED,
 * ABORTED or CANCELLING then calls doPartialCommit on what was marked. Repository update steps
 * mark whole deployed applications; other steps mark checkpoints found by their checkpointId
 * metadata.
 */
package com.torrotro.deployit.service.deployment

import java.util.{Set => JSet}

import scala.collection.convert.wrapAll._
import com.torrotro.deployit.deployment.planner.StepPlan.Checkpoint
import com.torrotro.deployit.deployment.planner.{MultiDeltaSpecification, RepositoryUpdateStep}
import com.torrotro.deployit.plugin.api.deployment.specification.Delta
import com.torrotro.deployit.engine.api.execution.TaskExecutionState
import com.torrotro.deployit.engine.spi.execution._
import com.torrotro.deployit.engine.spi.execution.Transitions.checkTransition
import com.torrotro.deployit.engine.tasker.TaskStep
import com.torrotro.deployit.plugin.api.flow.Step
import com.torrotro.deployit.service.deployment.CheckpointManager.DeltaUtils
import org.slf4j.LoggerFactory

import scala.beans.BeanProperty

class ImprovedPartialCommitTrigger(@BeanProperty val fullSpec: MultiDeltaSpecification, checkpoints: JSet[Checkpoint]) extends NonRemotableExecutionStateListener {
  @transient private val logger = LoggerFactory.getLogger(getClass)

  @BeanProperty
  val checkpointManager = new CheckpointManager(fullSpec)

  override def taskStateChanged(event: TaskExecutionStateEvent): Unit = {
    // Only a move into CANCELLED triggers the commit; these source states moving anywhere else are
    // ignored.
    if (checkTransition(event, TaskExecutionState.STOPPED, TaskExecutionState.CANCELLED) ||
        checkTransition(event, TaskExecutionState.FAILED, TaskExecutionState.CANCELLED) ||
        checkTransition(event, TaskExecutionState.ABORTED, TaskExecutionState.CANCELLED) ||
        checkTransition(event, TaskExecutionState.CANCELLING, TaskExecutionState.CANCELLED)) {
      logger.info("Partial commit triggered")
      checkpointManager.doPartialCommit()
    }
  }

  override def stepStateChanged(event: StepExecutionStateEvent): Unit = {
    logger.debug(s"Got event [$event]")
    val step = event.step.asInstanceOf[TaskStep]
    // Steps not yet in a final state are skipped, so nothing is marked before its step ends.
    if (step.getState.isFinal) {
      markCheckpoints(step.getMetadata.get("checkpointId"), step.getImplementation)
    }
  }

  /**
   * The two arguments at the call site arrive as this pair. Case order matters: a repository
   * update step is handled whatever its checkpointId, and the null case stops a missing id on
   * another step from raising a MatchError.
   */
  private[this] def markCheckpoints(tuple: (String, Step)): Unit = {
    tuple match {
      case (_, r: RepositoryUpdateStep) =>
        for (delta <- r.spec.getAllDeltaSpecifications.toList) {
          checkpointManager.markDeployedApplication(delta.getDeployedApplication.getId)
        }
      case (null, _) =>
        //do nothing
      case (checkpointId: String, _) =>
        //do we have such checkpoint
        val toMark = checkpoints.view.filter(_.getId == checkpointId)
        toMark.foreach(cp => {
          val delta: Delta = cp.getDelta
          val deployedId = delta.deployed.getId
          checkpointManager.markCheckpoint(deployedId, cp.getOperation, cp.getIntermediateCheckpointName)
        })
    }
  }
}
