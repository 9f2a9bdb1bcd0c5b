/*
 * Handles the "json" file format by writing the given JSON tree to the destination stream as
 * pretty-printed JSON through the shared serialization mapper.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.format.output.consumer

import java.io.OutputStream

import com.fasterxml.jackson.databind.JsonNode
import com.torrotro.deployit.core.serializers.mapper.JsonSerialization.mapper
import org.springframework.stereotype.Component

import scala.jdk.CollectionConverters._

@Component
class JsonOutputConsumer extends OutputConsumer {
  override val getFileFormats = Set("json").asJava
  override def write(node: JsonNode, destination: OutputStream): Unit = {
    mapper.writerWithDefaultPrettyPrinter().writeValue(destination, node)
  }
}
