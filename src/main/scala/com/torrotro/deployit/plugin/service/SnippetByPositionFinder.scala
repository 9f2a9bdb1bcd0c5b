/*
 * Wraps a Jackson parser and, on each token read, adds the token and its context path to snippets
 * when the token's line span covers the target line; callers read snippets after driving the
 * parser.
 */
package com.torrotro.deployit.plugin.service

import com.fasterxml.jackson.core._
import com.fasterxml.jackson.core.util.JsonParserDelegate

import collection.mutable.ArrayBuffer

private class SnippetByPositionFinder(parser: JsonParser, line: Int) extends JsonParserDelegate(parser: JsonParser) {

  val snippets: ArrayBuffer[SnippetPointer] = ArrayBuffer()

  override def nextToken(): JsonToken = {
    val previousToken = super.currentToken()
    val previousTokenLocation = super.getTokenLocation
    val previousLocation = super.getCurrentLocation
    val token = super.nextToken()
    // Forces the whole token to be read, so getCurrentLocation marks its end and the span covers
    // multi-line values.
    super.finishToken()

    // if expecting a value in array
    if (previousToken != null && isNextValueInArray(previousToken, token)) {
      if (atLine(line, previousTokenLocation, getCurrentLocation)) {
        addSnippet(token)
      }
    } else {
      // if expecting start of object or array
      if (token.isStructStart && previousToken == JsonToken.FIELD_NAME) {
        if (atLine(line, previousTokenLocation, previousLocation)) {
          addSnippet(token)
        }
      } else if (token.isStructStart || token.isScalarValue) {
        if (atLine(line, getTokenLocation, getCurrentLocation)) {
          addSnippet(token)
        }
      } else if (JsonToken.FIELD_NAME == token) {
        if (atLine(line, getTokenLocation, getCurrentLocation)) {
          addSnippet(token)
        }
      }
    }
    token
  }

  private def addSnippet(token: JsonToken): Unit =
    snippets.append(SnippetPointer(getParsingContext.pathAsPointer, token))

  private def atLine(line: Int, start: JsonLocation, end: JsonLocation): Boolean = {
    (start.getLineNr to end.getLineNr) contains line
  }

  private def isNextValueInArray(prevToken: JsonToken, currToken: JsonToken): Boolean =
    (currToken == JsonToken.START_OBJECT || currToken.isScalarValue) &&
      (prevToken == JsonToken.START_ARRAY || prevToken == JsonToken.END_OBJECT || prevToken.isScalarValue)
}
