/*
 * Turns a raw string-keyed map of deployment values into a typed DeploymentContext. The private
 * extractors each read one key through getValue, which throws JythonContextVariableException when
 * a key is absent or holds a value of the wrong type. buildDeploymentContext takes the deployed
 * and previous deployed from the plan's delta and the two applications from the map. It then
 * chooses a "current" pair from the rollback flag, and hands all six values to
 * StitchDeploymentContext.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.processor.handler

import com.torrotro.deployit.deployment.planner.StepPlan
import com.torrotro.deployit.engine.spi.exception.DeployitException
import com.torrotro.deployit.plugin.api.udm.{Deployed, DeployedApplication}
import com.torrotro.deployit.plugin.stitch.service.engine.context.{DeploymentContext, StitchDeploymentContext}

case class JythonContextVariableException(message: String) extends DeployitException(message)

object DeploymentContextBuilder {

  // Looks up the value by name and converts it with the getter; a missing key or a value of the wrong type throws.
  private def getValue[T](name: String, getter: PartialFunction[Any, T])(implicit deploymentContext: Map[String, Any]): T = {
    (getter orElse ({
      // The catch-all case sends a type mismatch to this clear exception instead of a MatchError;
      // the getOrElse default is by-name, so the missing-key exception is thrown only when the key
      // is absent.
      case _ => throw JythonContextVariableException(s"Error extracting '$name' from deployment context")
    }: PartialFunction[Any, T]))(deploymentContext.getOrElse(name,
      throw JythonContextVariableException(s"There is no value for key '$name' in deployment context")))
  }

  private def extractDeployedApplication(implicit deploymentContext: Map[String, Any]): DeployedApplication =
    getValue("deployedApplication", {
      case x: DeployedApplication => x
      // A key mapped to null is accepted and yields null, whereas the plan and rollback extractors
      // have no null case, so a null there throws the extraction error.
      case null => null
    })

  private def extractPreviousDeployedApplication(implicit deploymentContext: Map[String, Any]): DeployedApplication =
    getValue("previousDeployedApplication", {
      case x: DeployedApplication => x
      case null => null
    })

  private def extractStepPlan(implicit deploymentContext: Map[String, Any]): StepPlan =
    getValue("plan", {
      case x: StepPlan => x
    })

  private def extractIsRollback(implicit deploymentContext: Map[String, Any]): Boolean =
    getValue("rollback", {
      // The Boolean pattern also matches a boxed java.lang.Boolean, so a flag stored from Java or
      // Jython still extracts.
      case x: Boolean => x
    })

  def buildDeploymentContext(implicit deploymentContext: Map[String, Any]): DeploymentContext = {

    // The plan is read first because both deployed values come from its delta rather than from the
    // map.
    val plan: StepPlan = extractStepPlan

    val deployed: Deployed[_, _] = plan.getDeltaUnderPlanning.getDeployed
    val previousDeployed: Deployed[_, _] = plan.getDeltaUnderPlanning.getPrevious
    val deployedApplication: DeployedApplication = extractDeployedApplication
    val previousDeployedApplication: DeployedApplication = extractPreviousDeployedApplication

    val isRollback: Boolean = extractIsRollback

    val (currentDeployed: Deployed[_, _], currentDeployedApplication: DeployedApplication) =
      // The previous pair is used only on rollback with a non-null previous deployed: for example,
      // rollback=true with previous present gives (previousDeployed, previousDeployedApplication),
      // while rollback=true with previous null falls back to (deployed, deployedApplication).
      if (!isRollback || previousDeployed == null) {
        (deployed, deployedApplication)
      } else {
        (previousDeployed, previousDeployedApplication)
      }

    new StitchDeploymentContext(
      deployed,
      previousDeployed,
      currentDeployed,
      deployedApplication,
      previousDeployedApplication,
      currentDeployedApplication
    )
  }

}
