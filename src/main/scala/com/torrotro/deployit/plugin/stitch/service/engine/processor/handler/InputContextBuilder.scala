/*
 * Turns raw input into an InputContext: an adapter converts the stream to JSON, and that JSON is
 * wrapped as a JsonInputContext.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.processor.handler

import java.io.InputStream

import com.fasterxml.jackson.databind.JsonNode
import com.torrotro.deployit.plugin.stitch.service.engine.context.{InputContext, JsonInputContext}
import com.torrotro.deployit.plugin.stitch.service.engine.format.input.adapter.InputAdapter

object InputContextBuilder {
  def build(adapter: InputAdapter, source: InputStream): InputContext = {
    build(adapter.convert(source))
  }

  def build(source: JsonNode): InputContext = {
    JsonInputContext(source)
  }
}
