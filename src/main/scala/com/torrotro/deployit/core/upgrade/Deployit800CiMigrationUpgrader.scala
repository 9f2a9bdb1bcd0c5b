/*
 * Runs the upgrade to version 8.0.0 that moves CI data from the JCR repository into the SQL
 * database. doUpgrade first asks for console confirmation unless upgrades are forced. It then
 * warns again if the main database is embedded Derby while the old repository or the reporting
 * database used something else, and only then builds and runs the migrator. Every prompt goes
 * through stopUpgradeIfNotYes, which publishes a shutdown event and throws
 * UpgradeRejectedException for any answer but yes. The Derby checks prompt even when upgrades are
 * forced.
 */
package com.torrotro.deployit.core.upgrade

import com.torrotro.deployit.ServerLaunchOptions
import com.torrotro.deployit.config.CiMigrationConfig
import com.torrotro.deployit.core.config.XldConfig
import com.torrotro.deployit.core.sql.{DerbyDialect, SqlDialect}
import com.torrotro.deployit.event.{EventBusHolder, ShutdownEvent}
import com.torrotro.deployit.jcr.JcrTemplate
import com.torrotro.deployit.migration.MigratorFactory
import com.torrotro.deployit.security.sql.UserSchema
import com.torrotro.deployit.server.api.upgrade.{Upgrade, Version}
import com.torrotro.deployit.sql.base.schema.CIS
import com.torrotro.deployit.upgrade.UpgradeRejectedException
import grizzled.slf4j.Logging
import org.apache.jackrabbit.core.config.RepositoryConfig
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}

import scala.io.StdIn

class Deployit800CiMigrationUpgrader extends Upgrade with Logging {

  @Autowired var xldConfig: XldConfig = _
  @Autowired var repositoryConfig: RepositoryConfig = _
  @Autowired var jcrTemplate: JcrTemplate = _
  @Autowired var migratorFactory: MigratorFactory = _
  @Autowired var serverLaunchOptions: ServerLaunchOptions = _
  @Autowired @Qualifier("mainSqlDialect") var mainSqlDialect: SqlDialect = _
  @Autowired @Qualifier("reportingSqlDialect") var reportingSqlDialect: SqlDialect = _
  @Autowired var migrationConfig: CiMigrationConfig = _

  /**
   * Returns true only after migrate() finishes, because a rejected prompt throws instead of
   * returning false.
   */
  override def doUpgrade(): Boolean = {
    if (!serverLaunchOptions.isForceUpgrades)
      askForUpgradeConfirmation()
    // All checks run before the migrator is created, so a refusal leaves the target database
    // untouched.
    checkCiMigrationToDerby()
    checkReportingAndCiDatabase()
    migratorFactory.createMigrator(repositoryConfig, jcrTemplate, migrationConfig).migrate()
    true
  }

  private def askForUpgradeConfirmation(): Unit = {
    logger.info("Found migration of CI data. Asking user confirmation.")
    print(
      s"""
         |*** WARNING ***
         |This upgrade will migrate the CI data from the previous repository format (JCR) to the new repository format (SQL).
         |The target database is configured to be ${xldConfig.repository.database.url}.
         |Some parts of this database (${CIS.tableName} and ${UserSchema.tableName}) tables will be cleared before migration.
         |Please enter 'yes' if you want to continue [no]: """.stripMargin)
    // The default shown as [no] means an empty line rejects the upgrade.
    stopUpgradeIfNotYes(StdIn.readLine(), "Did not receive an affirmative response on migrating the CI data, shutting down.")
  }

  private def checkCiMigrationToDerby(): Unit = {
    // Matches only when the injected main dialect is the DerbyDialect object itself.
    if (mainSqlDialect == DerbyDialect) {
      val databaseType = getDatabaseType(repositoryConfig)
      if (databaseType != "derby") {
        logger.info("Found migration of CI data from non-derby to derby. Asking user confirmation.")
        print(
          s"""
             |*** WARNING ***
             |The main database has been configured as the embedded default database, however previously $databaseType was used
             |as the database to store the repository. This means that the xl-deploy.conf was probably not configured correctly.
             |If you continue, CI data will be migrated to the embedded default database.
             |Please enter 'yes' if you want to continue [no]: """.stripMargin)
        stopUpgradeIfNotYes(StdIn.readLine(), "Did not receive an affirmative response on migrating the CI data, shutting down.")
      }
    }
  }

  /**
   * Reads the persistence manager parameters of the default workspace. With a dataSourceName, the
   * type comes from the connection factory. Otherwise it is the second colon-separated part of the
   * url, e.g. "jdbc:derby:repo" gives "derby".
   */
  private def getDatabaseType(config: RepositoryConfig): String = {
    val parameters = config.getWorkspaceConfig(config.getDefaultWorkspaceName).getPersistenceManagerConfig.getParameters
    val dataSourceName = parameters.getProperty("dataSourceName")
    if (dataSourceName != null) {
      config.getConnectionFactory.getDataBaseType(dataSourceName)
    } else {
      parameters.getProperty("url").split(":")(1)
    }
  }

  private def checkReportingAndCiDatabase(): Unit = {
    // Only the mix of Derby main and non-Derby reporting prompts; other combinations pass
    // silently.
    if (reportingSqlDialect != DerbyDialect && mainSqlDialect == DerbyDialect) {
      logger.info("Found migration of CI data to derby and reporting data in non-derby. Asking user confirmation.")
      print(
        s"""
           |*** WARNING ***
           |The main database has been configured as the embedded default database, however the reporting database is configured
           |as ${reportingSqlDialect}. This means that the xl-deploy.conf was probably not configured correctly.
           |If you continue, CI data will be migrated to the embedded default database.
           |Please enter 'yes' if you want to continue [no]: """.stripMargin)
      stopUpgradeIfNotYes(StdIn.readLine(), "Did not receive an affirmative response on migrating the CI data, shutting down.")
    }
  }

  /**
   * The comparison ignores case, so "YES" passes. A null response, as readLine gives at end of
   * input, counts as no.
   */
  private def stopUpgradeIfNotYes(response: String, message: String): Unit = {
    if (!"yes".equalsIgnoreCase(response)) {
      logger.error(message)
      stopUpgrade(message)
    }
  }

  /**
   * Declared Nothing because it always throws; the shutdown event is published before the
   * exception leaves the upgrade.
   */
  private def stopUpgrade(message: String): Nothing = {
    EventBusHolder.publish(new ShutdownEvent())
    throw new UpgradeRejectedException(message)
  }

  /**
   * Ties this upgrade to version 8.0.0 of the deployit component.
   */
  override def upgradeVersion(): Version = {
    Version.valueOf("deployit", "8.0.0")
  }
}
