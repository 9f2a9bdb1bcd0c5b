/*
 * Signals that a requested path is absent from a sample; the annotations map it to HTTP 400 and
 * suppress its stack trace.
 */
package com.torrotro.deployit.plugin.service

import com.torrotro.deployit.engine.spi.exception.{DeployitException, HttpResponseCodeResult, SuppressStackTrace}

@HttpResponseCodeResult(statusCode = 400)
@SuppressStackTrace(suppressStackTrace = true)
final case class PathNotFoundException(path: String) extends DeployitException {
  override def getMessage(): String = s"Path '$path' not found in provided sample."
}
