// Stands in for the maker's json_patch library (JSON/YAML patching and activators), not served by Maven Central.
package com.torrotro.json_patch

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.flipkart.zjsonpatch.{JsonPatch => Rfc6902}

import scala.util.Try

/** Applies an RFC 6902 patch (a JSON array of operations) to a JSON document. */
class JsonPatch(mapper: ObjectMapper = new JsonMapper()) {
  def applyPatchOnJson(patch: String, source: String): String =
    mapper.writeValueAsString(Rfc6902.apply(mapper.readTree(patch), mapper.readTree(source)))
}

/** Applies an RFC 6902 patch, given in JSON or YAML, to a YAML document. */
class YamlPatch(mapper: ObjectMapper = new YAMLMapper()) {
  def applyPatchOnYaml(patch: String, source: String): String =
    mapper.writeValueAsString(Rfc6902.apply(mapper.readTree(patch), mapper.readTree(source)))
}

object Utils {
  /** A text node whose text parses as a document of the mapper's format becomes that node; other nodes stay as given. */
  def transformValue(mapper: ObjectMapper, node: JsonNode): JsonNode =
    if (!node.isTextual) node
    else Try(mapper.readTree(node.textValue())).toOption.filter(n => n != null && !n.isMissingNode).getOrElse(node)
}

/** Conditions an activator may put on the value found at its path. */
object JsonActivators {
  case class ActivatorConditionInput(path: String, value: Any, pathValue: Any)

  case class ActivatorCondition(name: String, pathOnly: Boolean, test: (Any, Any) => Boolean) {
    def check(input: ActivatorConditionInput): Boolean = test(input.pathValue, input.value)
    def formatExplanation(input: ActivatorConditionInput): String =
      s"Value [${input.pathValue}] at path [${input.path}] does not satisfy condition $name [${input.value}]"
  }

  val conditions: Map[String, ActivatorCondition] = List(
    ActivatorCondition("exists", pathOnly = true, (_, _) => true),
    ActivatorCondition("equals", pathOnly = false, _ == _),
    ActivatorCondition("notEquals", pathOnly = false, _ != _)
  ).map(c => c.name -> c).toMap
}
