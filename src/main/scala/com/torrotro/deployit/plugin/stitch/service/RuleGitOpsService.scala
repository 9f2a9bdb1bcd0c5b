/*
 * Declares rule operations scoped to a source and branch: listing rules with optional namespace
 * and name filters, saving a file, and fetching one rule with its source content by namespace,
 * name and branch.
 */
package com.torrotro.deployit.plugin.stitch.service

import java.util.UUID

import com.torrotro.deployit.core.rest.view.{RuleListItemView, RuleWithSourceContentView}
import com.torrotro.deployit.engine.api.dto.SaveFileDto

trait RuleGitOpsService {

  def list(namespaceId: Option[UUID], namePattern: Option[String],
           sourceId: String, branchName: String): List[RuleListItemView]

  def save(saveFileDto: SaveFileDto): Unit

  def getRuleByFullNameAndBranch(namespace: String, name: String, branchName: String, sourceId: String): RuleWithSourceContentView

}
