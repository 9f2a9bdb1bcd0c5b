/*
 * Turns a YAML string into StitchDefinitionsWithContent, fills each processor's
 * parametersWithContent from its plain parameters, and then passes the result to ValidationService
 * before returning it. Validation runs on a one-element LazyList that wraps the converted object.
 * If validation throws an Exception, it is logged and thrown again. On success the stream from the
 * validator is used only for a debug size count, and the object built here is what gets returned.
 */
package com.torrotro.deployit.plugin.stitch.service

import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.StitchDefinitionsWithContent
import com.torrotro.deployit.plugin.stitch.service.engine.index.dto.{ParametersDTO, StitchDefinitionDTO}
import com.torrotro.deployit.plugin.stitch.service.util.YamlTransformUtils
import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import scala.util.{Failure, Success, Try}

@Service
@Autowired
class StitchRulesConverterImpl(validationService: ValidationService) extends StitchRulesConverter with Logging {

  // Fills parametersWithContent from the raw parameters, without content location or content
  private def parseProcessorParametersDryRun(values: List[StitchDefinitionDTO]): Unit = {
    // Null spec, processor or parameters collections are skipped instead of failing. The
    // transformed map is assigned back, so the keys stay the same and only each value is wrapped.
    values.filter(_.spec != null)
      .foreach(rule => rule.spec.filter(_.processor != null)
        .foreach(spec => spec.processor.filter(_.parameters != null)
          .foreach(proc =>
            proc.parametersWithContent = proc.parameters.transform((_, value) =>
              ParametersDTO(value, null, null)))))
  }
  override def convert(yaml: String): StitchDefinitionsWithContent = {
    val (definitions, wrappedParser) = YamlTransformUtils.toStitchDefinitionDTO(yaml)
    val stitchDefinitionsWithContent = StitchDefinitionsWithContent(definitions, wrappedParser, "", yaml)
    // This step changes the DTOs in place and must run before validation, so the validator already
    // sees parametersWithContent filled.
    parseProcessorParametersDryRun(stitchDefinitionsWithContent.stitchDefinitions)
    Try {
      // The validator takes a stream, so the single converted object is wrapped in a one-element
      // LazyList.
      validationService.validateLoadedRules(LazyList[StitchDefinitionsWithContent](
        stitchDefinitionsWithContent))
    } match {
      case Failure(e: Exception) =>
        logger.error(s"Validation errors found while indexing [${e.getMessage}]")
        throw e
      case Success(stream) =>
        // Calling size forces the whole LazyList, so any lazy validation work in it runs here.
        logger.debug(s"Stream post validation stream size[${stream.size}]")
        stitchDefinitionsWithContent
    }
  }
}
