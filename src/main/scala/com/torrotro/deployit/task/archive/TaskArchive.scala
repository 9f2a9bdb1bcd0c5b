package com.torrotro.deployit.task.archive

import java.util.stream.{Stream => JStream}

import com.torrotro.deployit.engine.api.execution.TaskWithBlock
import com.torrotro.deployit.task.ArchivedTaskSearchParameters

/** Where ended tasks are kept, to be read, searched and purged. */
trait TaskArchive {
  def archive(task: TaskWithBlock): Unit
  /** A reader of the archived task; TaskNotFoundException when there is none. */
  def getTask(taskId: String): TaskReader
  /** Readers of the matching tasks; with streaming the tasks are read as the stream is consumed, otherwise all at once. */
  def searchForTasks(parameters: ArchivedTaskSearchParameters, streaming: Boolean): JStream[TaskReader]
  def countTotalResults(parameters: ArchivedTaskSearchParameters): Int
  def purgeTask(taskId: String): Unit
  def markTaskAsRolledBack(taskId: String): Unit
}

/** An archived task, read in full, without its steps, or in parts. */
trait TaskReader extends sql.TaskReader with AutoCloseable {
  override def close(): Unit = reader.close()
}
