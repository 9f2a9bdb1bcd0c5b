/*
 * Spring Data repository for StitchDefinition keyed by UUID. Its protected queries return Java
 * lists that the public overrides copy into immutable Scala Lists, and Spring Data derives the
 * other abstract methods from their names.
 */
package com.torrotro.deployit.plugin.stitch.dao.jpa

import java.util.UUID

import com.torrotro.deployit.plugin.stitch.dao.StitchDefinitionRepository
import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.TransactionalStitchRepository
import com.torrotro.deployit.plugin.stitch.model.{Namespace, StitchDefinition}
import org.springframework.data.jpa.repository.{JpaRepository, Query}
import org.springframework.stereotype.Repository

import scala.jdk.CollectionConverters._

@Repository
@TransactionalStitchRepository
trait JpaStitchDefinitionRepository extends StitchDefinitionRepository with JpaRepository[StitchDefinition, UUID] {

  override def add(definition: StitchDefinition): StitchDefinition = save(definition)

  override def existsByNamespace(namespace: Namespace): Boolean

  override def deleteBySourceIdAndBranchName(sourceId: Int, branchName: String): Unit

  /**
   * Wraps the protected derived query so callers get a Scala List of every definition matching
   * both the source and the branch.
   */
  override def getBySourceIdAndBranchName(sourceId: Int, branchName: String): List[StitchDefinition] =
    findBySourceIdAndBranchName(sourceId, branchName).asScala.toList

  protected def findBySourceIdAndBranchName(sourceId: Int, branchName: String): java.util.List[StitchDefinition]

  override def getDistinctBranchNamesForSourceId(sourceId: Int): List[String] = {
    findDistinctBranchNameForSourceId(sourceId).asScala.toList
  }

  /**
   * DISTINCT collapses definitions that share a branch, so each branch name of the source appears
   * once, however many definitions it has.
   */
  @Query("SELECT DISTINCT branchName FROM StitchDefinition WHERE sourceId = ?1")
  protected def findDistinctBranchNameForSourceId(sourceId: Int): java.util.List[String]
}
