/*
 * Renders an Environment CI as DSL by placing every property of its type, rendered by
 * renderProperties, inside an environment block named after the CI.
 */
package com.torrotro.deployit.dsl.export.renderer

import com.torrotro.deployit.dsl.export.printer.StandardPrinter
import com.torrotro.deployit.plugin.api.udm.Environment
import org.springframework.stereotype.Component

@Component
class EnvironmentDslRenderer extends BaseTypedCiDslRenderer[Environment] {

  override def renderTyped(ci: Environment): String = {
    StandardPrinter.printEnvironmentStructure(ci.getName) {
      renderProperties(ci, allProps(ci))
    }
  }
}
