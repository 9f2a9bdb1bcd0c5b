/*
 * Models SQL batch commands whose arguments are either a positional array or a Setter, built
 * through overloaded apply factories, and a repository contract that runs each kind and returns
 * one Int array per batch.
 */
package com.torrotro.deployit.core.sql.batch

import com.torrotro.deployit.core.sql.spring.Setter

trait BatchCommand[A] {
  def sql: String
  def args: A
}

object BatchCommand {
  type Args = Array[AnyRef]
  /**
   * The varargs are copied into an Array[AnyRef]. A call with exactly one Setter resolves to the
   * overload below, because Scala prefers the non-varargs overload.
   */
  def apply(sql: String, args: AnyRef*): BatchCommandWithArgs = BatchCommandWithArgs(sql, args.toArray)
  def apply(sql: String, args: Setter): BatchCommandWithSetter = BatchCommandWithSetter(sql, args)
}

case class BatchCommandWithArgs(sql: String, args: BatchCommand.Args) extends BatchCommand[BatchCommand.Args]
case class BatchCommandWithSetter(sql: String, args: Setter) extends BatchCommand[Setter]

trait BatchExecutorRepository {
  def execute(commands: Iterable[BatchCommandWithArgs]): Iterable[Array[Int]]
  def executeWithSetter(commands: Iterable[BatchCommandWithSetter]): Iterable[Array[Int]]
}
