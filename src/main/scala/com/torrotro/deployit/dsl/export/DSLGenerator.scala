/*
 * Renders each directory with the injected StandardDslRenderer, joins the pieces with newlines,
 * passes them through wrapWithXld, then reindents everything with DslFormatter.
 */
package com.torrotro.deployit.dsl.export

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import com.torrotro.deployit.dsl.export.printer.StandardPrinter._
import com.torrotro.deployit.repository.core.Directory

@Component
class DSLGenerator @Autowired()(defaultRenderer: StandardDslRenderer) {

  def generate(cis: List[Directory]): String = {
    val generatedDsl = cis.map(defaultRenderer.render).mkString("\n")
    DslFormatter.format(wrapWithXld(generatedDsl))
  }
}
