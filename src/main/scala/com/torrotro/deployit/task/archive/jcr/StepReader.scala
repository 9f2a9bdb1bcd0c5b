/*
 * Turns stored step nodes into ArchivedStep values, reading the same property names that
 * TaskArchiver writes for each step. It also rebuilds a block tree for tasks whose steps sit
 * directly under the task node. readStepBlock gathers every child of the first step's parent into
 * one step block, and wrapInPhaseContainer places a block in a single phase inside a single
 * container, so such tasks come out in the same shape as tasks stored with blocks.
 */
package com.torrotro.deployit.task.archive.jcr

import com.torrotro.deployit.jcr.JcrUtils
import com.torrotro.deployit.engine.api.execution.{BlockExecutionState, StepExecutionState, StepState, TaskExecutionState}
import com.torrotro.deployit.task.archive._
import com.torrotro.deployit.task.archive.jcr.BlockReader.DEPRECATED_MODEL
import com.torrotro.deployit.task.archive.jcr.StepReader.FAKE_BLOCK_ID

import javax.jcr.Node
import scala.collection.convert.ImplicitConversions._
import scala.collection.mutable.ListBuffer

class StepReader {
  def read(stepNode: Node, loadSteps: Boolean, uptodateModel: Boolean): ArchivedStep = {
    val step = new ArchivedStep()
    step.setDescription(JcrUtils.getProperty(stepNode, "description"))
    // valueOf needs the stored text to be the exact name of a StepExecutionState constant, as
    // written by getState.name when archiving; any other text throws IllegalArgumentException.
    step.setState(StepExecutionState.valueOf(JcrUtils.getProperty(stepNode, "state")))
    step.setStartDate(JcrUtils.getDate(stepNode, "startDate"))
    step.setCompletionDate(JcrUtils.getDate(stepNode, "completionDate"))
    step.setLog(JcrUtils.getProperty(stepNode, "log"))
    step.setFailureCount(JcrUtils.getIntegerProperty(stepNode, "failureCount"))
    step
  }

  def readFirstBlock(firstStepNode: Node, loadSteps: Boolean): ArchivedPhaseContainer = {
    val firstBlock = readStepBlock(firstStepNode, loadSteps)
    wrapInPhaseContainer(firstBlock)
  }

  protected def wrapInPhaseContainer(firstBlock: ArchivedAbstractBlock) = {
    val phase = new ArchivedPhase(firstBlock)
    phase.setState(BlockExecutionState.STOPPED)
    phase.setDescription("phase1")
    val container = new ArchivedPhaseContainer(java.util.Arrays.asList(phase))
    container.setState(BlockExecutionState.STOPPED)
    container.setDescription("")
    container
  }

  def readStepBlock(firstStepNode: Node, loadSteps: Boolean): ArchivedStepBlock = {
    val stepBlock = new ArchivedStepBlock()
    stepBlock.setId(FAKE_BLOCK_ID)
    stepBlock.setDescription("Plan")
    // The block's state comes from the task node, the parent of the first step, and is converted
    // from a task state to a block state by toBlockExecutionState.
    stepBlock.setState(toBlockExecutionState(TaskExecutionState.valueOf(JcrUtils.getProperty(firstStepNode.getParent, "state"))))

    if (loadSteps) {
      val steps = ListBuffer.empty[StepState]

      // Iterating the parent's children includes the first step node itself, so every step of the
      // task lands in this one block.
      val nodes = firstStepNode.getParent.getNodes
      while (nodes.hasNext()) {
        steps += new StepReader().read(nodes.nextNode, loadSteps, DEPRECATED_MODEL)
      }
      stepBlock.setSteps(steps)
    }

    stepBlock
  }

  private[this] def toBlockExecutionState(taskExecutionState: TaskExecutionState) = {
    taskExecutionState match {
      case TaskExecutionState.CANCELLED => BlockExecutionState.ABORTED
      case TaskExecutionState.DONE => BlockExecutionState.DONE
    }
  }
}

object StepReader {
  // id of the single step block built from the steps of a task without blocks
  final val FAKE_BLOCK_ID: ConfigurationId = "FAKE"
}
