/*
 * Guards the upgrade to 7.5.0 when the reporting SQL dialect is Derby but the persistence manager
 * of the repository's default workspace uses another database type. In that case it prints a
 * warning to standard output and reads a confirmation from standard input. Any answer other than
 * "yes" (case ignored) publishes a ShutdownEvent and throws UpgradeRejectedException. Otherwise,
 * or when the types agree, doUpgrade returns true. Both fields are injected by Spring and must be
 * set before doUpgrade runs.
 */
package com.torrotro.deployit.core.upgrade

import com.torrotro.deployit.core.sql.{DerbyDialect, SqlDialect}
import com.torrotro.deployit.event.{EventBusHolder, ShutdownEvent}
import com.torrotro.deployit.server.api.upgrade.{Upgrade, Version}
import com.torrotro.deployit.upgrade.UpgradeRejectedException
import grizzled.slf4j.Logging
import org.apache.jackrabbit.core.config.RepositoryConfig
import org.springframework.beans.factory.annotation.Autowired

import scala.io.StdIn

class Deployit750ArchiveMigrationCheckUpgrader extends Upgrade with Logging {
  @Autowired
  var reportingSqlDialect: SqlDialect = _

  @Autowired
  var repositoryConfig: RepositoryConfig = _

  override def doUpgrade(): Boolean = {
    // only check if we are going to Derby
    if (reportingSqlDialect == DerbyDialect) {
        val databaseType = getDatabaseType(repositoryConfig)
        if (databaseType != "derby") {
          logger.info("Found migration of reporting data from non-derby to derby. Asking user confirmation.")
          val msg =
            s"""
            |*** WARNING ***
            |The reporting database has been configured as the embedded default database, however previously $databaseType was used
            |as the database to store the reporting repository. This means that the xl-deploy.conf was probably not configured correctly.
            |If you continue, reporting data will be migrated to the embedded default database.
            |Please enter 'yes' if you want to continue [no]: """.stripMargin
          print(msg)
          val response = StdIn.readLine()
          // Calling equalsIgnoreCase on the literal keeps a null response (end of input) from
          // throwing and makes it count as a refusal.
          if (!"yes".equalsIgnoreCase(response)) {
            logger.error("Did not receive an affirmative response on migrating the reporting data, shutting down.")
            EventBusHolder.publish(new ShutdownEvent())
            throw new UpgradeRejectedException("Did not receive an affirmative response on migrating the reporting data, shutting down.")
          }
        }
    }
    true
   }

  private def getDatabaseType(config: RepositoryConfig) = {
    val parameters = config.getWorkspaceConfig(config.getDefaultWorkspaceName).getPersistenceManagerConfig.getParameters
    // check if we have a datasource name
    val dataSourceName: String = parameters.getProperty("dataSourceName")
    // A named data source takes its database type from the connection factory.
    if (dataSourceName != null) {
      config.getConnectionFactory.getDataBaseType(dataSourceName)
    } else {
      // Without a data source name, the type is the second colon-separated field of the URL:
      // "jdbc:derby:/data/db" gives "derby".
      parameters.getProperty("url").split(":")(1)
    }
  }

  override def upgradeVersion(): Version = Version.valueOf("deployit", "7.5.0")

}
