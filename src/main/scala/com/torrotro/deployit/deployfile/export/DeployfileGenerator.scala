/*
 * Renders each given directory with the standard renderer, joins the results with newlines, wraps
 * them through StandardPrinter.wrapWithXld and re-indents the whole text with DeployfileFormatter.
 */
package com.torrotro.deployit.deployfile.export

import com.torrotro.deployit.deployfile.export.printer.StandardPrinter
import com.torrotro.deployit.repository.core.Directory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class DeployfileGenerator(@Autowired defaultRenderer: StandardDeployfileRenderer) {

  def generate(cis: List[Directory]): String = {
    val generatedDeployfile = cis map { ci =>
      defaultRenderer.render(ci)
    } mkString "\n"

    DeployfileFormatter.format(StandardPrinter.wrapWithXld(generatedDeployfile))
  }
}
