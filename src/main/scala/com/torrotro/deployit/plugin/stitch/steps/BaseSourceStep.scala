/*
 * Base for steps acting on stitch sources: it loads the full source from the repository by id and
 * sets the step order to 50.
 */
package com.torrotro.deployit.plugin.stitch.steps

import com.torrotro.deployit.plugin.api.flow.Step
import com.torrotro.deployit.plugin.stitch.model.ci.BaseSource
import com.torrotro.deployit.plugin.stitch.service.StitchServiceHolder

trait BaseSourceStep extends Step {

  def fetchCompleteCi(id: String): BaseSource = StitchServiceHolder.getRepositoryService.read(id).asInstanceOf[BaseSource]

  override def getOrder(): Int = 50
}
