/*
 * Mixin that sends processor output to debug logging and errors to error logging; both error
 * overloads share one private method.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.processor.logger

import grizzled.slf4j.Logging

trait ProcessorLogger extends Logging {
  /**
   * stripSuffix removes only one trailing newline, so "a\n\n" is logged as "a\n".
   */
  def logOutput(output: String): Unit = logger.debug(output.stripSuffix("\n"))

  def logError(error: String): Unit = logErrorRaw(error, None)

  def logError(error: String, t: Throwable): Unit = logErrorRaw(error, Some(t))

  private def logErrorRaw(error: String, t: Option[Throwable]): Unit = t match {
    case Some(thr) => logger.error(error, thr)
    case None => logger.error(error)
  }
}
