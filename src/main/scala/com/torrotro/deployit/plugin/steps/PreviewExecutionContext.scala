/*
 * Collects logged output and error messages in memory instead of passing them anywhere else. It
 * hands back a stub task, ignores attribute writes and throws UnsupportedOperationException for
 * attribute reads, the repository and the inspection context.
 */
package com.torrotro.deployit.plugin.steps

import java.util
import java.util.{Collections, UUID}
import com.torrotro.deployit.plugin.api.flow.{ITask, ExecutionContext}

class PreviewExecutionContext extends ExecutionContext {

  /**
   * Messages are prepended with ::=, so both lists hold the newest message first.
   */
  var errors = List[String]()
  var stdout = List[String]()

  private val task = new ITask {
    // A fresh random UUID is made on each call, so two calls give different ids.
    def getId: String = UUID.randomUUID.toString

    def getUsername: String = null

    def getMetadata: util.Map[String, String] = Collections.emptyMap[String, String]()
  }

  override def logOutput(output: String) {
    stdout ::= output
  }

  override def logError(error: String, t: Throwable) {
    // Only the message is recorded; the Throwable is dropped.
    errors ::= error
  }

  override def logError(error: String): Unit = {
    errors ::= error
  }

  override def getAttribute(name: String): Nothing = throw new UnsupportedOperationException

  override def setAttribute(name: String, value: Any): Unit = return

  override def getRepository(): Nothing = throw new UnsupportedOperationException

  override def getInspectionContext(): Nothing = throw new UnsupportedOperationException

  override def getTask(): ITask = task
}
