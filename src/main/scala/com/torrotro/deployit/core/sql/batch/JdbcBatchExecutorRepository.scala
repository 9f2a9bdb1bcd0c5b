/*
 * Sends commands to JDBC in batches, one batch for each run of consecutive commands that share the
 * same SQL text. A command with different SQL starts a new batch, so commands A, A, B, A become
 * three batches. The result holds one update-count array per batch, in order.
 */
package com.torrotro.deployit.core.sql.batch

import java.sql.PreparedStatement

import org.springframework.jdbc.core.{BatchPreparedStatementSetter, JdbcTemplate}

import scala.jdk.CollectionConverters._

/** Runs each run of consecutive commands with the same statement as one JDBC batch, in order; the update counts per batch. */
class JdbcBatchExecutorRepository(jdbcTemplate: JdbcTemplate) extends BatchExecutorRepository {
  override def execute(commands: Iterable[BatchCommandWithArgs]): Iterable[Array[Int]] =
    runs(commands).map { case (sql, run) => jdbcTemplate.batchUpdate(sql, run.map(_.args).asJava) }

  override def executeWithSetter(commands: Iterable[BatchCommandWithSetter]): Iterable[Array[Int]] =
    runs(commands).map { case (sql, run) => jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter {
      // The i-th placeholder set of the batch is bound from the run's i-th command.
      override def setValues(ps: PreparedStatement, i: Int): Unit = run(i).args.setValues(ps)
      override def getBatchSize: Int = run.size
    }) }

  private def runs[C <: BatchCommand[_]](commands: Iterable[C]): Vector[(String, Vector[C])] =
    commands.foldLeft(Vector.empty[(String, Vector[C])]) {
      // If the command's SQL equals that of the last run, the command is appended to that run.
      // Otherwise the next case starts a new run.
      case (done :+ ((sql, run)), c) if c.sql == sql => done :+ (sql -> (run :+ c))
      case (done, c) => done :+ (c.sql -> Vector(c))
    }
}
