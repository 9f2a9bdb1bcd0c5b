/*
 * RuleProcessor repository; Spring Data derives each extra query from its method name.
 */
package com.torrotro.deployit.plugin.stitch.dao.jpa.processor

import java.util.{UUID, List => JavaList}

import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.TransactionalStitchRepository
import com.torrotro.deployit.plugin.stitch.model.processor.RuleProcessor
import com.torrotro.deployit.plugin.stitch.model.specification.Rule
import org.springframework.stereotype.Repository

@Repository
@TransactionalStitchRepository
trait RuleProcessorRepository extends JpaBaseProcessorRepository[RuleProcessor] {
  /**
   * Returns processors whose rule is in the given list of Rule entities.
   */
  def findAllByRuleIn(ruleIds: JavaList[Rule]): JavaList[RuleProcessor]

  def findAllByRuleId(ruleId: UUID): JavaList[RuleProcessor]
  /**
   * Rule_BranchName steps into the rule property, so deletion matches rule.branchName and sourceId
   * together.
   */
  def deleteByRule_BranchNameAndSourceId(branchName: String, sourceId: Int): Unit
}
