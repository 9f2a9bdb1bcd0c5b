/*
 * Deletes everything indexed for one source and branch. The processors and their parameters go
 * first, then rule conditions and rules, macro parameters and macros, and finally stitch
 * definitions and content. After the deletes it drops namespaces that no definition uses any more
 * and evicts the affected macros and macro processors from the cache. `clean` reads the affected
 * rows before deleting anything, because the same queries would find nothing afterwards.
 * `cleanForSource` handles one branch, while `removeForSource` repeats `clean` for every branch
 * recorded for the source; both then flush the entity manager.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.index

import com.torrotro.deployit.plugin.stitch.dao.jpa.parameters.{MacroProcessorParameterRepository, RuleProcessorParameterRepository}
import com.torrotro.deployit.plugin.stitch.dao.jpa.processor.{MacroProcessorRepository, RuleProcessorRepository}
import com.torrotro.deployit.plugin.stitch.dao.jpa.{MacroRepository, RuleRepository}
import com.torrotro.deployit.plugin.stitch.dao.{ContentRepository, MacroParameterRepository, NamespaceRepository, RuleConditionRepository, StitchDefinitionRepository}
import com.torrotro.deployit.plugin.stitch.model.processor.MacroProcessor
import com.torrotro.deployit.plugin.stitch.model.specification.Macro
import com.torrotro.deployit.plugin.stitch.model.Namespace
import com.torrotro.deployit.plugin.stitch.service.CacheService
import grizzled.slf4j.Logging
import javax.persistence.{EntityManager, PersistenceContext}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import scala.jdk.CollectionConverters._

@Service
@Autowired
class DefaultIndexCleaner(stitchDefinitionRepository: StitchDefinitionRepository,
                   ruleRepository: RuleRepository,
                   ruleConditionRepository: RuleConditionRepository,
                   macroRepository: MacroRepository,
                   macroParameterRepository: MacroParameterRepository,
                   ruleProcessorRepository: RuleProcessorRepository,
                   ruleProcessorParameterRepository: RuleProcessorParameterRepository,
                   macroProcessorRepository: MacroProcessorRepository,
                   macroProcessorParameterRepository: MacroProcessorParameterRepository,
                   macroCacheService: CacheService,
                   namespaceRepository: NamespaceRepository,
                   contentRepository: ContentRepository) extends IndexCleaner with Logging {
  
  /**
   * Injected by the persistence container rather than the constructor, and flushed at the end of
   * each public clean so the queued deletes reach the database before the call returns.
   */
  @PersistenceContext var entityManager: EntityManager = _
  private def deleteStitchContent(sourceId: Int, branchName: String): Unit =
    contentRepository.deleteBySourceIdAndBranchName(sourceId, branchName)

  private def deleteStitchDefinition(sourceId: Int, branchName: String): Unit =
    stitchDefinitionRepository.deleteBySourceIdAndBranchName(sourceId, branchName)

  /**
   * Conditions are matched through their rule's branch and source, so they must be deleted while
   * the rules still exist.
   */
  private def deleteRules(sourceId: Int, branchName: String): Unit = {
    ruleConditionRepository.deleteByRule_BranchNameAndSourceId(branchName, sourceId)
    ruleRepository.deleteBySourceIdAndBranchName(sourceId, branchName)
  }

  /**
   * Macro parameters are matched through their macro, so they go before the macros.
   */
  private def deleteMacros(sourceId: Int, branchName: String): Unit = {
    macroParameterRepository.deleteByMacro_BranchNameAndSourceId(branchName, sourceId)
    macroRepository.deleteBySourceIdAndBranchName(sourceId, branchName)
  }

  /**
   * Each parameter set is matched through its processor, and each processor through its rule or
   * macro. The order is therefore parameters before processors, and all of this before
   * `deleteRules` and `deleteMacros`.
   */
  private def deleteProcessors(sourceId: Int, branchName: String): Unit = {
    ruleProcessorParameterRepository.deleteByProcessor_Rule_BranchNameAndSourceId(branchName, sourceId)
    ruleProcessorRepository.deleteByRule_BranchNameAndSourceId(branchName, sourceId)
    macroProcessorParameterRepository.deleteByProcessor_Macro_BranchNameAndSourceId(branchName, sourceId)
    macroProcessorRepository.deleteByMacro_BranchNameAndSourceId(branchName, sourceId)
  }

  /**
   * Called after the definitions are deleted, so a namespace is removed only when no remaining
   * definition, from any source or branch, still refers to it. Being a `Set`, each namespace is
   * checked once.
   */
  private def cleanNamespaces(namespaces: Set[Namespace]): Unit = {
    namespaces
      .filterNot(stitchDefinitionRepository.existsByNamespace)
      .foreach(namespaceRepository.remove)
  }

  /**
   * Macros are evicted by a (namespace name, macro name) pair and macro processors by id.
   */
  def cleanCache(macros: List[Macro], macroProcessors: List[MacroProcessor]): Unit = {
    macros foreach { m =>
      macroCacheService.removeMacro((m.namespace.name, m.name))
    }

    macroProcessors foreach { p =>
      macroCacheService.removeMacroProcessors(p.id)
    }
  }

  /**
   * `None` reaches every repository call as null. The three reads must come before the deletes,
   * since they supply the namespaces to check and the cache entries to evict.
   */
  private def clean(sourceId: Int, branchName: Option[String]): Unit = {
    val affectedMacros = macroRepository.findAllBySourceIdAndBranchName(sourceId, branchName.orNull).asScala.toList
    val affectedNamespaces = stitchDefinitionRepository.getBySourceIdAndBranchName(sourceId, branchName.orNull).map(_.namespace).toSet
    val affectedMacroProcessors = macroProcessorRepository.findByMacro_BranchNameAndSourceId(branchName.orNull, sourceId).asScala.toList

    deleteProcessors(sourceId, branchName.orNull)
    deleteRules(sourceId, branchName.orNull)
    deleteMacros(sourceId, branchName.orNull)
    deleteStitchDefinition(sourceId, branchName.orNull)
    deleteStitchContent(sourceId, branchName.orNull)

    cleanNamespaces(affectedNamespaces)
    cleanCache(affectedMacros, affectedMacroProcessors)
  }

  override def cleanForSource(sourceId: Int, branchName: Option[String]): Unit = {
    debug(s"Trying to clean data for source: $sourceId")
    clean(sourceId, branchName)
    entityManager.flush()
  }

  /**
   * Runs `clean` once per distinct branch name found in the source's stitch definitions. `Option`
   * turns a null name into `None`.
   */
  override def removeForSource(sourceId: Int): Unit = {
    debug(s"Trying to clean data for source: $sourceId")
    stitchDefinitionRepository.getDistinctBranchNamesForSourceId(sourceId).foreach(branchName => clean(sourceId, Option(branchName)))
    entityManager.flush()
  }
}
