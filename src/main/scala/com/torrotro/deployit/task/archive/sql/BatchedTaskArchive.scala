/*
 * Adds to the task archive a way to build batch commands from two integer ids and to execute such
 * commands.
 */
package com.torrotro.deployit.task.archive.sql

import com.torrotro.deployit.core.sql.batch.BatchCommandWithArgs
import com.torrotro.deployit.task.archive.TaskArchive

trait BatchedTaskArchive extends TaskArchive {
  def batchUpdateSecureCi(ciId: Integer, securedCi: Integer): List[BatchCommandWithArgs]

  def batchExecute(commands: Iterable[BatchCommandWithArgs])
}
