/*
 * Contract for checking stitch definition file formatting, rule existence and loaded rules.
 * validateLoadedRules returns a LazyList of definitions and may throw
 * RepositoryCrawler.StitchRepositoryLoadException.
 */
package com.torrotro.deployit.plugin.stitch.service

import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.{RepositoryCrawler, StitchDefinitionsWithContent}

trait ValidationService {

  def validateFileFormatting(filePath: String) : Unit

  def validateRuleExist(stitchDefinitionsWithFile : StitchDefinitionsWithContent) : Unit

  @throws(classOf[RepositoryCrawler.StitchRepositoryLoadException])
  def validateLoadedRules(stitchDefinitionsWithFile : LazyList[StitchDefinitionsWithContent]) : LazyList[StitchDefinitionsWithContent]

}
