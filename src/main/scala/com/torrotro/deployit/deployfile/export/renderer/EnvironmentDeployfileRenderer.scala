/*
 * Renders an Environment as an environment block named after it, whose body holds all of its
 * properties rendered through renderProperties.
 */
package com.torrotro.deployit.deployfile.export.renderer

import com.torrotro.deployit.deployfile.export.printer.StandardPrinter._
import com.torrotro.deployit.plugin.api.udm.Environment
import org.springframework.stereotype.Component

@Component
class EnvironmentDeployfileRenderer extends BaseTypedCiDeployfileRenderer[Environment] {

  override def renderTyped(ci: Environment): String =
    printEnvironmentStructure(ci.getName) {
      renderProperties(allProps(ci), ci)
    }

}
