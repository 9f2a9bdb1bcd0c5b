/*
 * Holds one spec entry parsed from a stitch definition and turns it into a model Specification.
 * The owning definition's kind decides whether the result is a Macro or a Rule. Either way it
 * carries a ContentSnippet that pairs the content with the snippet range.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.index.dto

import com.fasterxml.jackson.annotation.JsonProperty
import com.torrotro.deployit.plugin.stitch.model._
import com.torrotro.deployit.plugin.stitch.model.specification.{Macro, Rule}
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.parser.SnippetRange

case class RuleSpecDTO(@JsonProperty(required = true) name: String,
                       description: String,
                       parameters: Map[String, String],
                       condition: Map[String, String],
                       processor: List[ProcessorDTO]) {
  def toModel(sourceId: Int, branchName: Option[String], namespace: Namespace, definition: StitchDefinition, content: StitchContent, snippetRange: SnippetRange): Specification = {
    // Any kind other than the two constants in StitchDefinitionDTO fails with a MatchError.
    definition.kind match {
      // Option turns a null description into None; the Rule branch below passes no description.
      case StitchDefinitionDTO.MacroKind => Macro(name, namespace, definition, sourceId, ContentSnippet(content, snippetRange), description = Option(description), branchName = branchName)
      case StitchDefinitionDTO.RuleKind => Rule(name, namespace, definition, sourceId, ContentSnippet(content, snippetRange), branchName = branchName)
    }
  }
}
