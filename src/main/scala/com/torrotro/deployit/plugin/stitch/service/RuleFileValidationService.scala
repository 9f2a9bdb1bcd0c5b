/*
 * Declares three checks on a new-rules-file request. Each returns Unit, so a rejection can only
 * come out some way other than a return value, such as a thrown exception.
 */
package com.torrotro.deployit.plugin.stitch.service

import com.torrotro.deployit.core.rest.dto.NewRulesFileDTO

trait RuleFileValidationService {
  def validateNewRuleFile(newRulesFileDTO: NewRulesFileDTO): Unit

  def validateNewRuleFileContent(newRulesFileDTO: NewRulesFileDTO): Unit

  def validateUpdatedRuleFileContent(newRulesFileDTO: NewRulesFileDTO): Unit
}
