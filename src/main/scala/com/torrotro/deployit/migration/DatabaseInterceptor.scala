/*
 * Copies every record in a Jackrabbit database data store into the artifact repository during the
 * before phase. One identifier iterator is consumed across all batches: each outer pass opens a
 * transaction, handles up to batchSize ids, then commits or rolls back.
 */
package com.torrotro.deployit.migration

import com.torrotro.deployit.repository.sql.artifacts.DbArtifactRepository
import grizzled.slf4j.Logging
import org.apache.jackrabbit.core.data.db.DbDataStore
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.DefaultTransactionDefinition

class DatabaseInterceptor(dbArtifactRepository: DbArtifactRepository, dbDataStore: DbDataStore,
                          transactionManager: PlatformTransactionManager, batchSize: Int)
  extends ArtifactsMigrationInterceptor with Logging {

  override def before() = {
    logger info s"Migrating artifacts from database. Batch size: $batchSize"
    val identifiers = dbDataStore.getAllIdentifiers()
    var batchCount: Int = 0
    while (identifiers.hasNext) {
      var count: Int = 0
      batchCount = batchCount + 1
      logger info s"Processing batch $batchCount."
      // each batch runs in its own transaction
      val transactionStatus = transactionManager.getTransaction(new DefaultTransactionDefinition())
      try {
        // batchSize must be positive, since at zero nothing is consumed and the outer loop never
        // ends; 250 ids with size 100 give batches of 100, 100 and 50.
        while (identifiers.hasNext && count < batchSize) {
          val id = identifiers.next()
          val idStr = id.toString
          // Skipping ids already present lets a rerun after a failed batch resume without
          // duplicate inserts, and skipped ids still count toward the batch.
          if (dbArtifactRepository.exists(idStr)) {
            logger debug s"Found artifact already migrated: '$idStr'."
          } else {
            dbArtifactRepository.insert(idStr, dbDataStore.getRecord(id).getStream)
          }
          count = count + 1
        }
      } catch {
        case t: Throwable =>
          logger.error("Error while migrating database artifacts.", t)
          // Rollback-only makes the finally block roll back rather than commit, then the error
          // propagates.
          transactionStatus.setRollbackOnly()
          throw t
      } finally {
        if (transactionStatus.isRollbackOnly) {
          transactionManager.rollback(transactionStatus)
        } else {
          transactionManager.commit(transactionStatus)
        }
      }
      logger info s"Finished processing batch $batchCount. Processed $count artifacts."
    }
  }

  override def after() = {}
}
