/*
 * Orders definitions by kind so Configuration comes first, then Infrastructure, Environments and
 * Applications, with unknown kinds last.
 */
package com.torrotro.deployit.ascode.service.order

import com.torrotro.ascode.yaml.model.Definition

object DefinitionSorter {
  // Higher values sort first; unknown kinds get 0
  private val priorities = Map(
    "Configuration" -> 4,
    "Infrastructure" -> 3,
    "Environments" -> 2,
    "Applications" -> 1
  )

  private def definitionPriority(definition: Definition) = priorities.getOrElse(definition.kind, 0)

  /**
   * Strict comparison: Infrastructure (3) before Applications (1) is true, and equal kinds give
   * false both ways.
   */
  def prioritySort(left: Definition, right: Definition): Boolean = definitionPriority(left) > definitionPriority(right)
}
