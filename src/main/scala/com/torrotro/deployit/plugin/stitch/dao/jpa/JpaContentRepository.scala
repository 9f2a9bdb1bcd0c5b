/*
 * Spring Data repository for StitchContent keyed by UUID: add stores an entity through save, and
 * Spring Data derives the delete query from the method's name.
 */
package com.torrotro.deployit.plugin.stitch.dao.jpa

import java.util.UUID

import com.torrotro.deployit.plugin.stitch.dao.ContentRepository
import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.TransactionalStitchRepository
import com.torrotro.deployit.plugin.stitch.model.StitchContent
import org.springframework.data.jpa.repository.{JpaRepository, JpaSpecificationExecutor}
import org.springframework.stereotype.Repository

@Repository
@TransactionalStitchRepository
trait JpaContentRepository extends ContentRepository with JpaRepository[StitchContent, UUID] with JpaSpecificationExecutor[StitchContent]{
  override def add(stitchContent: StitchContent): StitchContent = save(stitchContent)

  /**
   * Derived from its name, this removes the rows whose sourceId and branchName equal the
   * arguments.
   */
  override def deleteBySourceIdAndBranchName(sourceId: Int, branchName: String): Unit
}
