/*
 * Spring Data JPA repositories for processor parameters, keyed by UUID and marked with
 * TransactionalStitchRepository. Generic parameters are saved in one bulk call. Rule and macro
 * parameters are deleted through queries that Spring Data derives from the method names.
 */
package com.torrotro.deployit.plugin.stitch.dao.jpa.parameters

import java.util.UUID

import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.TransactionalStitchRepository
import com.torrotro.deployit.plugin.stitch.model.parameter.{MacroProcessorParameter, ProcessorParameter, RuleProcessorParameter}
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

import scala.jdk.CollectionConverters._

@Repository
@TransactionalStitchRepository
trait ProcessorParameterRepository extends JpaRepository[ProcessorParameter, UUID] {
  /**
   * Converts the Scala list to a Java list and hands it to saveAll in a single call.
   */
  def add(parameters: List[ProcessorParameter]): Unit = saveAll(parameters.asJava)
}

@Repository
@TransactionalStitchRepository
trait RuleProcessorParameterRepository extends JpaRepository[RuleProcessorParameter, UUID] {
  /**
   * The underscores mark processor.rule.branchName as a nested path, and sourceId is the
   * parameter's own field; arguments follow the order of the name.
   */
  def deleteByProcessor_Rule_BranchNameAndSourceId(branchName: String, sourceId: Int): Unit
}

@Repository
@TransactionalStitchRepository
trait MacroProcessorParameterRepository extends JpaRepository[MacroProcessorParameter, UUID] {
  def deleteByProcessor_Macro_BranchNameAndSourceId(branchName: String, sourceId: Int): Unit
}
