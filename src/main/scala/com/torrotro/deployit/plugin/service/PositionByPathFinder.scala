/*
 * Wraps a Jackson parser and, as tokens are read, appends to pathLines the line of each token
 * whose parsing-context path equals the target pointer; callers read pathLines after driving the
 * parser.
 */
package com.torrotro.deployit.plugin.service

import com.fasterxml.jackson.core._
import com.fasterxml.jackson.core.util.JsonParserDelegate

import collection.mutable.ArrayBuffer

private class PositionByPathFinder(parser: JsonParser, pointer: JsonPointer) extends JsonParserDelegate(parser: JsonParser) {

  val pathLines: ArrayBuffer[LinePointer] = ArrayBuffer()

  override def nextToken(): JsonToken = {
    val tokenLocation = super.getTokenLocation

    // Pointers are compared by string form, and the location is taken before advancing, so the
    // recorded line belongs to the token just consumed.
    if(getPointer.toString == pointer.toString) {
      addPath(tokenLocation)
    }

    super.nextToken()
  }

  private def getPointer: JsonPointer =  getParsingContext.pathAsPointer()

  private def addPath(location: JsonLocation): Unit =
    pathLines.append(LinePointer(getParsingContext.pathAsPointer(), location.getLineNr))
}
