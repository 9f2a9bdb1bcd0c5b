/*
 * Removes a source's data for one branch within a transactional service. The indexed data is
 * cleaned first and the sync state removed second, with failures returned as a `Try`.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.index

import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.TransactionalStitchService
import com.torrotro.deployit.plugin.stitch.model.ci.BaseSource
import com.torrotro.deployit.plugin.stitch.service.SourceSyncStateService
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import scala.util.Try

trait SourceCleanService {
  def cleanSource(source: BaseSource, branchName: Option[String]): Try[Any]
}

@Service
@Autowired
@TransactionalStitchService
class DefaultSourceCleanService(sourceSyncStateService: SourceSyncStateService, indexCleaner: IndexCleaner) extends SourceCleanService {
  /**
   * The result is `Success` wrapping whatever the sync-state removal returns. If either step
   * throws, that exception ends up in a `Failure`.
   */
  override def cleanSource(source: BaseSource, branchName: Option[String]): Try[Any] = Try {
    indexCleaner.cleanForSource(source.get$internalId, branchName)
    sourceSyncStateService.remove(source.get$internalId, branchName)
  } recover {
    case e => throw e
  }
}
