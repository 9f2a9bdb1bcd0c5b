/*
 * Immutable case classes for an invocation: input, output, error map and processor list.
 */
package com.torrotro.deployit.core.rest.view

case class InvocationDescriptorView(
    input: String,
    output: String,
    processors: List[InvocationProcessorView],
    error: Map[String, String]
)

/**
 * Phase and weight are boxed Integers and can be null; mergeType marks absence with Option.
 */
case class InvocationProcessorView(
    id: java.util.UUID,
    `type`: String,
    description: String,
    namespace: String,
    namespaceId: java.util.UUID,
    phase: Integer,
    ruleName: String,
    ruleId: java.util.UUID,
    weight: Integer,
    mergeType: Option[String]
)
