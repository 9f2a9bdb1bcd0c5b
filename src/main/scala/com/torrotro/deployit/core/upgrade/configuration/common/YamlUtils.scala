/*
 * Parses YAML into Java maps with string keys: one method reads a file from disk with SnakeYAML,
 * the other writes any object to YAML text through Jackson with Scala support and parses that text
 * back, so both give the same map shape.
 */
package com.torrotro.deployit.core.upgrade.configuration.common

import java.io.{ File, StringWriter }
import java.nio.file.Files
import java.util

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.{ YAMLFactory, YAMLGenerator }
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import org.yaml.snakeyaml.{ DumperOptions, Yaml }
import org.yaml.snakeyaml.DumperOptions.FlowStyle

object YamlUtils {

  def readYamlFile(file: File) = {
    val options: DumperOptions = new DumperOptions()
    options.setPrettyFlow(true)
    options.setDefaultFlowStyle(FlowStyle.BLOCK)

    val parser: Yaml = new Yaml(options)
    // A top-level list or scalar throws ClassCastException here, and an empty file yields null.
    parser.load(Files.readString(file.toPath)).asInstanceOf[util.Map[String, Object]]
  }

  def configAsMap[T](config: T): util.Map[String, Object] = {
    val mapper = new ObjectMapper(new YAMLFactory().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER))
    val writer = new StringWriter()
    mapper.registerModule(DefaultScalaModule)
    // Null fields and empty Options are left out, so their keys are missing from the map rather
    // than mapped to null.
    mapper.setSerializationInclusion(JsonInclude.Include.NON_ABSENT)
    mapper.writeValue(writer, config)

    val parser: Yaml = new Yaml()
    parser.load(writer.toString).asInstanceOf[util.Map[String, Object]]
  }
}
