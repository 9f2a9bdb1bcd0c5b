/*
 * Spring Data repository for SourceSyncState rows, used by DefaultSourceSyncStateRepository. Its
 * explicit queries separate main-line rows, whose branchName is null, from branch rows, while the
 * methods derived from their names cover every branch of a source.
 */
package com.torrotro.deployit.plugin.stitch.dao.jpa

import java.util
import java.util.UUID

import com.torrotro.deployit.plugin.stitch.model.SourceSyncState
import org.springframework.data.jpa.repository.{JpaRepository, Query}
import org.springframework.stereotype.Repository

@Repository
trait JpaSourceSyncStateRepository extends JpaRepository[SourceSyncState, UUID] {

  def removeBySourceId(sourceId: Int): Unit

  def removeBySourceIdAndBranchName(sourceId: Int, branchName: String): Unit

  /**
   * Despite its name, this matches only the source's main-line row; findAllBySourceId, derived
   * from its name, also returns the branch rows.
   */
  @Query("select s from #{#entityName} s where s.sourceId = ?1 and s.branchName is null")
  def findBySourceId(sourceId: Int): java.util.Optional[SourceSyncState]

  def findAllBySourceId(sourceId: Int): util.List[SourceSyncState]

  @Query("select s from #{#entityName} s where s.sourceId = ?1 and s.branchName = ?2")
  def findBySourceIdAndBranchName(sourceId: Int, branchName: String): java.util.Optional[SourceSyncState]

  @Query("select s.branchName from #{#entityName} s where s.sourceId = ?1")
  def findAllBranchesBySourceId(sourceId: Int): util.List[String]
}
