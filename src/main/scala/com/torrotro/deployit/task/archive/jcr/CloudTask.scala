/*
 * Archives and restores provisioning tasks whose cloud operation is instantiate or destroy. The
 * two extractors in CloudTask choose the handler. One matches a control task with such a
 * cloudOperation and returns an archiver; the other matches any stored node that has a
 * cloudOperation property and returns a reader. The archiver writes the common task node and then
 * three cloud properties, encoding the environment and template ids. The reader rebuilds the basic
 * task and puts the same three metadata entries back, decoding the ids.
 */
package com.torrotro.deployit.task.archive.jcr

import javax.jcr.{Node => JCRNode}

import com.google.common.base.{Preconditions, Strings}
import com.torrotro.deployit.engine.api.execution.TaskWithBlock
import com.torrotro.deployit.task.archive.ArchivedTask
import com.torrotro.deployit.task.{TaskMetadata, TaskType}
import com.torrotro.deployit.jcr.JcrUtils.getProperty

class CloudTaskArchiver(val task: TaskWithBlock) extends TaskArchiver {
  override def save(rootNode: JCRNode): Unit = {
    val taskNode = createTaskNode(rootNode)
    fillTaskNode(taskNode)

    val cloudOperation: String = TaskMetadata.getMetadata(task, "cloudOperation")
    // The ids are stored encoded, and CloudTaskReader decodes them with the matching object when
    // reading back.
    val cloudEnvironmentId: String = EnvironmentId.encode(TaskMetadata.getMetadata(task, "cloudEnvironmentId"))
    val cloudEnvironmentTemplateId: String = ConfigurationId.encode(TaskMetadata.getMetadata(task, "cloudEnvironmentTemplateId"))
    taskNode.setProperty("cloudOperation", cloudOperation)
    taskNode.setProperty("cloudEnvironmentId", cloudEnvironmentId)
    taskNode.setProperty("cloudEnvironmentTemplateId", cloudEnvironmentTemplateId)
  }
}

class CloudTaskReader(val taskNode: JCRNode) extends TaskReader {
  override def taskWithOnlyMetadata: ArchivedTask = {
    // Starts from the common metadata read by TaskReader and adds the cloud entries on top.
    val task = super.taskWithOnlyMetadata
    TaskMetadata.putMetadata(task, "cloudOperation", getProperty(taskNode, "cloudOperation"))
    TaskMetadata.putMetadata(task, "cloudEnvironmentTemplateId", ConfigurationId.decode(getProperty(taskNode, "cloudEnvironmentTemplateId")))
    TaskMetadata.putMetadata(task, "cloudEnvironmentId", EnvironmentId.decode(getProperty(taskNode, "cloudEnvironmentId")))
    task
  }

}

object CloudTask {
  def unapply(task: TaskWithBlock): Option[TaskArchiver] = {
    lazy val cloudOperation: String = TaskMetadata.getMetadata(task, "cloudOperation")
    // For example, a CONTROL task with cloudOperation destroy matches, while a task with upgrade
    // or with no cloudOperation key returns None.
    if ((TaskType.CONTROL == TaskType.valueOf(TaskMetadata.getMetadata(task, "taskType"))) &&
      TaskMetadata.metadataContainsKey(task, "cloudOperation") &&
      ("instantiate" == cloudOperation || "destroy" == cloudOperation)) {
      Preconditions.checkState(!Strings.nullToEmpty(cloudOperation).isEmpty, "cloudOperation in provisioning task must be set", "")
      Preconditions.checkState(cloudOperation == "instantiate" || cloudOperation == "destroy", "cloudOperation in provisioning task must be [instantiate|destroy]", "")
      val cloudEnvironmentId: String = TaskMetadata.getMetadata(task, "cloudEnvironmentId")
      // Once a task has matched, a missing or empty environment or template id throws an
      // IllegalStateException instead of returning None.
      Preconditions.checkState(!Strings.nullToEmpty(cloudEnvironmentId).isEmpty, "cloudEnvironmentId in provisioning task must be set", "")
      val cloudEnvironmentTemplateId: String = TaskMetadata.getMetadata(task, "cloudEnvironmentTemplateId")
      Preconditions.checkState(!Strings.nullToEmpty(cloudEnvironmentTemplateId).isEmpty, "cloudEnvironmentTemplateId in provisioning task must be set", "")
      Some(new CloudTaskArchiver(task))
    } else None
  }

  def unapply(taskNode: JCRNode): Option[TaskReader] = {
    // Only the presence of the property is checked here, not its value or the task type.
    if (taskNode.hasProperty("cloudOperation")) {
      Some(new CloudTaskReader(taskNode))
    } else None
  }
}
