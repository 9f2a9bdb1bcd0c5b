/*
 * DeployitException as a case class, passing its message straight to the parent constructor.
 */
package com.torrotro.deployit.plugin.stitch.service

import com.torrotro.deployit.engine.spi.exception.DeployitException

case class StitchConditionFailedException(msg: String) extends DeployitException(msg)
