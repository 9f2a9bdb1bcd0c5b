/*
 * Builds the migrator that copies data from a Jackrabbit JCR repository into SQL, using
 * Spring-injected services and repositories. createMigrator first picks an artifact data
 * repository and an artifacts interceptor from the artifactsInline flag and the JCR data store
 * type. It then checks the state file. If the file exists, it returns a RestartJcrToSqlMigrator
 * holding only the CI step. Otherwise it returns a NewJcrToSqlMigrator holding the full set of
 * steps. The CI step gets the same repository and interceptor pair in both cases.
 */
package com.torrotro.deployit.migration

import java.io.File

import org.apache.jackrabbit.core.config.RepositoryConfig
import org.apache.jackrabbit.core.data.db.DbDataStore
import org.apache.jackrabbit.core.data.FileDataStore
import org.springframework.beans.factory.annotation.{ Qualifier, Autowired }
import org.springframework.stereotype.Component
import org.springframework.transaction.PlatformTransactionManager

import com.torrotro.deployit.config.CiMigrationConfig
import com.torrotro.deployit.jcr.JcrTemplate
import com.torrotro.deployit.repository.RepositoryMetadataService
import com.torrotro.deployit.repository.sql.artifacts.{ ArtifactDataRepository, ArtifactRepository, DbArtifactDataRepository, DbArtifactRepository, FileArtifactDataRepository }
import com.torrotro.deployit.security.RoleService
import com.torrotro.deployit.security.sql.SqlPermissionService
import com.torrotro.xlplatform.upgrade.RepositoryVersionService

/**
 * A Spring component whose dependencies are all autowired; the main transaction manager is chosen
 * by its qualifier.
 */
@Component
class MigratorFactory(@Autowired sqlRoleService: RoleService,
    @Autowired sqlPermissionService: SqlPermissionService,
    @Autowired repositoryMetadataService: RepositoryMetadataService,
    @Autowired repositoryVersionService: RepositoryVersionService,
    @Autowired migrationRepository: MigrationRepository,
    @Autowired @Qualifier("mainTransactionManager") transactionManager: PlatformTransactionManager,
    @Autowired artifactRepository: ArtifactRepository,
    @Autowired configuredArtifactDataRepository: ArtifactDataRepository,
    @Autowired fileArtifactDataRepository: FileArtifactDataRepository,
    @Autowired dbArtifactDataRepository: DbArtifactDataRepository,
    @Autowired dbArtifactRepository: DbArtifactRepository) {

  /**
   * Settings come from migrationConfig.migration.ci, read again on each call, so two calls with
   * different configs give migrators wired differently.
   */
  def createMigrator(repositoryConfig: RepositoryConfig, template: JcrTemplate, migrationConfig: CiMigrationConfig): JcrToSqlMigrator = {
    val dataStore = repositoryConfig.getDataStore
    // When artifactsInline is set, the data store is not inspected and artifacts use the
    // configured repository with the Inline interceptor.
    val (artifactDataRepository, interceptor): (ArtifactDataRepository, ArtifactsMigration) = if (migrationConfig.migration.ci.artifactsInline) {
      (configuredArtifactDataRepository, Inline)
    } else {
      dataStore match {
        // With no data store configured there is no external artifact content to move, so the
        // configured repository is paired with Noop.
        case null => (configuredArtifactDataRepository, Noop)
        // File store content goes from the store's path to the file repository root; copy is the
        // negation of artifactsMove, so artifactsMove=true gives copy=false.
        case fds: FileDataStore =>
          val source = new File(fds.getPath)
          val destination = fileArtifactDataRepository.root
          (fileArtifactDataRepository, FileArtifactsMigration.create(source, destination, copy = !migrationConfig.migration.ci.artifactsMove))
        // DB store content is moved in batches of artifactsBatchSize under the main transaction
        // manager; a data store of any other type is unmatched and throws a MatchError.
        case dds: DbDataStore => (dbArtifactDataRepository, DatabaseArtifactsMigration.create(dbArtifactRepository, dds, transactionManager, migrationConfig.migration.ci.artifactsBatchSize))
      }
    }

    val batchSize = migrationConfig.migration.ci.batchSize
    val stateFile = new File(migrationConfig.migration.ci.stateFile)
    val errorLogLocation = new File(migrationConfig.migration.ci.errorLogLocation)

    val artifactsInline: Boolean = migrationConfig.migration.ci.artifactsInline
    // When the state file exists, only the CI step runs, skipping validation, cleanup, metadata,
    // version and security.
    if (stateFile.exists()) {
      new RestartJcrToSqlMigrator(
        new CiJcrToSqlMigrationStep(template, sqlPermissionService, migrationRepository, artifactRepository, artifactDataRepository, interceptor,
          transactionManager, batchSize, stateFile, errorLogLocation, artifactsInline))
    } else {
      // The steps are passed in this order: validation, cleanup, metadata, version, security, then
      // CI.
      new NewJcrToSqlMigrator(
        new CiValidatorMigrationStep(template, transactionManager, batchSize),
        new CleanUpMigrationStep(migrationRepository),
        new MetadataJcrToSqlMigrationStep(template, repositoryMetadataService),
        new VersionJcrToSqlMigrationStep(template, repositoryVersionService),
        new SecurityJcrToSqlMigrationStep(template, sqlRoleService, sqlPermissionService, migrationRepository, transactionManager),
        new CiJcrToSqlMigrationStep(template, sqlPermissionService, migrationRepository, artifactRepository, artifactDataRepository, interceptor,
          transactionManager, batchSize, stateFile, errorLogLocation, artifactsInline))
    }
  }
}
