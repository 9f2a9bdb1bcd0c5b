/*
 * Renders a container CI as DSL. The printer block is labelled with the CI's type and name. Its
 * body holds the container's properties followed by each direct child, rendered through the
 * default renderer, one per line.
 */
package com.torrotro.deployit.dsl.export.renderer

import com.torrotro.deployit.dsl.export.StandardDslRenderer
import com.torrotro.deployit.dsl.export.printer.StandardPrinter
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer
import com.torrotro.deployit.repository.RepositoryService
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class InfrastructureDslRenderer @Autowired()(override val repositoryService: RepositoryService,
                                             val defaultRenderer: StandardDslRenderer)
  extends BaseTypedCiDslRenderer[BaseContainer] with ParentDslRenderer {

  override def renderTyped(ci: BaseContainer): String = {
    StandardPrinter.printInfraStructure(ci.getType.toString, ci.getName) {
      (renderProperties(ci, allProps(ci)) :: renderChildren(ci)).mkString("\n")
    }
  }

  /**
   * Children of any type are included here, nested ones too, unlike in the directory renderer. A
   * container with no children yields only its property block.
   */
  def renderChildren(ci: ConfigurationItem): List[String] = {
    withChildren(ci).map { x: ConfigurationItem =>
      defaultRenderer.render(x)
    }.toList
  }
}
