package com.torrotro.deployit.plugin.service.json

import java.io.InputStream

import com.fasterxml.jackson.core.{JsonPointer, JsonToken}
import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.torrotro.deployit.engine.spi.exception.{DeployitException, HttpResponseCodeResult, SuppressStackTrace}
import com.torrotro.deployit.plugin.service.json.JsonSnippetService.{Snippet, SnippetServiceStrategy}

object JsonSnippetService {
  /** Represents a single location within the token stream */
  case class SnippetPointer(pointer: JsonPointer, token: JsonToken)
  /** Links a JSON pointer to a position in the document */
  case class LinePointer(pointer: JsonPointer, position: Int)
  /**
   * Both fields are plain strings, so path carries the pointer in its text form.
   */
  case class Snippet(path: String, snippet: String)
  /**
   * getSnippet receives this implicitly, so callers choose the post-processing and range
   * preference by the strategy in implicit scope.
   */
  trait SnippetServiceStrategy {
    /**
      * After the parsing of a snippet has finished this method is called to optionally do some final post-processing
      * @param acc The current state of the snippet.
      * @param tree The full tree, so that ranges can be corrected and more content
      *             can be added if need be.
      * @return A post-processed string.
      */
    def postProcessSnippet(acc: String, tree: JsonNode): String
    /**
      * Some path ranges might need to be combined. This ordering will make sure that
      * when such ranges are combined, the largest possible range is preferred over a smaller one. E.g. pick
      * the range from /data/key to /data/key1 over just /data/key.
      */
    val pointerOrdering: Ordering[SnippetPointer]
  }
}

/**
 * Marks the exception so the failure is answered with HTTP status 400 and reported without its
 * stack trace; a missing path is treated as a problem with the caller's input.
 */
@SuppressStackTrace(suppressStackTrace = true)
@HttpResponseCodeResult(statusCode = 400)
final case class PathNotFoundException(path: String) extends DeployitException {
  /**
   * The path is quoted exactly as the caller gave it, e.g. "/data/key" gives "Path '/data/key' not
   * found in provided sample."
   */
  override def getMessage: String = s"Path '$path' not found in provided sample."
}

/**
  * Allows to get the line of a JSON path and a snippet. The JSON content is provided in an InputStream.
  */
trait JsonSnippetService {

  /**
    * Returns the line number of a JSON path in JSON represented as InputStream. If path is not found, the
    * {@link PathNotFoundException} is thrown.
    *
    * @param content provides JSON content
    * @param path JSON path to look up.
    * @return line number of the path.
    */
  def getPathLine(content: InputStream, path: String)(implicit mapper: ObjectMapper): Int

  /**
    * Returns snippet of JSON and JSON path for specified JSON location line. JSON snippet is minimal fragment of JSON
    * that must to be displayed. If result JSON has more than one top property, it will be wrapped (ie. line in array
    * or property inside JSON object). The JSON path is always JSON pointer to wrapped JSON snippet.
    *
    * @param content provides JSON content
    * @param line which must be in line number in JSON file (starts with 0)
    * @return snippet of JSON and JSON path for specified JSON location.
    */
  def getSnippet(content: InputStream, line: Int)(implicit mapper: ObjectMapper, strategy: SnippetServiceStrategy): Snippet
}
