/*
 * Adapts JSON files to the PatchFormatSupport contract used by the deployit plugin. The Spring
 * component hands snippet and line lookups to the injected JsonSnippetService, path lookup to
 * JsonPatchSupport, prettifying and value parsing to JsonParserUtils, and patching to one shared
 * JsonPatch. The companion object holds the Jackson mapper, the JsonPatch and a snippet strategy,
 * which the class brings in by import. A JSON file is always handled as a single section.
 */
package com.torrotro.deployit.plugin.service.json

import java.io.InputStream

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.flipkart.zjsonpatch.JsonPatchSupport
import com.torrotro.deployit.core.serializers.mapper.JsonSerialization
import com.torrotro.deployit.plugin.service.PatchFormatSupport
import com.torrotro.json_patch.{JsonActivators, JsonPatch}
import com.torrotro.json_patch.JsonActivators.ActivatorCondition
import com.torrotro.deployit.plugin.service.json.JsonSnippetService.{Snippet, SnippetPointer, SnippetServiceStrategy}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.io.Source

object JsonPatchFormatSupport {
  implicit val mapper: ObjectMapper = JsonSerialization.mapper
  val jsonPatch: JsonPatch = new JsonPatch()
  implicit val snippetServiceStrategy: SnippetServiceStrategy = new SnippetServiceStrategy {
    // JSON snippets are returned unchanged, whatever the node type.
    override def postProcessSnippet(content: String, node: JsonNode): String = content

    // Longer (deeper) pointers are ordered first
    override val pointerOrdering: Ordering[SnippetPointer] = (a: SnippetPointer, b: SnippetPointer) => {
      // Sorts by descending string length, so "/a/b/c" (6) comes before "/a" (2); pointers of
      // equal length compare as equal.
      b.pointer.toString.length - a.pointer.toString.length
    }
  }
}

@Autowired
@Component
class JsonPatchFormatSupport(snippetService: JsonSnippetService) extends PatchFormatSupport {

  import JsonPatchFormatSupport._

  override val fileExtensions: List[String] = List("json")
  override val activatorConditions: Map[String, ActivatorCondition] = JsonActivators.conditions

  /**
   * The node must be a JsonNode; any other value makes the cast throw ClassCastException.
   */
  override def retrieveByPath(path: String, node: scala.Any): Any = JsonPatchSupport.retrieveByPath(path, node.asInstanceOf[JsonNode])

  override def getSnippet(content: InputStream, line: Int): Snippet = snippetService.getSnippet(content, line)

  override def getPathLine(content: InputStream, path: String): Int = snippetService.getPathLine(content, path)

  override def splitDocumentIntoSections(content: InputStream): List[String] =
    // The whole stream becomes one section, since JSON has no document separator; an empty stream
    // gives a list with one empty string.
    List(Source.fromInputStream(content).mkString)

  override def prettify(data: String): String = JsonParserUtils.prettify(data)

  override def applyPatch(patch: String, source: String): String = jsonPatch.applyPatchOnJson(patch, source)

  override def parseStringValue(value: String): JsonNode = JsonParserUtils.parseStringValue(value)
}
