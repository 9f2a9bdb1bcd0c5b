/*
 * Archives and reads deployment tasks (rollback, initial, upgrade, undeploy) in a JCR tree laid
 * out as environment id, application, version, task id. Saving writes the main task node with its
 * steps, then one reference node per package dependency under that dependency's application and
 * version, each pointing back to the main node. The main node also records the dependency names
 * and name/version pairs. Reading restores the application and environment metadata and rebuilds
 * the dependencies from the stored pairs. The two DeploymentTask extractors choose the archiver by
 * taskType metadata and the reader by the node's deploymentType property.
 */
package com.torrotro.deployit.task.archive.jcr

import java.util
import javax.jcr.Node

import com.google.common.base.{Preconditions, Strings}

import scala.collection.convert.ImplicitConversions._
import com.torrotro.deployit.engine.api.execution.{TaskPackageDependency, TaskWithBlock}
import com.torrotro.deployit.jcr.JcrUtils._
import com.torrotro.deployit.task.TaskMetadata.{getMetadata, putMetadata}
import com.torrotro.deployit.task.TaskType
import com.torrotro.deployit.task.archive.ArchivedTask
import com.torrotro.deployit.task.TaskType.{INITIAL, ROLLBACK, UNDEPLOY, UPGRADE}

class DeploymentTaskArchiver(val task: TaskWithBlock) extends TaskArchiver {

  override def save(rootNode: Node): Unit = {
    val mainTaskNode: Node = buildTaskNode(rootNode, getMetadata(task, "application"), getMetadata(task, "version"), persistSteps = true)
    // Reference nodes point at mainTaskNode, so it must exist first; setProperty with a Node
    // stores a reference, which the referenceable mixin on that node permits.
    buildTaskRefs(rootNode, mainTaskNode, task.getId)

    mainTaskNode.setProperty("packageDependencyNames", task.getPackageDependencies.map(_.getApplication).toArray[String])
    // Each entry is stored as "application/version": application "shop" at version "1.2" gives
    // "shop/1.2", which readTaskRefs later splits on the slash.
    mainTaskNode.setProperty("packageDependencyNamesAndVersions", task.getPackageDependencies.map(dependency => s"${dependency.getApplication}/${dependency.getVersion}").toArray[String])
  }

  private def buildTaskNode(rootNode: Node, application: String, version: String, persistSteps: Boolean): Node = {
    val environment = getMetadata(task, "environment")
    // Encoding turns "Environments/Dev/Web" into "Dev$#Web", so the whole environment path becomes
    // a single child node name.
    val environmentId = EnvironmentId.encode(getMetadata(task, "environment_id"))
    val envNode = getOrCreateChild(rootNode, environmentId)
    val appNode = getOrCreateChild(envNode, application)
    val verNode = getOrCreateChild(appNode, version)
    // addNode rather than getOrCreateChild, so each task gets its own node even when the
    // environment, application and version nodes are shared.
    val taskNode = verNode.addNode(task.getId)

    taskNode.addMixin("deployit:task")
    taskNode.addMixin("{http://www.jcp.org/jcr/mix/1.0}referenceable")
    fillTaskNode(taskNode, persistSteps)
    fillInAppInfo(taskNode, application, version, environment, environmentId)

    taskNode
  }

  private def buildTaskRefs(rootNode: Node, mainTask: Node, mainTaskId: String) {
    task.getPackageDependencies.foreach {
      dependency => {
        // Each dependency gets a node named by the main task's id under its own application and
        // version; persistSteps is false, so only the main node carries the steps.
        val refNode = buildTaskNode(rootNode, dependency.getApplication, dependency.getVersion, persistSteps = false)
        refNode.setProperty("parentTask", mainTask)
        refNode.setProperty("parentTaskId", mainTaskId)
      }
    }
  }

  private def fillInAppInfo(node: Node, application: String, version: String, environment: String, environmentId: String) {
    node.setProperty("application", application)
    node.setProperty("version", version)
    node.setProperty("environment", environment)
    node.setProperty("environment_id", environmentId)
  }
}

class DeploymentTaskReader(val taskNode: Node) extends TaskReader {

  override def taskWithOnlyMetadata: ArchivedTask = {
    val task = super.taskWithOnlyMetadata
    putMetadata(task, "environment", getProperty(taskNode, "environment"))

    // Nodes without environment_id fall back to the environment name, so "Dev" decodes to
    // "Environments/Dev".
    if (taskNode.hasProperty("environment_id")) {
      putMetadata(task, "environment_id", EnvironmentId.decode(getProperty(taskNode, "environment_id")))
    } else {
      putMetadata(task, "environment_id", EnvironmentId.decode(getProperty(taskNode, "environment")))
    }

    putMetadata(task, "application", getProperty(taskNode, "application"))
    putMetadata(task, "version", getProperty(taskNode, "version"))
    task
  }

  override def readWithoutStep(): ArchivedTask = {
    val task: ArchivedTask = taskWithoutSteps
    // The dependencies come from the main node's stored name/version strings, not from the
    // reference nodes, and are added to the task's existing list.
    task.getPackageDependencies.addAll(readTaskRefs(taskNode))
    task
  }

  private def readTaskRefs(taskNode: Node): List[TaskPackageDependency] = {
    if (taskNode.hasProperty("packageDependencyNamesAndVersions"))
      taskNode.getProperty("packageDependencyNamesAndVersions").getValues.toList.map { nameAndVersion =>
        // "shop/1.2" splits into application "shop" and version "1.2"; only the first two pieces
        // are used.
        val split = nameAndVersion.getString.split("/")
        new TaskPackageDependency(split(0), split(1))
      }
    else Nil
  }

}

object DeploymentTask {

  def unapply(task: TaskWithBlock): Option[TaskArchiver] = {
    val taskType = TaskType.valueOf(getMetadata(task, "taskType"))
    if (util.EnumSet.of(ROLLBACK, INITIAL, UPGRADE, UNDEPLOY).contains(taskType)) {
      // nullToEmpty turns missing metadata into an empty string, so both null and empty values
      // fail with IllegalStateException.
      Preconditions.checkState(!Strings.nullToEmpty(getMetadata(task, "application")).isEmpty, "applicationName in deployment task must be set", "")
      Preconditions.checkState(!Strings.nullToEmpty(getMetadata(task, "version")).isEmpty, "applicationVersion in deployment task must be set", "")
      Preconditions.checkState(!Strings.nullToEmpty(getMetadata(task, "environment")).isEmpty, "environment in deployment task must be set", "")
      Preconditions.checkState(!Strings.nullToEmpty(getMetadata(task, "environment_id")).isEmpty, "environment_id in deployment task must be set", "")
      Some(new DeploymentTaskArchiver(task))
    } else {
      None
    }
  }

  def unapply(taskNode: Node): Option[TaskReader] = {
    // Matching uses the node's deploymentType property; TaskType.valueOf throws on a name outside
    // the enum instead of returning None.
    val taskType = TaskType.valueOf(getProperty(taskNode, "deploymentType"))
    if (util.EnumSet.of(ROLLBACK, INITIAL, UPGRADE, UNDEPLOY).contains(taskType)) {
      Some(new DeploymentTaskReader(taskNode))
    } else {
      None
    }
  }
}
