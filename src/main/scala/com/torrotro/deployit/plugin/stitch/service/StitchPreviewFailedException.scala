package com.torrotro.deployit.plugin.stitch.service

import com.torrotro.deployit.engine.spi.exception.DeployitException

/** A Stitch preview or dry run could not be produced. */
class StitchPreviewFailedException(message: String) extends DeployitException(message)
