/*
 * Serves source sync state rows by handing plain reads, saves and deletes to
 * JpaSourceSyncStateRepository, while the locking read builds its own JPQL through the injected
 * EntityManager. A branch name of None means the row whose branchName is null, both in the locking
 * read and in getBySourceIdAndBranchName. Java Optional and java.util.List results are turned into
 * a Scala Option or an immutable List before they leave the class.
 */
package com.torrotro.deployit.plugin.stitch.dao.jpa

import javax.persistence.{EntityManager, LockModeType, PersistenceContext}

import com.torrotro.deployit.plugin.stitch.dao.SourceSyncStateRepository
import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.TransactionalStitchRepository
import com.torrotro.deployit.plugin.stitch.model.SourceSyncState
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.compat.java8.OptionConverters._
import scala.jdk.CollectionConverters._

@Component("sourceSyncStateRepository")
@TransactionalStitchRepository
class DefaultSourceSyncStateRepository extends SourceSyncStateRepository {

  @PersistenceContext
  var entityManager: EntityManager = _

  @Autowired
  var jpaSourceSyncStateRepository: JpaSourceSyncStateRepository = _

  /**
   * Two query texts are needed because SQL equality against null never matches, so None must use
   * "is null". For example, (7, None) selects source 7's row with no branch, and (7, Some("dev"))
   * selects its dev row.
   */
  override def getBySourceIdAndBranchNameForWrite(sourceId: Int, branchName: Option[String]): Option[SourceSyncState] = {
    val query = branchName match {
      case Some(branch) =>
        entityManager.createQuery("select s from SourceSyncState s where s.sourceId = ?1 and s.branchName = ?2")
          .setParameter(1, sourceId)
          .setParameter(2, branch)
      case None =>
        entityManager.createQuery("select s from SourceSyncState s where s.sourceId = ?1 and s.branchName is null")
          .setParameter(1, sourceId)
    }
    // PESSIMISTIC_WRITE locks the selected row until the surrounding transaction ends, and JPA
    // rejects it when no transaction is active. The lock timeout of 0 asks not to wait on a row
    // that is already locked, and the query gives up after 3000 ms.
    val results = query
      .setHint("javax.persistence.query.timeout", 3000)
      .setHint("javax.persistence.lock.timeout", 0)
      .setLockMode(LockModeType.PESSIMISTIC_WRITE)
      .getResultList

    // getResultList returns untyped rows, so each is matched back to SourceSyncState; headOption
    // gives the first row, or None when nothing matched.
    results.asScala.map {
      case state: SourceSyncState => state
      case _ => null
    }.headOption
  }

  override def getBySourceId(sourceId: Int): Option[SourceSyncState] = {
    jpaSourceSyncStateRepository.findBySourceId(sourceId).asScala
  }

  override def findAllBySourceId(sourceId: Int): List[SourceSyncState] = {
    jpaSourceSyncStateRepository.findAllBySourceId(sourceId).asScala.toList
  }

  override def getBySourceIdAndBranchName(sourceId: Int, branchName: Option[String]): Option[SourceSyncState] = {
    branchName match {
      case Some(branch) => jpaSourceSyncStateRepository.findBySourceIdAndBranchName(sourceId, branch).asScala
      case None => jpaSourceSyncStateRepository.findBySourceId(sourceId).asScala
    }
  }

  override def add(syncState: SourceSyncState): SourceSyncState = {
    jpaSourceSyncStateRepository.save(syncState)
  }

  override def removeBySourceId(sourceId: Int): Unit = {
    jpaSourceSyncStateRepository.removeBySourceId(sourceId)
  }

  override def list(): List[SourceSyncState] = {
    jpaSourceSyncStateRepository.findAll().asScala.toList
  }

  override def findAllBranchesBySourceId(sourceId: Int): List[String] = {
    jpaSourceSyncStateRepository.findAllBranchesBySourceId(sourceId).asScala.toList
  }

  override def removeBySourceIdAndBranchName(sourceId: Int, branchName: String): Unit = {
    jpaSourceSyncStateRepository.removeBySourceIdAndBranchName(sourceId, branchName)
  }
}
