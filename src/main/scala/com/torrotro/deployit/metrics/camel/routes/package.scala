/*
 * Adds from/to overloads that take a component, a name and parameters. They build the Camel
 * endpoint URI string passed to the standard methods.
 */
package com.torrotro.deployit.metrics.camel

import org.apache.camel.builder.RouteBuilder
import org.apache.camel.model.{ProcessorDefinition, RouteDefinition}

package object routes {

  def toUri(component: String, name: String, params: Map[String, Any]) =
    // Parameters are joined with & after a "?" and are not escaped. For example, ("log", "x",
    // Map("level" -> "INFO")) gives "log:x?level=INFO". An empty map still adds the "?", giving
    // "log:x?".
    s"$component:$name${params.map { case (key, value) => s"$key=$value" }.mkString("?", "&", "")}"

  implicit class ExtendedRouteBuilder(builder: RouteBuilder) {
    def from(component: String, name: String, params: Map[String, Any]): RouteDefinition =
      builder.from(toUri(component, name, params))

    def from(component: String, name: String): RouteDefinition = from(component, name, Map.empty)
  }

  /**
   * The bound on Type lets "to" return the concrete definition type, so chained DSL calls still
   * type-check.
   */
  implicit class ExtendedProcessorDefinition[Type <: ProcessorDefinition[Type]](definition: ProcessorDefinition[Type]) {
    def to(component: String, name: String, params: Map[String,Any]): Type = definition.to(toUri(component, name, params))

    def to(component: String, name: String): Type = to(component, name, Map.empty)
  }

}
