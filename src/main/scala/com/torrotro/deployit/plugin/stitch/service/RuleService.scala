/*
 * Declares rule lookups: a paged, ordered list filtered by optional namespace and name, one rule
 * with its content by id, and the external files of a rule.
 */
package com.torrotro.deployit.plugin.stitch.service

import java.util.UUID

import com.torrotro.deployit.core.rest.view.{ExternalFilesView, PageableView, RuleListItemView, RuleWithContentView}
import com.torrotro.deployit.engine.api.dto.{Ordering, Paging}

trait RuleService {

  def list(namespaceId: Option[UUID], namePattern: Option[String], paging: Paging, order: Ordering): PageableView[RuleListItemView]

  def findOne(id: UUID): RuleWithContentView

  def getRuleExternalFilesList(id: UUID): List[ExternalFilesView]
}
