/*
 * Moves archived tasks from the JCR archive to the SQL archive in phases, as an Akka actor that
 * changes behaviour with become. A StartMigration message first checks that the JCR archive holds
 * at least one task. If it does, the actor enters migrationJob at PrepareForRetryPhase with job
 * number 0 and sends itself ScheduleMigration, which creates a batch actor and hands it to the
 * scheduler under a cron trigger. A finished phase, changed settings or a new StartMigration
 * cancels the current job, increments the job number and schedules again. After the last phase the
 * actor waits in migrationDone until the next StartMigration.
 */
package com.torrotro.deployit.migration

import akka.actor._
import com.thoughtworks.xstream.XStream
import com.torrotro.deployit.migration.BatchProcessor.ProcessBatch
import com.torrotro.deployit.migration.MigrationSupervisor.{MigrationPhaseDone, ScheduleMigration, migrationJobId}
import com.torrotro.deployit.task.archive.TaskArchive
import com.torrotro.deployit.task.archive.jcr.{JcrArchivedTaskSearchParameters, JcrTaskArchive}
import com.torrotro.xlplatform.scheduler.Scheduler.Messages.{CancelJob, ScheduleJob}
import com.torrotro.xlplatform.scheduler.{ActorJob, CronTrigger, SchedulerActorSystem}

object MigrationSupervisor {

  case class StartMigration(settings: MigrationSettings, databaseUrl: String)

  case object ScheduleMigration

  /**
   * Putting the job number in the id gives every reschedule a new id. For example, phase name X
   * with job 3 gives JCR-to-SQL-migration-job-X-3. The same id names the child actor that cancel
   * stops.
   */
  def migrationJobId(phase: MigrationPhase, jobNr: Int) = s"JCR-to-SQL-migration-job-${phase.name}-$jobNr"

  case object MigrationPhaseDone

  /**
   * When batchMigrator is None, defaultBatchMigrator is used, which creates the batch actor as a
   * child of this supervisor.
   */
  def props(jcrTaskArchive: JcrTaskArchive, sqlTaskArchive: TaskArchive, writer: XStream,
            scheduler: ActorRef = SchedulerActorSystem.scheduler, batchMigrator: Option[BatchMigratorCreator] = None) =
    Props(new MigrationSupervisor(jcrTaskArchive, sqlTaskArchive, writer, scheduler, batchMigrator))
}

class MigrationSupervisor(jcrTaskArchive: JcrTaskArchive, sqlTaskArchive: TaskArchive, writer: XStream,
                          scheduler: ActorRef, batchMigrator: Option[BatchMigratorCreator])
  extends Actor with ActorLogging {

  import context._

  def defaultBatchMigrator(settings: MigrationSettings, phase: MigrationPhase, jobNr: Int): ActorRef = {
    val batchProcessProps = BatchProcessor.phaseProps((ctx, props) => ctx.actorOf(props), phase, settings,
      jcrTaskArchive, sqlTaskArchive, writer)
    // The child is named with the job id, so cancel can find it through child(jobname).
    actorOf(batchProcessProps, migrationJobId(phase, jobNr))
  }

  override def receive: Receive = receiveSettings

  /**
   * Asks for one page of size one, only to learn whether any archived task exists. Any exception
   * returns true, so a failed check still starts the migration.
   */
  private def shouldMigrate: Boolean = {
    try {
      val searchParams = new JcrArchivedTaskSearchParameters(); searchParams.showPage(0, 1)
      jcrTaskArchive.searchTasks(searchParams).size() > 0
    } catch {
      case e: Exception =>
        log.error(e, "Exception while detecting archived tasks - starting migration, just to be sure")
        true
    }
  }

  def receiveSettings: Receive = {
    case MigrationSupervisor.StartMigration(settings, databaseUrl) =>
      if (shouldMigrate) {
        log.info(s"Migrating to database: $databaseUrl")
        // become runs before the self-send, so ScheduleMigration reaches migrationJob;
        // receiveSettings would only log a warning for it.
        become(migrationJob(0, PrepareForRetryPhase, settings))
        self ! ScheduleMigration
      } else {
        log.info("No JCR archived tasks found - not starting migration process")
      }
    case other =>
      log.warning(s"Cannot process msg [$other] before receiving settings")
  }

  def migrationJob(jobNr: Int, phase: MigrationPhase, settings: MigrationSettings): Receive = {
    case ScheduleMigration =>
      // Uses the injected creator or defaultBatchMigrator and calls it with the current settings,
      // phase and job number.
      val batchMigrateActor = batchMigrator.getOrElse(defaultBatchMigrator _)(settings, phase, jobNr)
      val job = ActorJob(migrationJobId(phase, jobNr), batchMigrateActor, ProcessBatch)

      scheduler ! ScheduleJob(job, CronTrigger(phase.schedule(settings)))

    case MigrationSettingsChanged =>
      cancel(phase, jobNr)
      // The incremented job number gives a new job id, so the new child's name cannot clash with
      // the old child, which may still be stopping.
      become(migrationJob(jobNr + 1, phase, settings))
      self ! ScheduleMigration

    case MigrationPhaseDone =>
      log.info(s"Migration: $phase is done")
      cancel(phase, jobNr)
      phase.nextPhase match {
        case Some(nextPhase) =>
          log.info(s"Scheduling next migration phase: $nextPhase")
          become(migrationJob(jobNr + 1, nextPhase, settings))
          self ! ScheduleMigration

        case None =>
          log.info("Migration process completed.")
          become(migrationDone(jobNr))
      }

    case MigrationSupervisor.StartMigration(newSettings, _) =>
      cancel(phase, jobNr)
      // Restarts from PrepareForRetryPhase with the new settings, leaving the current phase
      // unfinished.
      become(migrationJob(jobNr + 1, PrepareForRetryPhase, newSettings))
      self ! ScheduleMigration
  }

  def migrationDone(jobNr: Int): Receive = {
    case MigrationSupervisor.StartMigration(newSettings, _) =>
      become(migrationJob(jobNr + 1, PrepareForRetryPhase, newSettings))
      self ! ScheduleMigration
    case x =>
      log.info(s"Migration is done - I don't care about $x")
  }

  /**
   * Cancels the scheduled job and stops the matching child, if one exists; both are found by the
   * same job id.
   */
  def cancel(phase: MigrationPhase, jobNr: Int): Unit = {
    val jobname = migrationJobId(phase, jobNr)
    log.info(s"Canceling job $jobname")
    scheduler ! CancelJob(jobname)
    child(jobname).foreach(_ ! PoisonPill)
  }
}
