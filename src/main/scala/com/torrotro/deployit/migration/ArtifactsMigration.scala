package com.torrotro.deployit.migration

import java.io.File

import com.torrotro.deployit.repository.sql.artifacts.DbArtifactRepository
import org.apache.jackrabbit.core.data.db.DbDataStore
import org.springframework.transaction.PlatformTransactionManager

/** Brings the artifact content of the JCR data store over before the CIs are migrated. */
trait ArtifactsMigration {
  def migrate(): Unit
}

object ArtifactsMigration {
  def apply(interceptor: ArtifactsMigrationInterceptor): ArtifactsMigration = () => { interceptor.before(); interceptor.after() }
}

/** The content goes with each CI, read from its JCR binary. */
object Inline extends ArtifactsMigration { override def migrate(): Unit = () }

/** There is no data store. */
object Noop extends ArtifactsMigration { override def migrate(): Unit = () }

object FileArtifactsMigration {
  def create(source: File, destination: File, copy: Boolean): ArtifactsMigration = ArtifactsMigration(FileArtifactsMigrationInterceptor.create(source, destination, copy))
}

object DatabaseArtifactsMigration {
  def create(repository: DbArtifactRepository, dataStore: DbDataStore, transactionManager: PlatformTransactionManager, batchSize: Int): ArtifactsMigration =
    ArtifactsMigration(DatabaseArtifactsMigrationInterceptor.create(repository, dataStore, transactionManager, batchSize))
}
