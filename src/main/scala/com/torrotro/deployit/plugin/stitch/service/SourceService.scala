/*
 * Declares a connection check, given either a connection request or a Git source.
 */
package com.torrotro.deployit.plugin.stitch.service

import com.torrotro.deployit.core.rest.dto.CheckConnectionDTO
import com.torrotro.deployit.plugin.stitch.model.ci.GitSource

trait SourceService {
  def checkConnection(checkConnectionDTO: CheckConnectionDTO): Unit

  def checkConnection(source: GitSource): Unit
}
