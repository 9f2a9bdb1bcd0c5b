/*
 * Error raised for an unrecognised output type name, quoting that name in its message.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.format.output

import com.torrotro.deployit.engine.spi.exception.DeployitException

case class UnknownOutputTypeException(`type`: String) extends DeployitException(s"Unknown output type: ${`type`}")
