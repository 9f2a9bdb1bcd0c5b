/*
 * Holds a parsed stitch definition, with its kind, optional metadata and rule specs, and builds
 * the model StitchDefinition. The companion defines the kind strings that decide the spec type.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.index.dto

import com.fasterxml.jackson.annotation.JsonProperty
import com.torrotro.deployit.plugin.stitch.model._

case class StitchDefinitionDTO(@JsonProperty(required = true) kind: String, metadata: Map[String, String], spec: List[RuleSpecDTO]) {
  private val NAMESPACE_KEY = "namespace"
  private val DEFAULT_NAMESPACE_STRING = ""

  // metadata may be absent (null) in the parsed definition
  def namespace: String = Option(metadata).getOrElse(Map.empty[String, String]).getOrElse(NAMESPACE_KEY, DEFAULT_NAMESPACE_STRING)

  /**
   * The namespace parameter goes into the model, not the value derived from metadata by the method
   * above.
   */
  def toModel(sourceId: Int, branchName: String, namespace: Namespace, content: StitchContent): StitchDefinition = {
    StitchDefinition(sourceId, branchName, kind, namespace, content)
  }
}

object StitchDefinitionDTO {
  /**
   * Compared with definition.kind in RuleSpecDTO.toModel.
   */
  final val RuleKind = "Rules"
  final val MacroKind = "Macros"
}
