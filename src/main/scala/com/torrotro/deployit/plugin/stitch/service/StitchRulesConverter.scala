/*
 * Declares conversion of YAML text into Stitch definitions with their content.
 */
package com.torrotro.deployit.plugin.stitch.service

import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.StitchDefinitionsWithContent

trait StitchRulesConverter {
  def convert(yaml: String): StitchDefinitionsWithContent
}
