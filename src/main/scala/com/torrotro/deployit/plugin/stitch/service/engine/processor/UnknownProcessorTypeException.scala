/*
 * Error raised when a processor type has no handler; its message names the type.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.processor

import com.torrotro.deployit.engine.spi.exception.DeployitException

case class UnknownProcessorTypeException(`type`: String) extends DeployitException("Unknown processor type: " + `type`)
