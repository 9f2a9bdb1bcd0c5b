package com.torrotro.deployit.plugin.service

import java.io.InputStream

import com.fasterxml.jackson.core.{JsonParser, JsonPointer}
import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.fasterxml.jackson.databind.node.ArrayNode
import org.springframework.stereotype.Component

@Component
class SnippetServiceImpl extends SnippetService {

  private def snippetToString(contentType: SupportedContentType, node: JsonNode)(implicit mapper: ObjectMapper): String = {
    val result = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(node)
    (contentType, node) match {
      // Drops the first character of every line, e.g. " - x" becomes "- x".
      case (Yaml, _: ArrayNode) => result.split("\n").map(_.drop(1)).mkString("\n") // removes indents added by the json formatter caused that yaml starts with array marker
      case _ => result
    }
  }

  def getSnippet(contentType: SupportedContentType, content: InputStream, line: Int): Snippet = {
    val mapper = XLObjectMapper.createMapper(contentType)

    val parser: JsonParser = mapper.getFactory.createParser(content)
    val wrapped: SnippetByPositionFinder = new SnippetByPositionFinder(parser, line)

    // Reading through the wrapper drives the parse that fills wrapped.snippets, so this must run
    // before findBest.
    val tree: JsonNode = mapper.readTree(wrapped)
    val snippet = findBest(wrapped.snippets.toSeq, contentType)
    val node = tree.at(snippet.pointer.toString)

    Snippet(snippet.pointer.toString, snippetToString(contentType, node)(mapper))
  }

  override def getPathLine(contentType: SupportedContentType, content: InputStream, path: String): Int = {
    val pointer = JsonPointer.valueOf(path)
    val mapper = XLObjectMapper.createMapper(contentType)

    val parser: JsonParser = mapper.getFactory.createParser(content)
    val wrapped: PositionByPathFinder = new PositionByPathFinder(parser, pointer)
    // The tree is discarded; reading only walks the parser so pathLines gets filled.
    mapper.readTree(wrapped)

    wrapped.pathLines match {
      // If the path matches more than once, the first recorded position wins.
      case first +: _ => first.position
      case _ => throw PathNotFoundException(path)
    }
  }

  private def findBest(snippets: Seq[SnippetPointer], contentType: SupportedContentType): SnippetPointer = {
    if (snippets.isEmpty) {
      throw new IllegalArgumentException("Line not found.")
    }

    val orderByMoreSpecificPath = new Ordering[SnippetPointer] {
      override def compare(x: SnippetPointer, y: SnippetPointer): Int = x.pointer.toString.length - y.pointer.toString.length
    }

    val orderByLessSpecificPath = new Ordering[SnippetPointer] {
      override def compare(x: SnippetPointer, y: SnippetPointer): Int = y.pointer.toString.length - x.pointer.toString.length
    }

    // for yaml we are interested in most specific path on the line, as json path captured is the path to the object/list in which we found the line.
    // Wheres for json we are interested in least or lowest specific path as keys are on separate line, so that is the parent object
    val ordering = contentType match {
      case Json => orderByLessSpecificPath
      case Yaml => orderByMoreSpecificPath
    }

    // max with orderByMoreSpecificPath returns the longest pointer and with
    // orderByLessSpecificPath the shortest, so "/a/b" beats "/a" for Yaml and loses to it for
    // Json.
    snippets.max(ordering)
  }
}
