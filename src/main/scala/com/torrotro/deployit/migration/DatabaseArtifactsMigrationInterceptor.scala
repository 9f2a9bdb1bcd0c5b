/*
 * Factory for the database-backed migration interceptor; it returns only the
 * ArtifactsMigrationInterceptor type, so callers never refer to DatabaseInterceptor directly.
 */
package com.torrotro.deployit.migration

import com.torrotro.deployit.repository.sql.artifacts.DbArtifactRepository
import org.apache.jackrabbit.core.data.db.DbDataStore
import org.springframework.transaction.PlatformTransactionManager

object DatabaseArtifactsMigrationInterceptor {

  /**
   * batchSize passes through unchanged and sets how many identifiers each transaction handles.
   */
  def create(dbArtifactRepository: DbArtifactRepository, dbDataStore: DbDataStore,
             transactionManager: PlatformTransactionManager, batchSize: Int): ArtifactsMigrationInterceptor = {
    new DatabaseInterceptor(dbArtifactRepository, dbDataStore, transactionManager, batchSize)
  }
}
