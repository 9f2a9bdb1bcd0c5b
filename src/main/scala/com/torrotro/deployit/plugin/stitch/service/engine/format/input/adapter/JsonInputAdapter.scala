/*
 * Spring adapter that parses json input straight into a Jackson tree with the shared
 * JsonSerialization mapper, declaring json as its only format.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.format.input.adapter

import java.io.InputStream

import com.fasterxml.jackson.databind.JsonNode
import com.torrotro.deployit.core.serializers.mapper.JsonSerialization
import com.torrotro.deployit.plugin.stitch.service.engine.format.input.adapter.JsonInputAdapter.FileFormats
import org.springframework.stereotype.Component

import scala.jdk.CollectionConverters._

object JsonInputAdapter {
  val FileFormats = Set("json")
}

@Component
class JsonInputAdapter extends InputAdapter {
  /**
   * Return the set of supported file formats.
   */
  override val getFileFormats: java.util.Set[String] = FileFormats.asJava

  /**
   * Converts the provided InputStream to JsonNode.
   */
  override def convert(input: InputStream): JsonNode = {
    // The whole stream is read here, and malformed JSON surfaces as Jackson's exception because
    // nothing catches it.
    JsonSerialization.mapper.readTree(input)
  }
}
