/*
 * Spring Data repository for RuleCondition keyed by UUID that maps add to save and declares a
 * delete query derived from its name.
 */
package com.torrotro.deployit.plugin.stitch.dao.jpa

import java.util.UUID

import com.torrotro.deployit.plugin.stitch.dao.RuleConditionRepository
import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.TransactionalStitchRepository
import com.torrotro.deployit.plugin.stitch.model.RuleCondition
import org.springframework.data.jpa.repository.{JpaRepository, JpaSpecificationExecutor}
import org.springframework.stereotype.Repository

@Repository
@TransactionalStitchRepository
trait JpaRuleConditionRepository extends RuleConditionRepository with JpaRepository[RuleCondition, UUID] with JpaSpecificationExecutor[RuleCondition] {
  override def add(ruleCondition: RuleCondition): RuleCondition = save(ruleCondition)

  /**
   * Rule_BranchName follows the rule association to its branchName, while SourceId is the
   * condition's own column, and the arguments follow that order.
   */
  def deleteByRule_BranchNameAndSourceId(branchName: String, sourceId: Int): Unit
}
