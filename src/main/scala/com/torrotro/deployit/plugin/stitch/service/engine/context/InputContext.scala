package com.torrotro.deployit.plugin.stitch.service.engine.context

import com.fasterxml.jackson.databind.JsonNode

/** The document a rule is evaluated on, as seen by rule condition expressions (variable "input"). */
trait InputContext {
  def input: JsonNode
}

case class JsonInputContext(input: JsonNode) extends InputContext
