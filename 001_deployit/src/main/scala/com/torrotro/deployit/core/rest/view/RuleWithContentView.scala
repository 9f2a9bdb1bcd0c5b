/*
 * Defines two REST views of a rule. RuleWithContentView carries the sync metadata required by
 * ViewWithSyncInfo. RuleWithSourceContentView carries the rule's source id instead, and its
 * companion builds it from a Rule by flattening the rule's content snippet into a ContentView.
 */
package com.torrotro.deployit.core.rest.view

import java.util.{Date, UUID}

import com.torrotro.deployit.plugin.stitch.model.specification.Rule

import scala.language.implicitConversions;

/**
 * The sync fields override ViewWithSyncInfo's abstract vals, so each may be None.
 */
case class RuleWithContentView(id: UUID,
                               name: String, source: String,
                               description: Option[String],
                               override val lastSync: Option[Date],
                               override val commitUser: Option[String],
                               override val commitHash: Option[String],
                               content: ContentView) extends ViewWithSyncInfo

object RuleWithSourceContentView {

  /**
   * Because it is implicit, importing it lets a Rule stand wherever a RuleWithSourceContentView is
   * expected. File name and text come from the snippet's nested content, and the start and end
   * come from the snippet itself.
   */
  implicit def rule2RuleWithContentView(rule: Rule): RuleWithSourceContentView ={
    new RuleWithSourceContentView(
      rule.id,
      rule.name,
      rule.sourceId,
      rule.description,
      new ContentView(
        rule.contentSnippet.content.fileName,
        rule.contentSnippet.content.fileContent,
        rule.contentSnippet.snippetStart,
        rule.contentSnippet.snippetEnd
      )
    )
  }
}

case class RuleWithSourceContentView(id: UUID, name: String,
                               sourceId: Int,
                               description: Option[String],
                               content: ContentView)
