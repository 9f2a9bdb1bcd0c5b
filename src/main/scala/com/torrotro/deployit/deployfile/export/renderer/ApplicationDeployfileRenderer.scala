/*
 * Renders an application as one package block per child from withChildren, joined by newlines.
 * Each child is rendered by the injected default renderer and wrapped by printPackageStructure
 * with a keyword, the child's name and the application's name.
 */
package com.torrotro.deployit.deployfile.export.renderer

import com.torrotro.deployit.deployfile.export.StandardDeployfileRenderer
import com.torrotro.deployit.deployfile.export.printer.StandardPrinter._
import com.torrotro.deployit.plugin.api.udm.Application
import com.torrotro.deployit.repository.RepositoryService
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class ApplicationDeployfileRenderer(@Autowired val repositoryService: RepositoryService,
                                    @Autowired defaultRenderer: StandardDeployfileRenderer)
  extends BaseTypedCiDeployfileRenderer[Application] with ParentDeployfileRenderer {

  override def renderTyped(ci: Application): String = {
    // Keys are child type names and values are the keyword for the block. A child whose type name
    // is neither key makes the lookup throw NoSuchElementException.
    val packageNames = Map("DeploymentPackage" -> "deploy", "ProvisioningPackage" -> "provision")

    withChildren(ci).map { child =>
      printPackageStructure(packageNames(child.getType.getName), child.getName, ci.getName)(defaultRenderer.render(child))
    }.mkString("\n")
  }
}
