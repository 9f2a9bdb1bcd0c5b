/*
 * Wraps a Jackson parser so that, as a caller streams tokens, it records the line ranges of JSON
 * structures whose pointer matches a regex. Each nextToken call passes the current token, its
 * location and the pointer's captured group to processGroup before advancing. processGroup tracks
 * nesting on a stack, keeps the earliest start line and any matching scalar label, and stores a
 * SnippetRange in snippets once nesting drops back to zero.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.parser

import com.fasterxml.jackson.core.util.JsonParserDelegate
import com.fasterxml.jackson.core.{JsonLocation, JsonParser, JsonPointer, JsonToken}

import scala.collection.mutable
import scala.util.matching.Regex

class StructSnippetAwareParser(parser: JsonParser, pointerRegexp: Regex, labelRegexp: Regex) extends JsonParserDelegate(parser) {

  val snippets: mutable.Map[String, SnippetRange] = mutable.Map.empty
  var currentStart = Int.MaxValue
  var currentLabel: Option[String] = None

  val structStartsStack = new mutable.Stack[JsonToken]()
  var currentGroup: String = ""

  override def nextToken(): JsonToken = {
    val tokenLoc = super.getTokenLocation
    // The current token is inspected before the delegate advances, so the pointer and location
    // still describe it.
    getPointer.toString match {
      case pointerRegexp(group) =>
        processGroup(group, super.getCurrentToken, tokenLoc)
      case _ =>
    }
    super.nextToken()
  }

  private def getPointer: JsonPointer = {
    getParsingContext.pathAsPointer()
  }

  private def processGroup(label: String, token: JsonToken, location: JsonLocation): Unit = {
    val currentLine = location.getLineNr

    if (token.isStructStart) {
      structStartsStack.push(token)
      if (currentLine - currentStart < 0) {
        currentStart = currentLine
        currentGroup = label
      }
    } else if (token.isStructEnd) {
      structStartsStack.pop()
    } else if (token.isScalarValue) {
      getPointer.toString match {
        case labelRegexp(_*) =>
          currentLabel = Option(getValueAsString)
        case _ =>
      }
    }

    // a top-level structure has been closed: record its line range
    if (structStartsStack.isEmpty) {
      val end = if (label == currentGroup) currentLine else currentLine - 1
      // Keyed by the scalar label if one was seen, else the group, so a repeated key overwrites
      // the earlier range.
      snippets.put(currentLabel.getOrElse(label), SnippetRange(currentStart, end))
      currentStart = Int.MaxValue
      currentLabel = None
      currentGroup = label
    }

  }
}

case class SnippetRange(start: Int, end: Int)
