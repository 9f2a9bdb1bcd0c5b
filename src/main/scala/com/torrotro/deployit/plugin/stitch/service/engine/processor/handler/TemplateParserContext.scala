/*
 * Supplies Spring expression parsing with #{ and } delimiters, with template mode chosen per
 * instance.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.processor.handler

import org.springframework.expression.ParserContext

case class TemplateParserContext(template: Boolean) extends ParserContext {
  def getExpressionPrefix(): String = "#{"

  def getExpressionSuffix(): String = "}"

  /**
   * When false, Spring parses the whole string as one expression and ignores the delimiters.
   */
  def isTemplate(): Boolean = template
}
