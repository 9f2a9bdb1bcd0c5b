/*
 * Archives control tasks into JCR. The ControlTask extractor accepts a task only if its taskType
 * metadata is CONTROL and it has no cloudOperation key, and only after checking that taskName and
 * controlTaskTargetCI metadata are present. It then returns a ControlTaskArchiver. That archiver's
 * save writes the common task node, then copies the task name, the description and three target CI
 * ids onto it as properties.
 */
package com.torrotro.deployit.task.archive.jcr

import javax.jcr.Node

import com.google.common.base.{Preconditions, Strings}
import com.torrotro.deployit.engine.api.execution.TaskWithBlock
import com.torrotro.deployit.task.TaskMetadata.{getMetadata, metadataContainsKey}
import com.torrotro.deployit.task.TaskType

class ControlTaskArchiver(val task: TaskWithBlock) extends TaskArchiver {

  override def save(rootNode: Node): Unit = {
    val taskNode = createTaskNode(rootNode)
    fillTaskNode(taskNode)

    val taskName = getMetadata(task, "taskName")
    val targetCI = getMetadata(task, "controlTaskTargetCI")
    val internalCI = getMetadata(task, "controlTaskTargetInternalCI")
    val secureCI = getMetadata(task, "controlTaskTargetSecureCI")

    taskNode.setProperty("taskName", taskName)
    taskNode.setProperty("taskDescription", task.getDescription)
    taskNode.setProperty("controlTaskTargetCI", targetCI)
    taskNode.setProperty("controlTaskTargetInternalCI", internalCI)
    taskNode.setProperty("controlTaskTargetSecureCI", secureCI)
  }

}

object ControlTask {

  def unapply(task: TaskWithBlock): Option[TaskArchiver] = {
    // TaskType.valueOf needs a valid enum name, so an unknown taskType throws instead of giving
    // None; a task carrying cloudOperation metadata is not matched here.
    if (TaskType.valueOf(getMetadata(task, "taskType")) == TaskType.CONTROL && !metadataContainsKey(task, "cloudOperation")) {
      // A failed check throws IllegalStateException when the match is made, before any node is
      // written.
      Preconditions.checkState(!Strings.isNullOrEmpty(getMetadata(task, "taskName")), "task name must be set for archiving of control tasks", "")
      Preconditions.checkState(!Strings.isNullOrEmpty(getMetadata(task, "controlTaskTargetCI")), "target CI id must be set for archiving of control tasks", "")

      Some(new ControlTaskArchiver(task))
    } else {
      None
    }
  }

}
