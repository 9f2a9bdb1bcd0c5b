package com.torrotro.deployit.plugin.stitch.service.engine.format.input.adapter

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.torrotro.deployit.plugin.stitch.service.engine.format.input.adapter.YamlInputAdapter.FileFormats
import java.io.InputStream

import org.springframework.stereotype.Component
import org.yaml.snakeyaml.{LoaderOptions, Yaml}

import scala.jdk.CollectionConverters._

object YamlInputAdapter {
  val FileFormats = Set("yaml", "yml")
  /**
   * One mapper serves every call; parsers are built with default loader options.
   */
  val yaml = new Yaml(new TagAwareConstructor(new LoaderOptions()))
  val mapper = new ObjectMapper()
}

@Component
class YamlInputAdapter extends InputAdapter {
  /**
   * Return the set of supported file formats.
   */
  override val getFileFormats: java.util.Set[String] = FileFormats.asJava

  /**
   * Converts the provided InputStream to JsonNode.
   */
  override def convert(input: InputStream): JsonNode = {
    // Custom-tagged scalars reach the tree as "tag value" strings from TagAwareConstructor, not as
    // resolved objects.
    YamlInputAdapter.mapper.valueToTree(new Yaml(new TagAwareConstructor(new LoaderOptions())).load(input))
  }
}
