/*
 * Defines the chain of phases that move archived tasks out of the JCR archive. Each phase names
 * its settings and schedule, lists the migration statuses a task must carry, and returns a
 * function applied to each task's path and content. Phases link through nextPhase: prepare-retry,
 * insert, export, delete, then none. The status one phase writes decides what a later phase picks
 * up: insert writes MIGRATED or FAILED_TO_INSERT, export moves FAILED_TO_INSERT tasks to EXPORTED,
 * and delete purges EXPORTED or MIGRATED tasks.
 */
package com.torrotro.deployit.migration

import com.thoughtworks.xstream.XStream
import com.torrotro.deployit.task.MigrationStatus
import com.torrotro.deployit.task.MigrationStatus._
import com.torrotro.deployit.task.archive.jcr.JcrTaskArchive
import com.torrotro.deployit.task.archive.sql.patchPhaseContainer
import com.torrotro.deployit.task.archive.{ArchivedTask, TaskArchive, TaskExporter}
import grizzled.slf4j.Logging

import scala.util.{Failure, Success, Try}

sealed trait MigrationPhase extends Logging {
  val name: String

  def phaseSettings: MigrationSettings => PhaseSettings

  /**
   * Looks up this phase's own settings within the overall settings and takes the schedule string
   * from them.
   */
  def schedule: MigrationSettings => String = phaseSettings(_).schedule

  def nextPhase: Option[MigrationPhase]

  val requiredMigrationStatus: List[MigrationStatus]

  /**
   * Returns a function, so a caller can build it once per phase and apply it to every task; the
   * String is the JCR path, used for status updates and purging.
   */
  def processTask(jcrTaskArchive: JcrTaskArchive, sqlTaskArchive: TaskArchive, writer: XStream, exportPath: String): (String, ArchivedTask) => Unit
}

//insert -> export -> delete
//insert -> mark tasks that failed to insert
//export -> export FAILED TO INSERT tasks
//delete -> delete tasks that were exported or inserted

case object PrepareForRetryPhase extends MigrationPhase {
  val name = "prepare-retry"

  override def phaseSettings: MigrationSettings => PhaseSettings = _.prepRetrySettings

  override def nextPhase: Option[MigrationPhase] = Some(InsertionPhase)

  override val requiredMigrationStatus: List[MigrationStatus] = List(FAILED_TO_INSERT)

  override def processTask(jcrTaskArchive: JcrTaskArchive, sqlTaskArchive: TaskArchive, writer: XStream, exportPath: String): (String, ArchivedTask) => Unit = {
    case (path, task) =>
      logger.debug(s"Setting migration status to null for task ${task.getId}")
      // Clearing FAILED_TO_INSERT to null lets the insertion phase that follows try these tasks
      // again.
      jcrTaskArchive.updateMigrationStatus(path, null)
  }
}

case object InsertionPhase extends MigrationPhase {
  val name = "insert"

  override def phaseSettings: MigrationSettings => PhaseSettings = _.insertSettings

  override def nextPhase: Option[MigrationPhase] = Some(ExportPhase)

  override val requiredMigrationStatus: List[MigrationStatus] = List()

  override def processTask(jcrTaskArchive: JcrTaskArchive, sqlTaskArchive: TaskArchive, writer: XStream, exportPath: String): (String, ArchivedTask) => Unit = {
    case (path, task) =>
      // A new SqlMigrator is built for every task over the same SQL archive.
      val sqlMigrator = new SqlMigrator(sqlTaskArchive)
      // Status is written on success and on failure alike, so a failed task becomes
      // FAILED_TO_INSERT and the export phase will select it.
      val status = Try(sqlMigrator.migrateArchiveTask(task)) match {
        case Success(r) =>
          logger.debug(s"Successfully migrated task ${task.getId}")
          MIGRATED
        case Failure(e) =>
          logger.warn(s"Failed to migrate task ${task.getId} due to $e")
          FAILED_TO_INSERT
      }
      jcrTaskArchive.updateMigrationStatus(path, status)
  }
}

case object ExportPhase extends MigrationPhase {
  val name = "export"

  override def phaseSettings: MigrationSettings => PhaseSettings = _.exportSettings

  override def nextPhase: Option[MigrationPhase] = Some(DeletionPhase)

  override val requiredMigrationStatus: List[MigrationStatus] = List(FAILED_TO_INSERT)

  override def processTask(jcrTaskArchive: JcrTaskArchive, sqlTaskArchive: TaskArchive, writer: XStream, exportPath: String): (String, ArchivedTask) => Unit = {
    case (path, task) =>
      // This call sits outside the Try, so an exception here escapes the per-task function.
      patchPhaseContainer(task)
      val exporter = new TaskExporter(exportPath, writer)
      Try(exporter.exportTask(task)(msg => logger.debug(msg))) match {
        case Success(r) =>
          logger.debug(s"Successfully exported task ${task.getId}")
          jcrTaskArchive.updateMigrationStatus(path, EXPORTED)
        // Status is left as FAILED_TO_INSERT, so a later export run selects the task again.
        case Failure(e) =>
          logger.warn(s"Failed to export task ${task.getId} due to $e")
      }
  }
}

case object DeletionPhase extends MigrationPhase {
  val name = "delete"

  override def phaseSettings: MigrationSettings => PhaseSettings = _.deleteSettings

  override def nextPhase: Option[MigrationPhase] = None

  override val requiredMigrationStatus: List[MigrationStatus] = List(EXPORTED, MIGRATED)

  override def processTask(jcrTaskArchive: JcrTaskArchive, sqlTaskArchive: TaskArchive, writer: XStream, exportPath: String): (String, ArchivedTask) => Unit = {
    case (path, task) =>
      Try(jcrTaskArchive.purgeTaskByPath(path)) match {
        case Success(r) =>
          logger.debug(s"Successfully purged task ${path}")
        case Failure(e) =>
          logger.warn(s"Failed to purge task ${path} due to $e")
          // No phase lists FAILED_TO_DELETE among its required statuses, so this phase will not
          // select such a task again.
          jcrTaskArchive.updateMigrationStatus(path, FAILED_TO_DELETE)
      }
  }
}
