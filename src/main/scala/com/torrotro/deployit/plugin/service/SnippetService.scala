/*
 * Defines a service that finds the line on which a path occurs in typed content, and extracts a
 * snippet at a given line.
 */
package com.torrotro.deployit.plugin.service

import java.io.InputStream

import scala.beans.BeanProperty

trait SnippetService {
  def getPathLine(contentType: SupportedContentType, content: InputStream, path: String): Int

  def getSnippet(contentType: SupportedContentType, content: InputStream, line: Int): Snippet
}

final case class Snippet(@BeanProperty path: String, @BeanProperty snippet: String)
