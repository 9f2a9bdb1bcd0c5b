package com.torrotro.deployit.util

/** Runs the block on the resource and closes the resource afterwards, also when the block fails. */
object TryWith {
  def apply[C <: AutoCloseable, R](resource: => C)(block: C => R): R = scala.util.Using.resource(resource)(block)
}
