/*
 * Signals a failed expression evaluation, wrapping its cause as a DeployitException.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.processor.handler

import com.torrotro.deployit.engine.spi.exception.DeployitException

case class StitchPlanningException(th: Throwable, msg: String) extends DeployitException(th, msg)
