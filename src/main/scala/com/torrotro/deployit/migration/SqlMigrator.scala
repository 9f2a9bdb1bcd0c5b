/*
 * Copies archived tasks into an SQL-backed task archive, filling in missing control-task metadata
 * before each copy.
 */
package com.torrotro.deployit.migration

import com.torrotro.deployit.task.archive.{ArchivedTask, TaskArchive}
import grizzled.slf4j.Logging
import org.joda.time.format.DateTimeFormat

import scala.util.{Failure, Success, Try}

class SqlMigrator(private val sqlTaskArchive: TaskArchive) extends Logging {

  def migrateArchiveTask(task: ArchivedTask): Unit = {
    fillMissingControlTaskData(task)
    // A successful lookup means the task is already stored. Any failure from getTask is taken to
    // mean it is absent, so the task is archived. A rerun therefore skips tasks that were already
    // migrated.
    Try(sqlTaskArchive.getTask(task.getId)) match {
      case Success(_) =>
        logger.debug(s"task ${task.getId} already migrated to sql")
      case Failure(_) =>
        sqlTaskArchive.archive(task)
    }
  }

  def fillMissingControlTaskData(task: ArchivedTask): Unit = {
    val metadata = task.getMetadata
    // Only CONTROL tasks are patched. A missing name becomes the fixed text plus the start date as
    // yyyy-MM-dd. The name is filled before the target CI, so the second log line shows it.
    if (metadata.get("taskType").equals("CONTROL")) {
      if (metadata.get("taskName") == null) {
        val name = s"Unknown control task, ${task.getStartDate.toString(DateTimeFormat.forPattern("yyyy-MM-dd"))}"
        logger.info(s"Fixing unnamed control task ${task.getId} to have name: $name")
        metadata.put("taskName", name)
      }
      if (metadata.get("controlTaskTargetCI") == null) {
        val dummyName = "(Unknown CI)"
        logger.info(s"Fixing control task ${task.getId} (${metadata.get("taskName")}) with missing target CI property to point to '$dummyName'")
        metadata.put("controlTaskTargetCI", dummyName)
      }
    }
  }
}
