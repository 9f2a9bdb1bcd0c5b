/*
 * Rebuilds an ArchivedTask from a JCR task node at three levels of detail: metadata only, task
 * fields without steps, or fields plus the root block read from the node's first child.
 * taskWithOnlyMetadata sets the id and metadata entries, and taskWithoutSteps builds on it. That
 * method adds state, dates, migration status, owner and failure count, or returns null when the
 * node is not a deployit:task. The companion object chooses a reader by matching the node against
 * the CloudTask and DeploymentTask extractors and falls back to DefaultTaskReader.
 */
package com.torrotro.deployit.task.archive.jcr

import com.torrotro.deployit.engine.api.execution.{ BlockState, TaskExecutionState }
import com.torrotro.deployit.jcr.JcrUtils
import com.torrotro.deployit.task.archive.ArchivedTask
import com.torrotro.deployit.task.{ MigrationStatus, TaskMetadata }
import javax.jcr.Node

trait TaskReader {
  def taskNode: Node

  /**
   * Skips the deployit:task type check, so this reads metadata from any node.
   */
  def readMetadata(): java.util.Map[String, String] = taskWithOnlyMetadata.getMetadata

  def readWithoutStep(): ArchivedTask = taskWithoutSteps

  /**
   * Always loads steps and calls read with uptodateModel = true, where readWithStep goes through
   * readFirstBlock instead.
   */
  def readForMigration(): ArchivedTask = {
    val task = readWithoutStep()

    // A null task (wrong node type) or a node with no children gets no block, and only the first
    // child is read.
    if (task != null && taskNode.hasNodes) {
      val firstNode = taskNode.getNodes.nextNode()
      val firstBlock: BlockState = RootBlockReader(firstNode).read(firstNode, loadSteps = true, uptodateModel = true)
      task.setBlock(firstBlock)
    }
    task
  }

  def readWithStep(loadSteps: Boolean): ArchivedTask = {
    val task = readWithoutStep()
    if (task != null && taskNode.hasNodes) {
      setBlockOrSteps(taskNode, task, loadSteps)
    }
    task
  }

  protected def taskWithoutSteps: ArchivedTask = {
    if (!taskNode.isNodeType("deployit:task")) return null

    val task: ArchivedTask = taskWithOnlyMetadata
    // State is required, and valueOf throws on a name that matches no TaskExecutionState constant.
    task.setState(TaskExecutionState.valueOf(JcrUtils.getProperty(taskNode, "state")))
    task.setStartDate(JcrUtils.getDate(taskNode, "startDate"))
    task.setCompletionDate(JcrUtils.getDate(taskNode, "completionDate"))
    if (taskNode.hasProperty("scheduledDate")) task.setScheduledDate(JcrUtils.getDate(taskNode, "scheduledDate"))
    if (taskNode.hasProperty("migrationStatus")) {
      task.setMigrationStatus(MigrationStatus.valueOf(JcrUtils.getProperty(taskNode, "migrationStatus")))
    }
    task.setOwner(JcrUtils.getOptionalProperty(taskNode, "ownerUser"))
    task.setFailureCount(JcrUtils.getIntegerProperty(taskNode, "failureCount"))

    task
  }

  protected def taskWithOnlyMetadata: ArchivedTask = {
    val task: ArchivedTask = new ArchivedTask
    task.setId(JcrUtils.getProperty(taskNode, "$id"))

    // The taskType metadata entry is taken from the deploymentType property.
    TaskMetadata.putMetadata(task, "taskType", JcrUtils.getProperty(taskNode, "deploymentType"))
    if (taskNode.hasProperty("taskName")) {
      TaskMetadata.putMetadata(task, "taskName", JcrUtils.getProperty(taskNode, "taskName"))
    }
    if (taskNode.hasProperty("taskDescription")) {
      task.setDescription(JcrUtils.getProperty(taskNode, "taskDescription"))
    }
    if (taskNode.hasProperty("controlTaskTargetCI")) {
      TaskMetadata.putMetadata(task, "controlTaskTargetCI", JcrUtils.getProperty(taskNode, "controlTaskTargetCI"))
    }
    task
  }

  private def setBlockOrSteps(taskNode: Node, task: ArchivedTask, loadSteps: Boolean) {
    val firstNode = taskNode.getNodes.nextNode()
    val container = RootBlockReader(firstNode).readFirstBlock(firstNode, loadSteps)
    task.setBlock(container)
  }
}

object TaskReader {
  /**
   * Cases are tried in order, so a node matching both extractors gets the cloud reader.
   */
  def apply(taskNode: Node): TaskReader = taskNode match {
    case CloudTask(cloudReader) => cloudReader
    case DeploymentTask(deploymentReader) => deploymentReader
    case _ => new DefaultTaskReader(taskNode)
  }
}
