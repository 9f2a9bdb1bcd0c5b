/*
 * Sets the contract for turning a context map into a format string and the exception raised when
 * that fails.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.format

import com.torrotro.deployit.engine.spi.exception.DeployitException

object FormatResolver {
  case class CannotResolveArtifactFormatException(message: String) extends DeployitException(message)
}

trait FormatResolver {
  def resolve(context: Map[String, Any]): String
}
