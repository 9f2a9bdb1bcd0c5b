/*
 * Defines the contract for running a JSON input through an ordered list of processors within a
 * deployment context. Implementations return the resulting JSON along with string-keyed errors,
 * and the verbose form also carries an input.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.pipeline

import com.fasterxml.jackson.databind.JsonNode
import com.torrotro.deployit.plugin.stitch.model.Processor
import com.torrotro.deployit.plugin.stitch.model.processor.MacroProcessor
import com.torrotro.deployit.plugin.stitch.service.engine.Parameters
import com.torrotro.deployit.plugin.stitch.service.engine.context.DeploymentContext

import scala.collection.mutable

trait PipelineExecutor {

  /**
   * Scala evaluates default arguments on every call, so each call that omits params gets its own
   * empty mutable map.
   */
  def execute(input: JsonNode,
            processors: List[Processor],
            deploymentContext: DeploymentContext,
            params: Parameters = mutable.Map(),
            additionalMacroProcessor : Map[String, List[MacroProcessor]] = Map.empty
           ): ExecutionOutput

  /**
   * Takes the same arguments and defaults as execute.
   */
  def verboseExecute(input: JsonNode,
                    processors: List[Processor],
                    deploymentContext: DeploymentContext,
                    params: Parameters = mutable.Map(),
                    additionalMacroProcessor : Map[String, List[MacroProcessor]] = Map.empty
                   ): VerboseExecutionOutput

}

case class ExecutionOutput(result: JsonNode, processorErrors: Map[String, String] = Map.empty)

/**
 * Both output types default processorErrors to an empty map when no errors are supplied.
 */
case class VerboseExecutionOutput(input: JsonNode, result: JsonNode, processorErrors: Map[String, String] = Map.empty)
