/*
 * Helpers for building rule list views from a rule and its optional source sync state.
 */
package com.torrotro.deployit.plugin.stitch

import com.torrotro.deployit.core.rest.view.RuleListItemView
import com.torrotro.deployit.plugin.stitch.model.SourceSyncState
import com.torrotro.deployit.plugin.stitch.model.specification.Rule

package object service {

  def extractFieldOption[T](syncState: Option[SourceSyncState], extractor: SourceSyncState => Option[T]): Option[T] = syncState.flatMap(extractor)

  /**
   * A missing description becomes an empty string, and the end date is None whenever no sync state
   * is given.
   */
  def createRuleListItemView(rule: Rule, sourceId: String, syncState: Option[SourceSyncState]): RuleListItemView = {
    new RuleListItemView(rule.id, rule.name, rule.namespace.name, sourceId, rule.branchName, rule.description.getOrElse(""),
      extractFieldOption(syncState, _.endDate))
  }

}
