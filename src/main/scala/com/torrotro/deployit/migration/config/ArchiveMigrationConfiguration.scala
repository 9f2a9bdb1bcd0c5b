/*
 * Builds the archive-migration settings bean from the xl-migration.conf configuration.
 * ArchiveMigrationConfig reads the task-archive keys under the xl root. The settings bean turns
 * them into one PhaseSettings per migration phase, each with the same schedule, sub-batch size,
 * timeout and sleep values, and then adds the export path to the export phase only.
 */
package com.torrotro.deployit.migration.config

import java.time.Duration

import com.typesafe.config.Config
import com.torrotro.deployit.migration.{MigrationSettings, PhaseSettings}
import com.torrotro.xlplatform.config.ConfigLoader
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.{Bean, Configuration}

import scala.concurrent.duration

@Configuration
class ArchiveMigrationConfiguration {
  @Bean
  def settings(@Autowired archiveMigrationConfig: ArchiveMigrationConfig): MigrationSettings = {
    val settings = new MigrationSettings()
    // Each phase gets its own PhaseSettings instance from a separate call to from, so changing one
    // phase's settings leaves the others untouched.
    settings.prepRetrySettings = from(archiveMigrationConfig)
    settings.insertSettings = from(archiveMigrationConfig)
    settings.exportSettings = from(archiveMigrationConfig)
    settings.deleteSettings = from(archiveMigrationConfig)
    // Must follow the exportSettings assignment above, or that assignment would replace the object
    // holding the path.
    settings.exportSettings.exportPath = archiveMigrationConfig.migration.taskArchive.exportPath
    settings
  }

  @Bean
  def archiveMigrationConfig = new ArchiveMigrationConfig("xl-migration.conf")

  /**
   * Converts the java.time durations to Scala durations through nanoseconds; a 30-second
   * batchTimeout becomes 30000000000 nanos and then 30 seconds again.
   */
  private def from(archiveMigrationConfig: ArchiveMigrationConfig) = {
    new PhaseSettings(
      archiveMigrationConfig.migration.taskArchive.schedule,
      archiveMigrationConfig.migration.taskArchive.subBatchSize,
      duration.Duration.fromNanos(archiveMigrationConfig.migration.taskArchive.batchTimeout.toNanos),
      duration.Duration.fromNanos(archiveMigrationConfig.migration.taskArchive.subBatchSleep.toNanos))
  }
}

class ArchiveMigrationConfig(val rootConfig: Config) {

  def this(configName: String) = this(ConfigLoader.loadWithDynamic(configName))

  /**
   * The xl subtree and the nested objects below are read on first access, so a missing key fails
   * with a Typesafe Config exception then rather than at construction.
   */
  lazy val xl = rootConfig.getConfig("xl")

  object migration {
    object taskArchive {
      val schedule: String = xl.getString("migration.task-archive.schedule")
      val subBatchSize: Int = xl.getInt("migration.task-archive.subBatchSize")
      val batchTimeout: Duration = xl.getDuration("migration.task-archive.batchTimeout")
      val subBatchSleep: Duration = xl.getDuration("migration.task-archive.subBatchSleep")
      val exportPath: String = xl.getString("migration.task-archive.exportPath")
    }
  }

}
