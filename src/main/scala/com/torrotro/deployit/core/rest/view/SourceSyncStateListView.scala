/*
 * Turns SourceSyncState records into flat REST list rows. Each numeric source id is replaced by
 * the string key found in an implicit map.
 */
package com.torrotro.deployit.core.rest.view

import java.util.Date

import com.torrotro.deployit.plugin.stitch.model.SourceSyncState

import scala.language.implicitConversions

case class SourceSyncStateListView(val sourcePath: String, val startDate: Date, val endDate: Date, val lastSyncTaskId: String, val reason: String, val log: String, val status: String)

object SourceSyncStateListView {
  private def sourceSyncState2SourceSyncStateListView(state: SourceSyncState)(implicit idsToPks: Map[java.lang.Integer, String]): SourceSyncStateListView = {
    // Missing dates become null, and a missing task id, reason or log becomes an empty string. A
    // sourceId absent from idsToPks makes Map.apply throw NoSuchElementException.
    SourceSyncStateListView(idsToPks(state.sourceId), state.startDate.orNull, state.endDate.orNull, state.lastSyncTaskId.getOrElse(""), state.reason.getOrElse(""), state.log.getOrElse(""), state.status);
  }

  /**
   * Applies only when a Map[Integer, String] is implicitly in scope, and keeps list order.
   */
  implicit def sourceSyncStatesView2SourceSyncStateListViews(states: List[SourceSyncState])(implicit idsToPks: Map[java.lang.Integer, String]): List[SourceSyncStateListView] = {
    states map (state => SourceSyncStateListView.sourceSyncState2SourceSyncStateListView(state))
  }
}
