/*
 * Error raised for an unrecognised input type name, quoting that name in its message.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.format.input

import com.torrotro.deployit.engine.spi.exception.DeployitException

case class UnknownInputTypeException(`type`: String) extends DeployitException(s"Unknown input type: ${`type`}")
