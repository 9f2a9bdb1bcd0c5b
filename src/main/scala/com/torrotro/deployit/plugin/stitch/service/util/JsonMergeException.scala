package com.torrotro.deployit.plugin.stitch.service.util

import com.torrotro.deployit.engine.spi.exception.DeployitException

/**
 * Exception that signals of some errors when merging JSON object trees
 */
case class JsonMergeException(th: Throwable, msg: String) extends DeployitException(th, msg)
