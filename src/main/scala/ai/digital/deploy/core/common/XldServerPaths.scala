package ai.digital.deploy.core.common

import java.io.File

import com.torrotro.deployit.{XldServerPaths => Paths}

/** The server home's paths, relative to the working directory. */
object XldServerPaths {
  def CENTRAL_CONFIG_FOLDER: File = Paths.CENTRAL_CONFIG_FOLDER
  def TYPE_DEFAULTS: File = Paths.TYPE_DEFAULTS
  def DEFAULT_CENTRAL_CONFIG_VERSION_FILE: File = Paths.DEFAULT_CENTRAL_CONFIG_VERSION_FILE
}
