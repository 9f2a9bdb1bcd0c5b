/*
 * Spring component that applies parsed deployfile commands in three phases and returns messages
 * for the user. All CI commands go into a single change set that one repository call applies, and
 * its progress lines become the first messages. Permission commands are then applied one by one
 * and add no messages. Last, each deployment is prepared as an initial deployment or an update,
 * validated and started, and adds one message.
 */
package com.torrotro.deployit.deployfile.execute

import com.torrotro.deployit.core.rest.api.InvalidDeploymentException
import com.torrotro.deployit.engine.api.dto.Deployment
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.repository.{ChangeSet, ProgressLogger, RepositoryService}
import com.torrotro.deployit.security.PermissionEditor
import com.torrotro.deployit.service.deployment.DeploymentTaskService
import com.torrotro.deployit.deployfile.execute.CommandExecutor._
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.collection.JavaConverters._

@Component
class CommandExecutor(@Autowired repositoryService: RepositoryService,
                      @Autowired permissionEditor: PermissionEditor,
                      @Autowired deploymentTaskService: DeploymentTaskService) {

  private val logger = LoggerFactory.getLogger(classOf[CommandExecutor])

  /**
   * The left operand of ::: is evaluated first, so CIs are written before permissions are edited
   * and before any deployment starts.
   */
  def execute(commands: List[DeployfileCommand]): List[String] = {
    val (ciCommands, permissionCommands, deploymentCommands) = split(commands)

    executeCis(ciCommands) ::: executePermissions(permissionCommands) ::: executeDeployments(deploymentCommands)
  }

  // Groups the commands by kind, keeping their original order within each group
  private def split(commands: List[DeployfileCommand]): (List[CiCommand], List[PermissionCommand], List[DeploymentCommand]) = {
    // A command of any other type raises a MatchError, and a missing kind becomes Nil.
    val grouped = commands.groupBy {
      case _: CiCommand => 0
      case _: PermissionCommand => 1
      case _: DeploymentCommand => 2
    }
    (grouped.getOrElse(0, Nil).asInstanceOf[List[CiCommand]],
      grouped.getOrElse(1, Nil).asInstanceOf[List[PermissionCommand]],
      grouped.getOrElse(2, Nil).asInstanceOf[List[DeploymentCommand]])
  }

  /**
   * An empty list skips the repository call entirely. Otherwise every CI change is applied through
   * one change set, and the collector's formatted log lines are returned.
   */
  private def executeCis(ciCommands: List[CiCommand]): List[String] = {
    ciCommands match {
      case List() => List()
      case _ =>
        val changeSet = new ChangeSet()
        ciCommands.foreach(_.addTo(changeSet))

        val progressCollector = new ProgressCollector
        repositoryService.execute(changeSet, progressCollector)
        progressCollector.summary
    }
  }

  def executePermissions(permissionCommands: List[PermissionCommand]): List[String] = {
    permissionCommands.foreach { command => permissionEditor.editPermissions(command.ci, command.permissions) }
    Nil
  }

  private def executeDeployments(deploymentCommands: List[DeploymentCommand]): List[String] = {
    deploymentCommands.map(deployApplication)
  }

  private def deployApplication(command: DeploymentCommand): String = {
    val appId = command.appId
    val environmentId = command.environmentId
    val version = command.version

    val isDeployed = deploymentTaskService.isDeployed(appId, environmentId)

    // For appId "Applications/shop/web" and environmentId "Environments/dev" this gives
    // "Environments/dev/web".
    val deployedApplicationId = environmentId + "/" + appId.split("/").last
    val deployment = if (!isDeployed) deploymentTaskService.prepareInitial(version, environmentId)
    else deploymentTaskService.prepareUpdate(version, deployedApplicationId)

    // The deployeds come from automatic mapping of the prepared deployment, and validation and
    // task creation both work on this result.
    val deployeds = deploymentTaskService.prepareAutoDeployeds(deployment)

    try {
      deploymentTaskService.validate(deployeds)
      val taskId = deploymentTaskService.createTask(deployeds)
      deploymentTaskService.startDeploymentTask(taskId)
      "Started deployment: " + taskId
    }
    catch {
      // A validation failure becomes a returned message, so the remaining deployments still run.
      // Any other exception is rethrown and stops the deployments that follow.
      case ide: InvalidDeploymentException =>
        logger.error("deployment failed due to : {}", ide.getMessage)
        s"Deployment failed due to: ${getValidationMessages(deployeds)}. $FAILED_DEPLOYMENT_MESSAGE"
      case e: Exception =>
        logger.error("deployment failed due to : {}", e.getMessage)
        throw e
    }
  }

  private def getValidationMessages(deployment: Deployment): String = {
    // A deployed "web" with two messages yields "m1 for property 'a' and m2 for property 'b' on
    // web". Several invalid deployeds are joined with ", ".
    val invalidCis = deployment.getDeployeds.asScala.filterNot(deployed => deployed.get$validationMessages.isEmpty)
    invalidCis.map(ci => s"${getValidationMessages(ci)} on ${ci.getName}").mkString(", ")
  }

  private def getValidationMessages(ci: ConfigurationItem): String = {
    ci.get$validationMessages.asScala.map(message => s"${message.getMessage} for property '${message.getPropertyName}'").mkString(" and ")
  }

}

object CommandExecutor {
  final val FAILED_DEPLOYMENT_MESSAGE = "Please fix the issue(s) before reapplying the Deployfile. To reapply this Deployfile, you must first delete the package from XL Deploy. This is a known limitation that will be resolved in a future version."
}

/**
 * Collects repository progress output: each log call formats output with its params using
 * String.format and appends the line, keeping the call order.
 */
class ProgressCollector extends ProgressLogger {
  var summary: List[String] = Nil

  override def log(output: String, params: AnyRef*): Unit = {
    summary = summary :+ output.format(params: _*)
  }
}
