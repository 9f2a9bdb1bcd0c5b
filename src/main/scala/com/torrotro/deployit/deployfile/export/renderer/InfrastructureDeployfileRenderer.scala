/*
 * Renders a container as an infrastructure block labelled with its type and name. The block's body
 * is the container's own properties followed by each child. Children are found through
 * withChildren and rendered by the injected default renderer.
 */
package com.torrotro.deployit.deployfile.export.renderer

import com.torrotro.deployit.deployfile.export.StandardDeployfileRenderer
import com.torrotro.deployit.deployfile.export.printer.StandardPrinter._
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer
import com.torrotro.deployit.repository.RepositoryService
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class InfrastructureDeployfileRenderer(@Autowired override val repositoryService: RepositoryService,
                                       @Autowired() defaultRenderer: StandardDeployfileRenderer)
  extends BaseTypedCiDeployfileRenderer[BaseContainer] with ParentDeployfileRenderer {

  override def renderTyped(ci: BaseContainer): String = {
    printInfraStructure(ci.getType.toString, ci.getName) {
      (renderProperties(allProps(ci), ci) :: renderChildren(ci)).mkString("\n")
    }
  }

  def renderChildren(ci: ConfigurationItem): List[String] = {
    withChildren(ci).map(defaultRenderer.render).toList
  }
}
