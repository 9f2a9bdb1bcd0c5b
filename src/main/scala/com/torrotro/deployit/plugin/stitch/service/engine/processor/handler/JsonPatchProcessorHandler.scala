/*
 * Applies JSON Patch operations to a JSON document, with the patch given inline as the `patch`
 * parameter or in a JSON or YAML file as `patchFile`. `validate` checks a stored processor
 * definition ahead of time: it requires exactly one of the two parameters, checks the file
 * extension and checks every `op` value. At run time `handle` calls `getPatch` to choose the spec
 * and its extension. `applyPatch` then turns YAML into JSON text and has
 * `resolveParamsExpressions` substitute expressions in each operation's `path` and `value` before
 * the patch is applied. Errors raised while applying the patch skip it and return the input
 * unchanged, while other errors are logged and rethrown.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.processor.handler

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.fasterxml.jackson.databind.node.ObjectNode
import com.flipkart.zjsonpatch.JsonPatchApplicationException
import com.torrotro.deployit.plugin.service.json.JsonPatchFormatSupport
import com.torrotro.deployit.plugin.stitch.model.{StitchParameter, StitchProcessor}
import com.torrotro.deployit.plugin.stitch.service.engine.context.DeploymentContext
import com.torrotro.deployit.plugin.stitch.service.engine.format.input.adapter.{JsonInputAdapter, YamlInputAdapter}
import com.torrotro.deployit.plugin.stitch.service.engine.index.dto.{StitchProcessorDto, StitchProcessorParameterDto}
import com.torrotro.deployit.plugin.stitch.service.engine.processor.logger.ProcessorLogger
import com.torrotro.deployit.plugin.stitch.service.engine.processor.{InvalidProcessorException, ObjectMapperFactory}
import com.torrotro.deployit.plugin.stitch.service.engine.util.PatchOperations
import com.torrotro.deployit.plugin.stitch.service.util.YamlTransformUtils.{YamlSupport, yamlFactory}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.util.{Failure, Success, Try}
import scala.jdk.CollectionConverters._

/**
 * Spring bean whose constructor receives the patch applier, the expression resolver and the
 * factory whose mapper parses and serialises the JSON.
 */
@Component
@Autowired
class JsonPatchProcessorHandler(jsonPatchFormatSupport: JsonPatchFormatSupport,
                                expressionResolver: ExpressionResolver,
                                mapperUtilsScala: ObjectMapperFactory) extends ProcessorHandler with ProcessorLogger {

  import JsonPatchProcessorHandler._

  override def `type`(): String = HandlerType

  override def fileParameterName(): String = PatchFileParameter

  override def validate(processor: StitchProcessorDto): Unit = {
    val patchParam = processor.getProcessorParameters.asScala.toList.find(_.getName == PatchParameter)
    val patchFileParam = processor.getProcessorParameters.asScala.toList.find(_.getName == PatchFileParameter)
    val processorDescription = processor.describeAsString.capitalize
    // Both parameters at once is rejected here, whereas `getPatch` would quietly prefer `patch`.
    if (patchFileParam.isDefined && patchParam.isDefined) {
      throw new InvalidProcessorException(processorDescription + " shouldn't have both '" + PatchParameter +
        "' and '" + PatchFileParameter + "' parameters defined.")
    }
    // When neither parameter exists, the fallback throws, so every later step can rely on one of
    // them being present.
    val parameter = patchParam.orElse(patchFileParam).getOrElse(failWhenPatchNotPresent(processor.describeAsString))

    // The extension is the text after the last dot, e.g. "ops.v1.yaml" gives "yaml". A name with
    // no dot maps to null, which matches no supported extension and is reported as unsupported.
    val ext: Option[String] = patchFileParam.map(_.getValue.asText().split('.').tail.lastOption.orNull).map((ext: String) => {
      val supportedExtensions: Set[String] = JsonInputAdapter.FileFormats ++ YamlInputAdapter.FileFormats
      supportedExtensions.find(_ == ext).getOrElse(
        throw new InvalidProcessorException(processorDescription + " parameter '" + PatchFileParameter + "' has unsupported file extension '" +
          ext + "'. Supported file extensions [" + supportedExtensions.mkString(", ") + "]")
      )
    })

    // The inline value is read as an array of operations. `path` yields a missing node rather than
    // null, so an element without `op` doesn't throw here.
    val opValues: List[String] = patchParam.map(_.getValue.elements.asScala.map(_.path(OperationParameter).asText()).toList).getOrElse {
      val nodes = extractPatchFileNodes(patchFileParam, processorDescription, ext)
      nodes.elements().asScala.map(_.path(OperationParameter).asText()).toList
    }

    // All bad operations are gathered so the error lists them together instead of stopping at the
    // first.
    if (!PatchOperations.areValidPatchOperations(opValues)) {
      val invalids = PatchOperations.listOfInvalidOperations(opValues)
      throw new InvalidProcessorException(processorDescription + " has invalid patch operation [" + invalids.mkString(", ") + "]. " +
        "Supported patch operations [" + PatchOperations.values.mkString(", ") + "]")
    }
  }

  // Only call when either patch or patchFile is present
  private def extractPatchFileNodes(patchFileParam: Option[StitchProcessorParameterDto], processorDescription: String, ext: Option[String]): JsonNode = {
    // Reached only when `patch` is absent, and by the check before `parameter` that means
    // `patchFile` is defined.
    val content = patchFileParam.getOrElse(failWhenPatchNotPresent(processorDescription)).getContent

    // The extension has already been limited to JSON or YAML formats, so anything that isn't JSON
    // is parsed as YAML.
    if (JsonInputAdapter.FileFormats.contains(ext.orNull)) {
      mapperUtilsScala.mapper.readTree(content)
    } else {
      YamlSupport.mapper.readTree(content)
    }
  }

  // Expects either patch or patchFile param to be present
  def getPatch(parameters: List[StitchParameter], processorDescription: String): (String, String) = {
    val patchParam = parameters.find(_.getName == PatchParameter)
    val patchFileParam = parameters.find(_.getName == PatchFileParameter)
    val parameter = patchParam.getOrElse(patchFileParam.getOrElse(failWhenPatchNotPresent(processorDescription)))
    val patchExtension = patchParam.map(_ => JsonInputAdapter.FileFormats.headOption.orNull)
    // `.last` throws NoSuchElementException for a file name with no dot. Inside `handle` that
    // error is logged and rethrown rather than skipped.
    val fileExtension = patchExtension.orElse(patchFileParam.map(_.getValue.split('.').tail.last)).orNull
    // An empty stored file content becomes an InvalidProcessorException instead of a null spec.
    val patchSpec = patchParam.map(_ => parameter.getValue).orElse(Option(parameter.getFileContent.orElse(null)))
      .getOrElse(throw new InvalidProcessorException(s"${processorDescription.capitalize} has no fileContent for '$PatchFileParameter' parameter saved in database."))
    (patchSpec, fileExtension)
  }

  /**
   * Typed as Nothing, so it can stand as the fallback in `getOrElse` wherever a parameter is
   * expected.
   */
  private def failWhenPatchNotPresent(processorDescription: String) =
    throw new InvalidProcessorException(processorDescription.capitalize + " has no '" + PatchParameter +
      "' or '" + PatchFileParameter + "' parameter!")

  override def handle(input: JsonNode, processor: StitchProcessor, deploymentContext: DeploymentContext, params: java.util.Map[String, Object]): JsonNode = {
    implicit val ctx: DeploymentContext = deploymentContext

    val next = Try {
      val patch = getPatch(processor.getParameters.asScala.toList, processor.describeAsString)
      val afterPatch = applyPatch(patch, input.toString, params)
      mapperUtilsScala.mapper.readTree(afterPatch)
    } match {
      case Success(cleanRoot: JsonNode) =>
        cleanRoot
      case Success(_) =>
        input
      // A patch that cannot be applied to this input, for example when its path is missing, is
      // skipped and the deployment continues with the unchanged input.
      case Failure(jsonPatchApplyException: JsonPatchApplicationException) =>
        logError(s"Failed to apply patch [${jsonPatchApplyException.getMessage}]. Skipping the patch.")
        input
      // Any other failure, such as an InvalidProcessorException from value conversion, stops
      // processing.
      case Failure(throwable: Throwable) =>
        logError(throwable.getMessage, throwable)
        throw throwable
    }
    next
  }

  /**
   * `findValue` searches the element and its descendants for the first field with that name. When
   * nothing is found, `asText` on the null result throws the NullPointerException handled by the
   * caller.
   */
  def resolveExpression(elementFieldName: String, element: JsonNode, ctx: DeploymentContext, params: java.util.Map[String, Object]): Any = {
    expressionResolver.resolveExpression(element.findValue(elementFieldName).asText(), Map(
      ExpressionResolver.DeploymentContext -> ctx,
      "params" -> params
    ), failOnUnresolved = false)
  }

  /**
   * Rewrites each operation object in place with its resolved path and value, then serialises the
   * array again.
   */
  private def resolveParamsExpressions(patch: String, params: java.util.Map[String, Object])(implicit ctx: DeploymentContext): String = {
    val resolvedNodes = mapperUtilsScala.mapper.readTree(patch).elements().asScala.toList.map(element => {

      Try {
        (resolveExpression(PathOperationParameter, element, ctx, params), resolveExpression(ValueOperationParameter, element, ctx, params))
      } match {
        // A path that doesn't resolve to a String matches no Success case and ends in the
        // IllegalStateException below.
        case Success((path: String, v: Any)) => element match {
          case node: ObjectNode => {
            v match {
              // Only textual values are resolved. Numbers, objects and other literals written in
              // the patch stay as they are, though the path is still replaced.
              case _ if !element.findValue(ValueOperationParameter).isTextual => node
              case v: String => node.put(ValueOperationParameter, v)
              case v: Any =>
                val mapper = mapperUtilsScala.mapper
                val value = processObjectValue(v, mapper)
                // Non-string values are stored as structured JSON. For example,
                // 5 becomes the number 5.0 and {a:1} becomes the object {"a":1}.
                node.set[JsonNode](ValueOperationParameter, mapper.valueToTree[JsonNode](value))
            }
            node.put(PathOperationParameter, path)
          }
          // Array or scalar elements cannot be modified and are passed through.
          case _ => element
        }
        case Failure(_: NullPointerException) => element // Either 'path' or 'value' is not available in this element
        // Errors other than a missing field propagate out of `handle`.
        case Failure(e: Exception) => throw e
        case t => throw new IllegalStateException(s"Unsupported state $t")
      }
    })

    // Each node's `toString` is its JSON text, so two operations become "[{…},{…}]".
    resolvedNodes.mkString("[", ",", "]")
  }

  /**
   * Converts a resolved value into plain Java maps, lists, Doubles or Booleans so that
   * `valueToTree` writes it as structured JSON.
   */
  private def processObjectValue(objectValue: Any, mapper: ObjectMapper): AnyRef = {
    Try(mapper.valueToTree[JsonNode](objectValue)) match {
      case Success(node) =>
        if (node.isObject) mapper.convertValue(node, classOf[java.util.Map[String, Object]])
        else if (node.isArray) mapper.convertValue(node, classOf[java.util.List[Any]])
        else if (node.isNumber) {
          // Every numeric kind collapses to Double, including integers and longs.
          node.asDouble().asInstanceOf[java.lang.Double]
        }
        else if (node.isBoolean) {
          node.asBoolean().asInstanceOf[java.lang.Boolean]
        }
        else node
      // Values the mapper cannot convert are reported as an invalid processor.
      case Failure(e: IllegalArgumentException) =>
        throw new InvalidProcessorException("Error while evaluating value parameter. " + e.getMessage)
      case Failure(e) =>
        throw e
    }
  }

  private def applyPatch(patch: (String, String), input: String, params: java.util.Map[String, Object])(implicit ctx: DeploymentContext): String = {
    val (patchSpec, fileExtension) = patch
    // JSON specs are resolved directly. Any other extension is treated as YAML and converted to
    // JSON text first, because expression resolution reads the patch with the JSON mapper.
    if (jsonPatchFormatSupport.fileExtensions.contains(fileExtension)) {
      val patchResolved = resolveParamsExpressions(patchSpec, params)
      jsonPatchFormatSupport.applyPatch(patchResolved, input)
    } else {
      val parser = yamlFactory.createParser(patchSpec)
      val parsedJsonSpec = YamlSupport.mapper.readTree(parser).toString
      val patchResolved = resolveParamsExpressions(parsedJsonSpec, params)
      jsonPatchFormatSupport.applyPatch(patchResolved, input)
    }
  }
}

object JsonPatchProcessorHandler {
  /**
   * Both `HandlerType` and `PatchParameter` hold "patch": the first names the handler type and the
   * second names the inline parameter.
   */
  val HandlerType = "patch"
  val PatchParameter = "patch"
  val PatchFileParameter = "patchFile"
  val ValueOperationParameter = "value"
  val PathOperationParameter = "path"
  val OperationParameter = "op"
}
