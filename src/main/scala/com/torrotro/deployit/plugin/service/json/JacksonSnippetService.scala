/*
 * Finds JSON by position while Jackson builds a tree. Each finder subclasses JsonParserDelegate
 * and overrides nextToken, so mapper.readTree drives it through every token while it records side
 * data. getSnippet collects pointers to elements that touch a line, lets the strategy's ordering
 * pick one, then pretty-prints the node at that pointer in the finished tree. getPathLine goes the
 * other way and records the line where the parser sits on a given pointer. Both buffers are
 * complete only after readTree returns.
 */
package com.torrotro.deployit.plugin.service.json

import java.io.InputStream

import com.fasterxml.jackson.core.{JsonLocation, JsonParser, JsonPointer, JsonToken}
import com.fasterxml.jackson.core.JsonToken.{END_OBJECT, FIELD_NAME, START_ARRAY, START_OBJECT}
import com.fasterxml.jackson.core.util.JsonParserDelegate
import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.torrotro.deployit.plugin.service.json.JsonSnippetService.{LinePointer, Snippet, SnippetPointer, SnippetServiceStrategy}
import org.springframework.stereotype.Component

import scala.collection.mutable.ArrayBuffer

@Component
class JacksonSnippetService extends JsonSnippetService {

  private def snippetToString(node: JsonNode)(implicit mapper: ObjectMapper, strategy: SnippetServiceStrategy): String = {
    val result = mapper.writerWithDefaultPrettyPrinter.writeValueAsString(node)
    strategy.postProcessSnippet(result, node)
  }

  def getSnippet(content: InputStream, line: Int)(implicit mapper: ObjectMapper, strategy: SnippetServiceStrategy): Snippet = {
    val parser = mapper.getFactory.createParser(content)
    val wrapped = new SnippetByPositionFinder(parser, line)
    val tree: JsonNode = mapper.readTree(wrapped)
    // Runs after readTree because snippets fill only during parsing; it throws
    // IllegalArgumentException when no element touched the line.
    val snippet = findBest(wrapped.snippets.toSeq)
    val node = tree.at(snippet.pointer.toString)
    Snippet(snippet.pointer.toString, snippetToString(node))
  }

  override def getPathLine(content: InputStream, path: String)(implicit mapper: ObjectMapper): Int = {
    val pointer = JsonPointer.valueOf(path)
    val parser = mapper.getFactory.createParser(content)
    val wrapped = new PositionByPathFinder(parser, pointer)
    mapper.readTree(wrapped)
    wrapped.pathLines.toList match {
      case Nil => throw PathNotFoundException(path)
      // The first recorded hit wins, which is the earliest token seen at that path.
      case x :: _ => x.position
    }
  }

  private def findBest(snippets: Seq[SnippetPointer])(implicit strategy: SnippetServiceStrategy): SnippetPointer = {
    snippets.maxOption(strategy.pointerOrdering).getOrElse {
      throw new IllegalArgumentException("Line not found.")
    }
  }
}

// Collects pointers to every element that spans the given line while the tree is read
private class SnippetByPositionFinder(parser: JsonParser, line: Int) extends JsonParserDelegate(parser) {
  val snippets: ArrayBuffer[SnippetPointer] = ArrayBuffer[SnippetPointer]()
  override def nextToken(): JsonToken = {
    // Captured before advancing: the previous token, where it started and the current location,
    // which is where that previous token ended.
    val previousToken: JsonToken = super.currentToken()
    val previousTokenLocation: JsonLocation = super.getTokenLocation
    val previousLocation: JsonLocation = super.getCurrentLocation
    val token = super.nextToken()
    // finishToken makes the parser consume the whole new token, so getCurrentLocation gives its
    // end line rather than its start.
    super.finishToken()
    if (previousToken != null && isNextValueInArray(previousToken, token)) {
      if (atLine(line, previousTokenLocation, getCurrentLocation)) {
        addSnippet(token)
      }
    } else if (token.isStructStart && previousToken == FIELD_NAME) {
      // A struct after a field name is matched on the field name's own lines, not the struct's
      // span.
      if (atLine(line, previousTokenLocation, previousLocation)) {
        addSnippet(token)
      }
    } else if (token.isStructStart || token.isScalarValue) {
      if (atLine(line, getTokenLocation, getCurrentLocation)) {
        addSnippet(token)
      }
    } else if (token == FIELD_NAME) {
      if (atLine(line, getTokenLocation, getCurrentLocation)) {
        addSnippet(token)
      }
    }

    token
  }

  private def addSnippet(token: JsonToken): Unit =
    snippets.append(SnippetPointer(getParsingContext.pathAsPointer(), token))

  private def atLine(line: Int, start: JsonLocation, end: JsonLocation) =
    (start.getLineNr to end.getLineNr).contains(line)

  private def isNextValueInArray(prevToken: JsonToken, currToken: JsonToken): Boolean =
    (currToken == START_OBJECT || currToken.isScalarValue) && (prevToken == START_ARRAY || prevToken == END_OBJECT || prevToken.isScalarValue)
}

// Records the line numbers at which the parser is positioned on the given pointer
private class PositionByPathFinder(parser: JsonParser, pointer: JsonPointer) extends JsonParserDelegate(parser) {
  val pathLines: ArrayBuffer[LinePointer] = ArrayBuffer[LinePointer]()

  override def nextToken(): JsonToken = {
    val tokenLocation = super.getTokenLocation

    // Pointers are compared as strings, and before advancing, so the line recorded is that of the
    // token the parser is on.
    if (getPointer.toString == pointer.toString) addPath(tokenLocation)
    super.nextToken()
  }

  private def getPointer = getParsingContext.pathAsPointer()

  private def addPath(location: JsonLocation): Unit = {
    pathLines.append(LinePointer(getParsingContext.pathAsPointer(), location.getLineNr))
  }
}
