/*
 * Declares how expressions are evaluated: one method resolves a whole parameter structure against
 * a deployment context, the other evaluates one expression with caller-supplied variables.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.processor.handler

import com.torrotro.deployit.plugin.stitch.service.engine.context.DeploymentContext
import com.torrotro.deployit.plugin.stitch.service.engine.Parameters

trait ExpressionResolver {
  def resolveParameters(parameters: Parameters, deploymentContext: DeploymentContext, paramVariables: Parameters): Parameters
  def resolveExpression(expression: String, expressionVariables: Map[String, Any], failOnUnresolved: Boolean = true): Any
}

object ExpressionResolver {
  final val DeploymentContext: String = "ctx"
  final val InputContext: String = "input"
}
