/*
 * Declares per-source sync state: create and remove it, mark it unsynced, start a sync with a task
 * id, then fail it with reason and log or succeed with optional source info. Branch arguments
 * default to None.
 */
package com.torrotro.deployit.plugin.stitch.service

import com.torrotro.deployit.core.rest.view.SourceSyncStateListView
import com.torrotro.deployit.plugin.stitch.service.engine.index.dto.StitchSourceInfo

trait SourceSyncStateService {

  def create(sourceId: Int, branchName: Option[String] = None): Unit

  def remove(sourceId: Int, branchName: Option[String] = None): Unit

  def markAsNotSync(sourceId: Int): Unit

  def startSync(sourceId: Int, lastSyncTaskId: Option[String], branchName: Option[String] = None): Unit

  def failSync(sourceId: Int, reason: String, log: String, branchName: Option[String] = None): Unit

  def successSync(sourceId: Int, sourceInfo: Option[StitchSourceInfo], branchName: Option[String] = None): Unit

  def listAllStates(): List[SourceSyncStateListView]

  def listBranchesForSource(sourceId: Int): List[String]

}
