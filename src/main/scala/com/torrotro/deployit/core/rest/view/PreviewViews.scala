package com.torrotro.deployit.core.rest.view

import java.util
import java.util.UUID

import scala.beans.BeanProperty

/** What a Stitch preview shows of a transformation: the document before and after it, and their diff. */
class BasePreview(@BeanProperty var input: String, @BeanProperty var output: String, @BeanProperty var diff: String)

/** The document before and after the processors up to a breakpoint. */
class InvocationDiffView(input: String, output: String, diff: String) extends BasePreview(input, output, diff) {
  def this() = this(null, null, null)
}

/** One Stitch invocation of a deployed: the file it transformed, the processors applied and the errors of those that failed (by processor). */
class InvocationDescriptorView(@BeanProperty var name: String, input: String, output: String, diff: String,
                               @BeanProperty var processors: util.List[InvocationProcessorView],
                               @BeanProperty var errors: util.Map[String, String]) extends BasePreview(input, output, diff) {
  def this() = this(null, null, null, null, new util.ArrayList[InvocationProcessorView], new util.HashMap[String, String])
}

/** A processor applied in an invocation, with the rule and namespace it comes from; mergeType may be null. */
class InvocationProcessorView(@BeanProperty val id: UUID, @BeanProperty val `type`: String, @BeanProperty val description: String,
                              @BeanProperty val namespace: String, @BeanProperty val namespaceId: UUID, @BeanProperty val phase: Integer,
                              @BeanProperty val ruleName: String, @BeanProperty val ruleId: UUID, @BeanProperty val weight: Integer,
                              @BeanProperty val mergeType: String)

/** The invocations of a preview or dry run, by deployed id. */
class PreviewResult(@BeanProperty var deployedMap: util.Map[String, util.List[InvocationDescriptorView]]) {
  def this() = this(new util.HashMap[String, util.List[InvocationDescriptorView]])
}

/** Two texts whose diff is asked for. */
class InvocationOutput(@BeanProperty var input: String, @BeanProperty var output: String) {
  def this() = this(null, null)
}
