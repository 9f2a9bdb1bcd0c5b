/*
 * Storage contracts for the Stitch model: namespaces found by name or listed in pages, content
 * files, macro parameters, rule conditions, definitions and sync states. Most deletes are scoped
 * by a source id together with a branch name, so one branch of a source can be replaced without
 * touching the others.
 */
package com.torrotro.deployit.plugin.stitch.dao


import com.torrotro.deployit.plugin.stitch.model._
import com.torrotro.deployit.plugin.stitch.model.parameter.MacroParameter
import org.springframework.data.domain.{Page, Pageable}

trait NamespaceRepository {
  /**
   * None when no namespace has this name.
   */
  def get(name: String): Option[Namespace]
  def list(pageable: Pageable): Page[Namespace]
  def listByNamePattern(namePattern: String, pageable: Pageable): Page[Namespace]
  def add(namespace: Namespace): Namespace
  def remove(namespace: Namespace): Unit
}

trait ContentRepository {
  def add(stitchContent: StitchContent): StitchContent
  /**
   * Unlike the macro-parameter and rule-condition deletes, this one takes sourceId first and
   * branchName second.
   */
  def deleteBySourceIdAndBranchName(sourceId: Int, branchName: String): Unit
}

trait MacroParameterRepository {
  def add(parameter: MacroParameter): MacroParameter
  def deleteByMacro_BranchNameAndSourceId(branchName: String, sourceId: Int): Unit
}

trait RuleConditionRepository {
  def add(ruleCondition: RuleCondition): RuleCondition
  def deleteByRule_BranchNameAndSourceId(branchName: String, sourceId: Int): Unit
}

trait StitchDefinitionRepository {
  def add(definition: StitchDefinition): StitchDefinition
  def existsByNamespace(namespace: Namespace): Boolean
  def deleteBySourceIdAndBranchName(sourceId: Int, branchName: String): Unit
  /**
   * Gives a plain list, which is empty when nothing matches.
   */
  def getBySourceIdAndBranchName(sourceId: Int, branchName: String): List[StitchDefinition]
  def getDistinctBranchNamesForSourceId(sourceId: Int): List[String]
}

/** Sync states per source and branch (None: the main branch). */
trait SourceSyncStateRepository {
  def getBySourceIdAndBranchNameForWrite(sourceId: Int, branchName: Option[String]): Option[SourceSyncState]
  def getBySourceId(sourceId: Int): Option[SourceSyncState]
  def findAllBySourceId(sourceId: Int): List[SourceSyncState]
  /**
   * A branchName of None selects the main branch's state.
   */
  def getBySourceIdAndBranchName(sourceId: Int, branchName: Option[String]): Option[SourceSyncState]
  def add(syncState: SourceSyncState): SourceSyncState
  def removeBySourceId(sourceId: Int): Unit
  def list(): List[SourceSyncState]
  def findAllBranchesBySourceId(sourceId: Int): List[String]
  /**
   * Takes a plain String rather than an Option, so None cannot be used here to select the main
   * branch.
   */
  def removeBySourceIdAndBranchName(sourceId: Int, branchName: String): Unit
}
