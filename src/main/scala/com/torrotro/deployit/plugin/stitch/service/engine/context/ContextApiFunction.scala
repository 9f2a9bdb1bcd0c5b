/*
 * Describes a named function with declared parameter types, invoked with a rule processor,
 * deployment context and arguments.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.context

import com.torrotro.deployit.plugin.stitch.model.processor.RuleProcessor

trait ContextApiFunction {
  val name: String
  val parameterTypes: List[Class[_]]

  def apply(processor: RuleProcessor, deploymentContext: DeploymentContext, params: List[Any]): AnyRef
}
