/*
 * Keeps one sync-status record per source and branch in the repository and moves it through its
 * states: create adds it if missing, startSync sets SYNC, failSync sets FAILED and successSync
 * sets SUCCESS, while markAsNotSync resets every branch of a source. The status methods only
 * assign fields on the records the repository returns and make no explicit save call. A state
 * method finds no record to change if create was never called for that source and branch, and then
 * does nothing. listAllStates turns the stored source ids into CI ids before building the REST
 * views.
 */
package com.torrotro.deployit.plugin.stitch.service

import java.util.Date

import com.torrotro.deployit.core.rest.view.SourceSyncStateListView
import com.torrotro.deployit.plugin.stitch.dao.SourceSyncStateRepository
import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.TransactionalStitchService
import com.torrotro.deployit.plugin.stitch.model.{SourceSyncState, SyncState}
import com.torrotro.deployit.plugin.stitch.service.engine.index.dto.{GitSourceInfo, StitchSourceInfo}
import com.torrotro.deployit.security.sql.CiResolver
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
@Autowired
@TransactionalStitchService
class DefaultSourceSyncStateService(sourceSyncStateRepository: SourceSyncStateRepository, ciResolver: CiResolver)
  extends SourceSyncStateService {

  /**
   * The record is added only when the lookup finds none, so calling this again for the same source
   * and branch leaves the existing record and its status untouched.
   */
  override def create(sourceId: Int, branchName: Option[String]): Unit = {
    sourceSyncStateRepository.getBySourceIdAndBranchName(sourceId, branchName) getOrElse {
      sourceSyncStateRepository.add(SourceSyncState(sourceId, branchName = branchName))
    }
  }

  /**
   * Some(branch) deletes only that branch's record, while None, the default, deletes every record
   * of the source across all branches.
   */
  override def remove(sourceId: Int, branchName: Option[String] = None): Unit = {
    branchName match {
      case Some(branch) =>
        sourceSyncStateRepository.removeBySourceIdAndBranchName(sourceId, branch)
      case _ =>
        sourceSyncStateRepository.removeBySourceId(sourceId)
    }
  }

  /**
   * Applies to every record of the source, whatever its branch, clearing log, reason and both
   * dates. lastSyncTaskId and the commit fields keep their old values.
   */
  override def markAsNotSync(sourceId: Int): Unit = {
    sourceSyncStateRepository.findAllBySourceId(sourceId).foreach { state =>
      state.log = None
      state.reason = None
      state.status = SyncState.NOT_SYNC.toString
      state.startDate = None
      state.endDate = None
    }
  }

  /**
   * Unlike the fail and success methods, this looks the record up through the ForWrite variant. It
   * stamps startDate with the current time, clears endDate from the previous run and stores the
   * new task id.
   */
  override def startSync(sourceId: Int, lastSyncTaskId: Option[String], branchName: Option[String]): Unit = {
    sourceSyncStateRepository.getBySourceIdAndBranchNameForWrite(sourceId, branchName).foreach { state =>
      state.log = None
      state.reason = None
      state.status = SyncState.SYNC.toString
      state.startDate = Some(new Date)
      state.endDate = None
      state.lastSyncTaskId = lastSyncTaskId
    }
  }

  /**
   * startDate and lastSyncTaskId stay as startSync set them, so the record keeps when the failed
   * run began.
   */
  override def failSync(sourceId: Int, reason: String, log: String, branchName: Option[String]): Unit = {
    sourceSyncStateRepository.getBySourceIdAndBranchName(sourceId, branchName).foreach { state =>
      state.log = Some(log)
      state.reason = Some(reason)
      state.status = SyncState.FAILED.toString
      state.endDate = Some(new Date)
    }
  }

  /**
   * Like failSync, this keeps startDate and sets endDate to now, so the two dates bracket the
   * finished run.
   */
  override def successSync(sourceId: Int, sourceInfo: Option[StitchSourceInfo], branchName: Option[String]): Unit = {
    sourceSyncStateRepository.getBySourceIdAndBranchName(sourceId, branchName).foreach { state =>
      state.log = None
      state.reason = None
      state.status = SyncState.SUCCESS.toString
      state.endDate = Some(new Date)
      // Commit author and hash change only for a GitSourceInfo. None or any other info type keeps
      // the previous commit values. Option(...) turns a null author or id into None.
      sourceInfo match {
        case Some(gitSourceInfo: GitSourceInfo) =>
          state.commitAuthor = Option(gitSourceInfo.commitAuthor)
          state.commitHash = Option(gitSourceInfo.commitId)
        case _ =>
      }
    }
  }

  override def listAllStates(): List[SourceSyncStateListView] = {
    val states = sourceSyncStateRepository.list()
    // All source ids are resolved in one batched call, and the resulting mapping is passed to the
    // view conversion with the states.
    val idsToPks = ciResolver.getIdsFromPks(states.map(state => state.sourceId))

    SourceSyncStateListView.sourceSyncStatesView2SourceSyncStateListViews(states)(idsToPks)
  }

  override def listBranchesForSource(sourceId: Int): List[String] = {
    sourceSyncStateRepository.findAllBranchesBySourceId(sourceId)
  }
}
