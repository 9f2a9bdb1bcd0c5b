package com.torrotro.deployit.core.rest.view

import java.util.{Date, UUID}

import com.torrotro.deployit.plugin.stitch.model.specification.Rule

import scala.language.implicitConversions

/** A rule with its content and the last sync (end, commit author and hash) of its source branch. */
case class RuleWithContentView(id: UUID, name: String, sourceId: String, branchName: Option[String], description: Option[String],
                               lastSyncDate: Option[Date], lastSyncAuthor: Option[String], lastSyncCommitHash: Option[String],
                               content: ContentView)

object RuleWithSourceContentView {
  /** A stored rule as its view, wherever one is expected. */
  implicit def rule2RuleWithContentView(rule: Rule): RuleWithSourceContentView = RuleWithSourceContentView(rule.id, rule.name,
    rule.sourceId, rule.branchName, rule.description, ContentView(rule.contentSnippet.content.fileName,
      rule.contentSnippet.content.fileContent, rule.contentSnippet.snippetStart, rule.contentSnippet.snippetEnd))
}

case class RuleWithSourceContentView(id: UUID, name: String, sourceId: Int, branchName: Option[String], description: Option[String],
                                     content: ContentView)
