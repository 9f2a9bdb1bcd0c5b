/*
 * Writes a task and its block tree into the content repository, producing the node layout the
 * block readers later parse. The companion picks an archiver through extractors and falls back to
 * DefaultTaskArchiver. createTaskNode makes the task node beneath a node per task type.
 * fillTaskNode stores the task properties and, by default, recurses through the blocks, tagging
 * each node with a blockType that the readers' extractors match on, with step nodes at the leaves.
 */
package com.torrotro.deployit.task.archive.jcr

import com.torrotro.deployit.engine.api.execution.{BlockState, CompositeBlockState, StepState, TaskWithBlock}
import com.torrotro.deployit.engine.tasker.{Phase, PhaseContainer, StepBlock}
import com.torrotro.deployit.jcr.JcrUtils
import com.torrotro.deployit.task.TaskMetadata
import com.torrotro.deployit.task.archive.ArchivedTask
import com.torrotro.deployit.task.archive.BlockType.{COMPOSITE_BLOCK, PHASE_BLOCK, PHASE_BLOCK_CONTAINER, STEP_BLOCK}

import javax.jcr.Node
import scala.collection.convert.ImplicitConversions._

object TaskArchiver {

  /**
   * Extractors are tried in order and the first match supplies the archiver; a task matching none
   * of them is archived by DefaultTaskArchiver.
   */
  def apply(task: TaskWithBlock): TaskArchiver = task match {
    case CloudTask(cloudArchiver) => cloudArchiver
    case DeploymentTask(deploymentArchiver) => deploymentArchiver
    case ControlTask(controlTask) => controlTask
    case _ => new DefaultTaskArchiver(task)
  }
}

trait TaskArchiver {
  def task: TaskWithBlock

  def save(rootNode: Node)

  /**
   * Task nodes are grouped under a child of the root named by the task's taskType metadata; each
   * task node is named by its id and carries the deployit:task mixin.
   */
  protected def createTaskNode(rootNode: Node): Node = {
    val taskType = JcrUtils.getOrCreateChild(rootNode, TaskMetadata.getMetadata(task, "taskType"))
    val node = taskType.addNode(task.getId)
    node.addMixin("deployit:task")
    node
  }

  /**
   * Passing fillBlocks as false stores only the task-level properties and leaves out the block
   * tree.
   */
  protected def fillTaskNode(taskNode: Node, fillBlocks: Boolean = true) {

    val block = task.getBlock

    taskNode.setProperty("$id", task.getId)
    taskNode.setProperty("state", task.getState.name)
    taskNode.setProperty("startDate", task.getStartDate.toGregorianCalendar)
    taskNode.setProperty("completionDate", task.getCompletionDate.toGregorianCalendar)
    taskNode.setProperty("ownerUser", task.getOwner)
    taskNode.setProperty("failureCount", task.getFailureCount)

    task match {
      // Only an ArchivedTask carries a migration status, and it is written only when it is set.
      case archivedTask: ArchivedTask => if (archivedTask.getMigrationStatus != null) taskNode.setProperty("migrationStatus", archivedTask.getMigrationStatus.name)
      case _ => //do nothing
    }
    taskNode.setProperty("deploymentType", TaskMetadata.getMetadata(task, "taskType"))
    // The scheduled date is written only when present, so a task that was never scheduled has no
    // such property.
    val scheduledDate = task.getScheduledDate
    if (scheduledDate != null) {
      taskNode.setProperty("scheduledDate", scheduledDate.toGregorianCalendar)
    }

    if (fillBlocks) {
      fillRootBlock(taskNode, block)
    }
  }

  private def fillRootBlock(taskNode: Node, block: BlockState) {
    if (block != null) {
      fillBlockNode(taskNode, block)
    }
  }

  /**
   * Each block becomes a child node named by its block id and holding its description and state.
   * The matching fill method then sets blockType and recurses, so the stored tree mirrors the
   * block tree. A block of none of the four listed types raises a MatchError.
   */
  private def fillBlockNode(taskNode: Node, block: BlockState) {
    val blockNode = taskNode.addNode(block.getId)
    blockNode.setProperty("blockDescription", block.getDescription)
    blockNode.setProperty("blockState", block.getState.name)
    block match {
      case blockState: PhaseContainer => fillPhaseContainer(blockNode, blockState)
      case blockState: Phase => fillPhase(blockNode, blockState)
      case blocks: StepBlock => fillStepBlock(blockNode, blocks)
      case block: CompositeBlockState => fillCompositeBlock(blockNode, block)
    }
  }

  private def fillPhaseContainer(blockNode: Node, container: PhaseContainer) {
    blockNode.setProperty("blockType", PHASE_BLOCK_CONTAINER.name())
    container.getPhases.foreach(p => fillBlockNode(blockNode, p))
  }

  private def fillPhase(blockNode: Node, phase: Phase) {
    blockNode.setProperty("blockType", PHASE_BLOCK.name())
    // A phase wraps exactly one block, stored as the phase node's only child, which is the first
    // child PhaseReader later reads back.
    fillBlockNode(blockNode, phase.block)
  }

  private def fillCompositeBlock(blockNode: Node, block: CompositeBlockState) {
    blockNode.setProperty("blockType", COMPOSITE_BLOCK.name())
    blockNode.setProperty("isParallel", block.isParallel)
    block.getBlocks.foreach(blockState => fillBlockNode(blockNode, blockState))
  }

  private def fillStepBlock(blockNode: Node, block: StepBlock) {
    blockNode.setProperty("blockType", STEP_BLOCK.name())
    blockNode.setProperty("currentStepNrBlock", 0L)
    fillStepNode(blockNode, block.getSteps)
  }

  /**
   * Steps are stored as step1, step2 and so on in list order, using the property names StepReader
   * reads. Missing start or completion dates are passed as null rather than converted.
   */
  private def fillStepNode(taskNode: Node, steps: java.util.List[StepState]) {
    var nr = 1
    steps.foreach { step =>
      val stepNode = taskNode.addNode("step" + nr)
      nr = nr + 1
      stepNode.setProperty("description", step.getDescription)
      stepNode.setProperty("state", step.getState.name)
      stepNode.setProperty("startDate", if (step.getStartDate == null) null else step.getStartDate.toGregorianCalendar)
      stepNode.setProperty("completionDate", if (step.getCompletionDate == null) null else step.getCompletionDate.toGregorianCalendar)
      stepNode.setProperty("failureCount", step.getFailureCount)
      stepNode.setProperty("log", step.getLog)
    }
  }

}
