/*
 * Adapts YAML files to the PatchFormatSupport contract, mirroring the JSON support but using the
 * YAML mapper and YamlPatch. Snippet and line lookups go to the injected JsonSnippetService, and
 * path lookup goes to JsonPatchSupport on the parsed JsonNode tree. Prettifying and value parsing
 * go to JsonParserUtils. Unlike JSON, one file can hold several documents, which are split into
 * separate sections on "---" separators. The companion object's snippet strategy trims array
 * snippets and orders pointers from shallowest to deepest.
 */
package com.torrotro.deployit.plugin.service.json

import java.io.InputStream

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.flipkart.zjsonpatch.JsonPatchSupport
import com.torrotro.deployit.core.serializers.mapper.YamlSerialization
import com.torrotro.deployit.plugin.service.PatchFormatSupport
import com.torrotro.deployit.plugin.service.json.JsonSnippetService.{Snippet, SnippetPointer, SnippetServiceStrategy}
import com.torrotro.json_patch.JsonActivators.ActivatorCondition
import com.torrotro.json_patch.{JsonActivators, YamlPatch}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.io.Source

object YamlPatchFormatSupport {
  implicit val mapper: ObjectMapper = YamlSerialization.mapper
  val yamlPatch: YamlPatch = new YamlPatch()
  implicit val snippetServiceStrategy: SnippetServiceStrategy = new SnippetServiceStrategy {
    // For array nodes the first character of every line is dropped
    override def postProcessSnippet(content: String, node: JsonNode): String =
      node match {
        // For example, the line "- x: 1" becomes " x: 1".
        case _: ArrayNode => content.split("\n").map(s => s.drop(1)).mkString("\n")
        case _ => content
      }

    // Shorter pointers are ordered first
    override val pointerOrdering: Ordering[SnippetPointer] = (a: SnippetPointer, b: SnippetPointer) => {
      // Ascending by length, so "/a" (2) sorts before "/a/b" (4), the reverse of the JSON
      // ordering.
      a.pointer.toString.length - b.pointer.toString.length
    }
  }
}

@Autowired
@Component
class YamlPatchFormatSupport(snippetService: JsonSnippetService) extends PatchFormatSupport {

  import YamlPatchFormatSupport._

  override val fileExtensions: List[String] = List("yml", "yaml")
  override val activatorConditions: Map[String, ActivatorCondition] = JsonActivators.conditions

  /**
   * The node must be a JsonNode, or the cast throws ClassCastException.
   */
  override def retrieveByPath(path: String, node: scala.Any): Any = JsonPatchSupport.retrieveByPath(path, node.asInstanceOf[JsonNode])

  override def getSnippet(content: InputStream, line: Int): Snippet = snippetService.getSnippet(content, line)

  override def getPathLine(content: InputStream, path: String): Int = snippetService.getPathLine(content, path)

  override def splitDocumentIntoSections(content: InputStream): List[String] =
    // Splits wherever "---" is followed by LF or CRLF, even mid-line. The filter below drops empty
    // or blank pieces, such as the empty text before a leading separator.
    Source.fromInputStream(content).mkString
      .split("---\r?\n")
      .filterNot { str =>
        // The pattern must match the whole string, so only pieces made entirely of whitespace are
        // dropped.
        str.isEmpty || str.matches("[\\s\\n\\r\\v]+$")
      }
      .map(str => "---\n" + str)
      .toList

  override def prettify(data: String): String = JsonParserUtils.prettify(data)

  override def applyPatch(patch: String, source: String): String = yamlPatch.applyPatchOnYaml(patch, source)

  override def parseStringValue(value: String): JsonNode = JsonParserUtils.parseStringValue(value)
}
