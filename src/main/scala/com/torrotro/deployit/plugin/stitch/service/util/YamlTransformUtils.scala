/*
 * Serialises objects to YAML, and parses YAML strings or readers into stitch definition DTOs
 * together with snippet ranges. Both parse overloads create a parser from the shared factory and
 * pass it to getStitchDefinitionDTO, which wraps it and reads through the configured mapper.
 */
package com.torrotro.deployit.plugin.stitch.service.util

import java.io.Reader

import com.fasterxml.jackson.annotation.JsonInclude.Include
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator.Feature
import com.fasterxml.jackson.dataformat.yaml.{YAMLFactory, YAMLMapper}
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.torrotro.deployit.core.serializers.mapper.YamlSerialization
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.parser.{SnippetRange, StructSnippetAwareParser}
import com.torrotro.deployit.plugin.stitch.service.engine.index.dto.StitchDefinitionDTO

import scala.jdk.CollectionConverters.ListHasAsScala

object YamlTransformUtils {

  object YamlSupport {
    /**
     * Works on a copy, so these settings leave the shared YamlSerialization mapper unchanged.
     * Nulls are omitted, unknown properties are ignored, numbers are quoted as strings and
     * multi-line strings are written as literal blocks.
     */
    val mapper: YAMLMapper = YamlSerialization.mapper.copy()
    mapper.registerModule(DefaultScalaModule)
    mapper.setSerializationInclusion(Include.NON_NULL)
    mapper.disable(Feature.INDENT_ARRAYS)
    mapper.disable(Feature.SPLIT_LINES)
    mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
    mapper.enable(Feature.ALWAYS_QUOTE_NUMBERS_AS_STRINGS)
    mapper.enable(Feature.USE_PLATFORM_LINE_BREAKS)
    mapper.enable(Feature.LITERAL_BLOCK_STYLE)
  }

  val yamlFactory = new YAMLFactory()

  def toYaml[T](item: T): String = {
    // trim removes surrounding whitespace, such as the writer's trailing line break.
    YamlSupport.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(item).trim
  }

  def toStitchDefinitionDTO(file: Reader): (List[StitchDefinitionDTO], Map[String, SnippetRange]) = {
    val yamlParser = yamlFactory.createParser(file)
    getStitchDefinitionDTO(yamlParser)
  }

  def toStitchDefinitionDTO(yaml: String): (List[StitchDefinitionDTO], Map[String, SnippetRange]) = {
    val yamlParser = yamlFactory.createParser(yaml)
    getStitchDefinitionDTO(yamlParser)
  }

  private def getStitchDefinitionDTO(yamlParser: com.fasterxml.jackson.dataformat.yaml.YAMLParser): (List[StitchDefinitionDTO], Map[String, SnippetRange]) = {
    // The first pattern captures the index of each entry under /spec, and the second matches each
    // entry's name path. readValues reads every root value in the stream, and definitions is read
    // in full before snippets is copied into the returned map.
    val wrappedParser = new StructSnippetAwareParser(yamlParser, "/spec/(\\d+).*".r, "/spec/\\d+/name".r)
    val definitions = YamlSupport.mapper.readValues(wrappedParser, classOf[StitchDefinitionDTO]).readAll().asScala.toList
    (definitions, wrappedParser.snippets.toMap)
  }
}
