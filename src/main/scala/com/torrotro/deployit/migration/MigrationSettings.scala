/*
 * Holds the runtime-tunable settings for the four archived-task migration phases (prepare-retry,
 * insert, delete and export) and exposes them as Spring JMX attributes. Each phase owns one
 * mutable PhaseSettings instance. Each getter reads a field from it. Each setter checks or clamps
 * its input, changes the field in place through notify, and then publishes
 * MigrationSettingsChanged on EventBusHolder. Code inside the package reaches a phase's settings
 * through forPhase or the private fields. restartMigration publishes RestartMigration and changes
 * no settings.
 */
package com.torrotro.deployit.migration

import com.torrotro.deployit.event.EventBusHolder
import com.torrotro.deployit.migration.Migration.RestartMigration
import org.springframework.jmx.export.annotation.{ManagedAttribute, ManagedOperation, ManagedResource}
import org.springframework.scheduling.support.CronSequenceGenerator

import scala.concurrent.duration._
import scala.util.Try

/**
 * Carries no data, so whoever receives it must read the current values back from the settings
 * object.
 */
case object MigrationSettingsChanged

/**
 * The fields are vars, so setters change this same instance and every holder of a reference sees
 * the new values. The default schedule uses Spring's six-field cron format with seconds first, so
 * "0 * * * * *" fires at second 0 of every minute.
 */
case class PhaseSettings(var schedule: String = "0 * * * * *",
                         var subBatchQueryLimit: Int = 100,
                         var batchTimeout: FiniteDuration = 50.seconds,
                         var sleepBetweenSubBatches: FiniteDuration = 100.millis,
                         var exportPath: String = "export")

object MigrationSettings {
  /**
   * Each default argument builds a new PhaseSettings on every call, so phases share nothing by
   * default. If a caller passes one instance for two phases, a setter for one phase also changes
   * the other.
   */
  def apply(prepRetrySettings: PhaseSettings = PhaseSettings(), insertSettings: PhaseSettings = PhaseSettings(),
            deleteSettings: PhaseSettings = PhaseSettings(), exportSettings: PhaseSettings = PhaseSettings()): MigrationSettings = {
    // Fields are assigned after construction instead of through notify, so building settings here
    // publishes no MigrationSettingsChanged.
    val result = new MigrationSettings
    result.prepRetrySettings = prepRetrySettings
    result.insertSettings = insertSettings
    result.deleteSettings = deleteSettings
    result.exportSettings = exportSettings
    result
  }
}

/**
 * Spring exports each annotated getter/setter pair below as one read-write JMX attribute under
 * this object name.
 */
@ManagedResource(
  objectName = "com.torrotro.xldeploy.migration:name=MigrationSettings",
  description = "MBean to throttle the archived task migration"
)
class MigrationSettings {

  /**
   * These are package-private, so migration code can read or replace a whole PhaseSettings
   * directly, and doing so publishes no event.
   */
  private[migration] var prepRetrySettings = PhaseSettings()
  private[migration] var insertSettings = PhaseSettings()
  private[migration] var deleteSettings = PhaseSettings()
  private[migration] var exportSettings = PhaseSettings()

  @ManagedOperation(description = "Restart migration, also retrying migration of tasks that failed to insert into SQL")
  def restartMigration(): Unit = {
    // This leaves every PhaseSettings untouched and only asks the migration to restart.
    EventBusHolder.publish(RestartMigration)
  }

  // Applies the change, then announces that the settings changed
  private def notify(action: => Unit): Unit = {
    // action is a by-name parameter, so the mutation runs here, before the publish. If it throws,
    // no change event is sent.
    action
    EventBusHolder.publish(MigrationSettingsChanged)
  }

  /**
   * The phase chooses which of the four fields to return. The result is the live instance, so
   * later setter calls show through it.
   */
  private[migration] def forPhase(phase: MigrationPhase): PhaseSettings = phase.phaseSettings(this)

  @ManagedAttribute(description = "Prepare-retry cron schedule")
  def getPrepRetrySchedule: String = prepRetrySettings.schedule

  @ManagedAttribute(description = "Prepare-retry cron schedule")
  def setPrepRetrySchedule(schedule: String): Unit = {
    // The CronSequenceGenerator constructor throws on an expression it cannot parse, and Try turns
    // that into a failure. An invalid schedule is then dropped silently: the old value stays, no
    // event goes out, and the JMX caller gets no error.
    if (Try(new CronSequenceGenerator(schedule)).isSuccess)
      notify {
        prepRetrySettings.schedule = schedule
      }
  }

  @ManagedAttribute(description = "How many archived tasks to query as a sub-batch for prepare-retry in one go")
  def getPrepRetryQueryLimit: Int = prepRetrySettings.subBatchQueryLimit

  @ManagedAttribute(description = "How many archived tasks to query as a sub-batch for prepare-retry in one go")
  def setPrepRetryQueryLimit(limit: Int): Unit = {
    notify {
      // This clamps the limit to at least 1, so 0 or -5 becomes 1 and 250 stays 250.
      prepRetrySettings.subBatchQueryLimit = math.max(1, limit)
    }
  }

  @ManagedAttribute(description = "Max time a prepare-retry batch is allowed to process (seconds)")
  def getPrepRetryBatchTimeout_secs: Int = prepRetrySettings.batchTimeout.toSeconds.toInt

  @ManagedAttribute(description = "Max time a prepare-retry batch is allowed to process (seconds)")
  def setPrepRetryBatchTimeout_secs(timeout: Int): Unit = {
    notify {
      // Negative input becomes zero, so -10 is stored as 0.seconds and 50 as 50.seconds.
      prepRetrySettings.batchTimeout = math.max(0, timeout).seconds
    }
  }

  @ManagedAttribute(description = "How many ms to wait between prepare-retry sub-batches")
  def getPrepRetrySleepBetweenSubbatches_ms: Int = prepRetrySettings.sleepBetweenSubBatches.toMillis.toInt

  @ManagedAttribute(description = "How many ms to wait between prepare-retry sub-batches")
  def setPrepRetrySleepBetweenSubbatches_ms(sleep: Int): Unit = {
    notify {
      prepRetrySettings.sleepBetweenSubBatches = math.max(0, sleep).millis
    }
  }

  @ManagedAttribute(description = "Insertion cron schedule")
  def getInsertSchedule: String = insertSettings.schedule

  @ManagedAttribute(description = "Insertion cron schedule")
  def setInsertSchedule(schedule: String): Unit = {
    // This uses the same parse check as the prepare-retry schedule, so a rejected expression
    // leaves the insert schedule unchanged and publishes nothing.
    if (Try(new CronSequenceGenerator(schedule)).isSuccess)
      notify {
        insertSettings.schedule = schedule
      }
  }

  @ManagedAttribute(description = "How many archived tasks to query as a sub-batch for insertion in one go")
  def getInsertQueryLimit: Int = insertSettings.subBatchQueryLimit

  @ManagedAttribute(description = "How many archived tasks to query as a sub-batch for insertion in one go")
  def setInsertQueryLimit(limit: Int): Unit = {
    notify {
      // The insert limit is also at least 1, so a request of 0 is stored as 1.
      insertSettings.subBatchQueryLimit = math.max(1, limit)
    }
  }

  @ManagedAttribute(description = "Max time an insertion batch is allowed to process (seconds)")
  def getInsertBatchTimeout_secs: Int = insertSettings.batchTimeout.toSeconds.toInt

  @ManagedAttribute(description = "Max time an insertion batch is allowed to process (seconds)")
  def setInsertBatchTimeout_secs(timeout: Int): Unit = {
    notify {
      // A negative insert timeout is stored as zero seconds.
      insertSettings.batchTimeout = math.max(0, timeout).seconds
    }
  }

  @ManagedAttribute(description = "How many ms to wait between insertion sub-batches")
  def getInsertSleepBetweenSubbatches_ms: Int = insertSettings.sleepBetweenSubBatches.toMillis.toInt

  @ManagedAttribute(description = "How many ms to wait between insertion sub-batches")
  def setInsertSleepBetweenSubbatches_ms(sleep: Int): Unit = {
    notify {
      insertSettings.sleepBetweenSubBatches = math.max(0, sleep).millis
    }
  }

  @ManagedAttribute(description = "Deletion cron schedule")
  def getDeleteSchedule: String = deleteSettings.schedule

  @ManagedAttribute(description = "Deletion cron schedule")
  def setDeleteSchedule(schedule: String): Unit = {
    // An unparseable deletion schedule is ignored without an event.
    if (Try(new CronSequenceGenerator(schedule)).isSuccess)
      notify {
        deleteSettings.schedule = schedule
      }
  }

  @ManagedAttribute(description = "How many archived tasks to query as a sub-batch for deletion in one go")
  def getDeleteQueryLimit: Int = deleteSettings.subBatchQueryLimit

  @ManagedAttribute(description = "How many archived tasks to query as a sub-batch for deletion in one go")
  def setDeleteQueryLimit(limit: Int): Unit = {
    notify {
      // The deletion limit is clamped to at least 1.
      deleteSettings.subBatchQueryLimit = math.max(1, limit)
    }
  }

  @ManagedAttribute(description = "Max time a deletion batch is allowed to process (seconds)")
  def getDeleteBatchTimeout_secs: Int = deleteSettings.batchTimeout.toSeconds.toInt

  @ManagedAttribute(description = "Max time a deletion batch is allowed to process (seconds)")
  def setDeleteBatchTimeout_secs(timeout: Int): Unit = {
    notify {
      // A negative deletion timeout becomes 0.seconds.
      deleteSettings.batchTimeout = math.max(0, timeout).seconds
    }
  }

  @ManagedAttribute(description = "How many ms to wait between deletion sub-batches")
  def getDeleteSleepBetweenSubbatches_ms: Int = deleteSettings.sleepBetweenSubBatches.toMillis.toInt

  @ManagedAttribute(description = "How many ms to wait between deletion sub-batches")
  def setDeleteSleepBetweenSubbatches_ms(sleep: Int): Unit = {
    notify {
      // A negative sleep becomes 0.millis, so sub-batches run with no pause between them.
      deleteSettings.sleepBetweenSubBatches = math.max(0, sleep).millis
    }
  }

  @ManagedAttribute(description = "Export cron schedule")
  def getExportTaskSchedule: String = exportSettings.schedule

  @ManagedAttribute(description = "Export cron schedule")
  def setExportTaskSchedule(schedule: String): Unit = {
    // The export schedule is only replaced when CronSequenceGenerator accepts it.
    if (Try(new CronSequenceGenerator(schedule)).isSuccess)
      notify {
        exportSettings.schedule = schedule
      }
  }

  @ManagedAttribute(description = "How many archived tasks to query as a sub-batch for Export in one go")
  def getExportTaskQueryLimit: Int = exportSettings.subBatchQueryLimit

  @ManagedAttribute(description = "How many archived tasks to query as a sub-batch for Export in one go")
  def setExportTaskQueryLimit(limit: Int): Unit = {
    notify {
      // The export limit is clamped to at least 1, so -3 becomes 1.
      exportSettings.subBatchQueryLimit = math.max(1, limit)
    }
  }

  @ManagedAttribute(description = "Max time a Export batch is allowed to process (seconds)")
  def getExportTaskBatchTimeout_secs: Int = exportSettings.batchTimeout.toSeconds.toInt

  @ManagedAttribute(description = "Max time a Export batch is allowed to process (seconds)")
  def setExportTaskBatchTimeout_secs(timeout: Int): Unit = {
    notify {
      // A negative export timeout is stored as zero seconds.
      exportSettings.batchTimeout = math.max(0, timeout).seconds
    }
  }

  @ManagedAttribute(description = "Path where to export tasks to")
  def getExportTaskExportPath: String = exportSettings.exportPath

  @ManagedAttribute(description = "Path where to export tasks to")
  def setExportTaskExportPath(path: String): Unit = {
    notify {
      // The path is stored exactly as given, with no check, and the change event is published for
      // any string.
      exportSettings.exportPath = path
    }
  }

  @ManagedAttribute(description = "How many ms to wait between export sub-batches")
  def getExportTaskSleepBetweenSubbatches_ms: Int = exportSettings.sleepBetweenSubBatches.toMillis.toInt

  @ManagedAttribute(description = "How many ms to wait between export sub-batches")
  def setExportTaskSleepBetweenSubbatches_ms(sleep: Int): Unit = {
    notify {
      // The export sleep is clamped at zero like the other phases, so 250 is stored as 250.millis
      // and -1 as 0.millis.
      exportSettings.sleepBetweenSubBatches = math.max(0, sleep).millis
    }
  }
}
