/*
 * Connects the event bus to one MigrationSupervisor actor. Both a system start and a restart
 * request send StartMigration with the migration settings and the reporting database URL. A
 * settings change is forwarded as MigrationSettingsChanged.
 */
package com.torrotro.deployit.migration

import com.thoughtworks.xstream.XStream
import com.torrotro.deployit.core.config.XldConfig
import com.torrotro.deployit.engine.spi.event.{SpringInstantiatedListener, SystemStartedEvent}
import com.torrotro.deployit.migration.MigrationSupervisor.StartMigration
import com.torrotro.deployit.task.archive.TaskArchive
import com.torrotro.deployit.task.archive.jcr.JcrTaskArchive
import com.torrotro.xlplatform.scheduler.SchedulerActorSystem.actorSystem
import nl.javadude.t2bus.Subscribe
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.stereotype.Component

object Migration {

  case object RestartMigration

}

@Component
class Migration @Autowired()(settings: MigrationSettings,
                             jcrTaskArchive: JcrTaskArchive,
                             @Qualifier("sqlTaskArchive") sqlTaskArchive: TaskArchive,
                             @Qualifier("taskArchiveWriter") writer: XStream,
                             xldConfig: XldConfig) extends SpringInstantiatedListener {

  /**
   * Because the value is lazy, the supervisor is created by the first handler that uses it, not
   * when the component is built.
   */
  lazy val migrationSupervisor = {
    actorSystem.actorOf(MigrationSupervisor.props(jcrTaskArchive, sqlTaskArchive, writer))
  }

  /**
   * The URL is read once, when the component is built, and each StartMigration reuses that value.
   */
  val databaseUrl = xldConfig.reporting.database.url

  @Subscribe
  def receiveSystemStart(event: SystemStartedEvent): Unit = {
    migrationSupervisor ! StartMigration(settings, databaseUrl)
  }

  @Subscribe
  def receiveSettingsChanged(event: MigrationSettingsChanged.type): Unit = {
    migrationSupervisor ! MigrationSettingsChanged
  }

  @Subscribe
  def receiveSettingsChanged(event: Migration.RestartMigration.type): Unit = {
    migrationSupervisor ! StartMigration(settings, databaseUrl)
  }

}
