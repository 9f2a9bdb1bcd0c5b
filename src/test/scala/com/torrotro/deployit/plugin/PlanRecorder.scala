/*
 * Stands in for a deployment planning context without a server: a dynamic proxy appends every step
 * added to it to `steps`, keeps attributes in a map and answers repository requests with the given
 * repository. The companion builds Delta values by hand, so a deployed's planning method can be
 * called directly with a create or any other operation.
 */
package com.torrotro.deployit.plugin

import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext
import com.torrotro.deployit.plugin.api.deployment.specification.{Delta, Operation}
import com.torrotro.deployit.plugin.api.flow.Step
import com.torrotro.deployit.plugin.api.services.Repository
import com.torrotro.deployit.plugin.api.udm.Deployed

/** A planning context that keeps the steps planned into it, and its attributes. */
class PlanRecorder(repository: Repository = null) {
  /**
   * Holds the steps in the order they were added; a step added twice appears twice.
   */
  var steps = Vector[Step]()
  private val attributes = new java.util.HashMap[String, AnyRef]
  val ctx: DeploymentPlanningContext = java.lang.reflect.Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[DeploymentPlanningContext]),
    (_, m, args) => m.getName match {
      // Both add methods take the step as their first argument, so a checkpoint request is
      // recorded as a plain step.
      case "addStep" | "addStepWithCheckpoint" => steps :+= args(0).asInstanceOf[Step]; null
      case "getAttribute" => attributes.get(args(0))
      case "setAttribute" => attributes.put(args(0).asInstanceOf[String], args(1)); null
      case "getRepository" => repository
      // Every other context method answers null.
      case _ => null
    }).asInstanceOf[DeploymentPlanningContext]
}

object PlanRecorder {
  /**
   * A create has no previous deployed, so `getPrevious` returns null.
   */
  def create(deployed: Deployed[_, _]): Delta = delta(Operation.CREATE, null, deployed)
  def delta(operation: Operation, previous: Deployed[_, _], deployed: Deployed[_, _]): Delta =
    new Delta { def getOperation = operation; def getPrevious = previous; def getDeployed = deployed }
}
