/*
 * Holds a processor entry read from JSON by Jackson and turns it into the processor and parameter
 * models. toModel builds a RuleProcessor or a MacroProcessor, depending on the specification, with
 * a resolved phase, weight and merge settings. parametersModel then turns the mutable
 * parametersWithContent map into parameter models tied to that processor. validatePhase and
 * validateMergePath raise StitchRepositoryLoadException for bad input. getProcessorParameters
 * exposes the same parameter map through the StitchProcessorParameterDto interface.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.index.dto

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode
import com.torrotro.deployit.plugin.stitch.model.parameter.{MacroProcessorParameter, ProcessorParameter, RuleProcessorParameter}
import com.torrotro.deployit.plugin.stitch.model.processor.{MacroProcessor, RuleProcessor}
import com.torrotro.deployit.plugin.stitch.model.specification.{Macro, Rule}
import com.torrotro.deployit.plugin.stitch.model.{Namespace, Processor, Specification, StitchDefinition}
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.RepositoryCrawler.StitchRepositoryLoadException
import com.torrotro.deployit.plugin.stitch.service.engine.pipeline.DefaultPipelineExecutor
import com.torrotro.deployit.plugin.stitch.service.engine.util.StringUtil

import scala.jdk.CollectionConverters._

object ProcessorDTO {
  /**
   * Named phases and their numeric order, used by parsePhase when the phase is not a number; for
   * example "PATCH" resolves to 80.
   */
  final val PreDefinedPhases = Map(
    "PRE_FLIGHT" -> Integer.valueOf(0),
    "BASE_DEFINITION" -> Integer.valueOf(10),
    "GENERATE" -> Integer.valueOf(20),
    "TRANSFORM" -> Integer.valueOf(50),
    "OVERLAY" -> Integer.valueOf(60),
    "PATCH_ADD" -> Integer.valueOf(70),
    "PATCH" -> Integer.valueOf(80),
    "PATCH_REMOVE" -> Integer.valueOf(90),
    "POST_FLIGHT" -> Integer.valueOf(100)
  )
}

/**
 * Jackson fills processorType from the JSON key "type" and mergeStrategy from "merge"; type and
 * description are required. parametersWithContent defaults to empty and is a var, so it can be
 * replaced after construction.
 */
case class ProcessorDTO(@JsonProperty(value="type", required = true) processorType: String,
                        @JsonProperty(required = true) description: String,
                        phase: String,
                        weight: Integer,
                        @JsonProperty("merge") mergeStrategy: MergeStrategyDTO,
                        parameters: Map[String, JsonNode],
                        var parametersWithContent: Map[String, ParametersDTO] = Map.empty) extends StitchProcessorDto {

  final val MergeType = "mergeType"
  final val MergePath = "mergePath"
  /**
   * Only Rule and Macro specifications are matched; any other Specification throws MatchError.
   * Option.apply(weight) turns a null weight into None.
   */
  def toModel(sourceId: Int, namespace: Namespace, definition: StitchDefinition, specification: Specification, order: Int): Processor = {
    // Casting to Rule and Macro should work. However, this looks like a code smell.
    // Ideally, we should be able to continue using Specification here...
    specification match {
      case rule: Rule => RuleProcessor(processorType, namespace, rule, definition, sourceId, parsePhase(), Option.apply(weight), order, retrieveMergeStrategyParam(MergeType), retrieveMergeStrategyParam(MergePath), description = description)
      case mcr: Macro => MacroProcessor(processorType, namespace, mcr, definition, sourceId, parsePhase(), Option.apply(weight), order, retrieveMergeStrategyParam(MergeType), retrieveMergeStrategyParam(MergePath), description = description)
    }
  }

  /**
   * Returns None when mergeStrategy or the requested field is null; a key other than MergeType or
   * MergePath throws MatchError.
   */
  def retrieveMergeStrategyParam(param: String): Option[String] = {
    param match {
      case MergePath => Option.apply(mergeStrategy).flatMap {s => Option.apply(s.mergePath)}
      case MergeType => Option.apply(mergeStrategy).flatMap {s => Option.apply(s.mergeType)}
    }

  }

  def parametersModel(sourceId: Int, processor: Processor): List[ProcessorParameter] = {
    processor match {
      case rp: RuleProcessor => {
        // Each value is flattened to text by getJsonTextValue, and the content is passed alongside
        // it unchanged.
        parametersWithContent.map { case (name: String, jsonWithContent) =>
          RuleProcessorParameter(sourceId, rp, name, getJsonTextValue(jsonWithContent.dto), jsonWithContent.content)
        }
      }.toList
      case mp: MacroProcessor => {
        parametersWithContent.map { case (name: String, jsonWithContent) =>
          MacroProcessorParameter(sourceId, mp, name, getJsonTextValue(jsonWithContent.dto), jsonWithContent.content)
        }
      }.toList
    }
  }

  private def getJsonTextValue(jsonNode: JsonNode): String = {
    // A JSON string "abc" gives abc without quotes, the number 5 gives "5", an object gives its
    // compact JSON text, and JSON null gives null.
    if (jsonNode.isNull) null else if (jsonNode.isTextual) jsonNode.textValue() else jsonNode.toString
  }

  override def describeAsString(): String = s"Processor with description [$description] and type [$processorType]"

  /**
   * "20" gives Some(20) directly, "GENERATE" fails parseInt and maps to Some(20), and an unknown
   * name gives None.
   */
  private def parsePhase(): Option[Integer] = {
    try {
      Some(java.lang.Integer.parseInt(phase))
    }
    catch {
      case _: NumberFormatException => {
        ProcessorDTO.PreDefinedPhases.get(phase)
      }
    }
  }

  def validatePhase(): Unit = {
    if (StringUtil.isNotNil(phase)) {
      // The parsed value is discarded; the call only makes an unknown phase name throw, while an
      // empty phase is accepted.
      parsePhase().getOrElse(throw StitchRepositoryLoadException(s"Unsupported phase [$phase] for ${describeAsString()}."))
    }
  }

  def validateMergePath(): Unit = {
    // A missing mergeType falls back to DefaultMergeType, and the path is only required when the
    // resulting type is "jsonpath".
    if (mergeStrategy != null && Option.apply(mergeStrategy.mergeType).getOrElse(DefaultPipelineExecutor.DefaultMergeType).equals("jsonpath") && StringUtil.isNil(mergeStrategy.mergePath)) {
      throw StitchRepositoryLoadException(s"Stitch processor under rule should not have empty value for merge path")
    }
  }

  override def getProcessorParameters(): java.util.List[StitchProcessorParameterDto] = {
    // Yields null rather than an empty list when parametersWithContent is null; each adapter
    // returns the raw JsonNode, not the flattened text.
    Option.apply(parametersWithContent)
      .map(p => {
        p.map { case (name, dto) => {
          new StitchProcessorParameterDto {
            override def getName: String = name

            override def getValue: JsonNode = dto.dto

            override def getContent: String = dto.content
          }
        }
        }.toList.asJava
      }).orNull
  }
}
