/*
 * Writes a JSON tree as YAML for the "yaml" and "yml" formats. The tree is first turned into plain
 * Java maps, lists and scalars, then dumped by one shared SnakeYAML instance that uses the
 * tag-aware representer. That representer turns a string such as "!ref a b" into a scalar tagged
 * "!ref".
 */
package com.torrotro.deployit.plugin.stitch.service.engine.format.output.consumer

import java.io.OutputStream
import java.nio.charset.StandardCharsets

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import org.springframework.stereotype.Component
import org.yaml.snakeyaml.DumperOptions.FlowStyle
import org.yaml.snakeyaml.{DumperOptions, Yaml}

import scala.jdk.CollectionConverters._

@Component
class YamlOutputConsumer extends OutputConsumer {
  import YamlOutputConsumer._
  override val getFileFormats = Set("yaml", "yml").asJava
  override def write(node: JsonNode, destination: OutputStream): Unit = {
    // Calls to the one shared Yaml instance are serialized, since SnakeYAML's Yaml object is not
    // thread-safe.
    val stringData = yaml.synchronized { yaml.dump(mapper.treeToValue(node, classOf[Object])) }
    // The YAML text is always encoded as UTF-8.
    destination.write(stringData.getBytes(StandardCharsets.UTF_8))
  }
}

object YamlOutputConsumer {
  val mapper = new ObjectMapper(new YAMLFactory())
  val options = new DumperOptions()
  // Block style prints nested maps and lists as indented lines instead of inline braces and
  // brackets.
  options.setDefaultFlowStyle(FlowStyle.BLOCK)
  val yaml = new Yaml(new TagAwareRepresenter(new DumperOptions()), options)
}
