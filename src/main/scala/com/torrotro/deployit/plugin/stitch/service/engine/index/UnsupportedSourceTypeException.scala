/*
 * Signals a source type string the index engine cannot handle, naming it in the message.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.index

import com.torrotro.deployit.engine.spi.exception.DeployitException

case class UnsupportedSourceTypeException(`type`: String) extends DeployitException("Unsupported source type: " + `type`)
