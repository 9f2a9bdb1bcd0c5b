/*
 * Lists, saves and looks up stitch rules that belong to one git source and branch. list resolves
 * the source from its id, filters rules by namespace, name pattern, source and branch, and
 * attaches that branch's sync state to every item. save parses and validates the submitted rule
 * text before writing it to git, then starts a branch scan so the saved file gets picked up.
 * getRuleByFullNameAndBranch looks on the requested branch first. It falls back to a lookup by
 * namespace and name only when the branch does not exist on the source, and then reloads the rule
 * by id.
 */
package com.torrotro.deployit.plugin.stitch.service

import java.util.UUID

import com.torrotro.deployit.core.rest.view.{RuleListItemView, RuleWithSourceContentView}
import com.torrotro.deployit.engine.api.dto.SaveFileDto
import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.plugin.stitch.dao.BaseSpecificationRepository.SpecificationFilter
import com.torrotro.deployit.plugin.stitch.dao.SourceSyncStateRepository
import com.torrotro.deployit.plugin.stitch.dao.jpa.RuleRepository
import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.TransactionalStitchService
import com.torrotro.deployit.plugin.stitch.service.engine.index.BranchSyncStarter
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.RepositoryCrawler.StitchRepositoryLoadException
import com.torrotro.deployit.security.Permissions.getAuthentication
import com.torrotro.deployit.security.sql.CiResolver
import com.torrotro.deployit.service.controltask.ControlTaskService
import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import scala.jdk.CollectionConverters.ListHasAsScala

@Service
@TransactionalStitchService
@Autowired
class DefaultRuleGitOpsService(repository: RuleRepository,
                               ciResolver: CiResolver,
                               sourceSyncStateRepository: SourceSyncStateRepository,
                               gitService: GitService,
                               gitOpsService: GitOpsService,
                               validation: ValidationServiceImpl,
                               stitchRulesConverter: StitchRulesConverter,
                               controlTaskService: ControlTaskService
                              ) extends RuleGitOpsService with Logging {

  /**
   * Turns a rule's integer source id into the string id that the views expose, through ciResolver.
   */
  private def idToPK(id: Int): String = ciResolver.getIdFromPk(id)

  override def list(namespaceId: Option[UUID], namePattern: Option[String], sourceId: String, branchName: String): List[RuleListItemView] = {
    val source = gitService.fetchGitSourceCi(sourceId)
    val rules = repository.listByFilter(
      SpecificationFilter(namespaceId = namespaceId, namePattern = namePattern, sourceId = Option(source.get$internalId), branchName = Option(branchName)))
      .asScala
    // A single sync state lookup serves the whole list, because the filter above limits every rule
    // to this one source and branch.
    val syncState = sourceSyncStateRepository.getBySourceIdAndBranchName(source.get$internalId, Some(branchName))

    rules map { rule => createRuleListItemView(rule, idToPK(rule.sourceId), syncState) } toList
  }

  override def save(saveFileDto: SaveFileDto): Unit = {
    val gitSource = gitService.fetchGitSourceCi(saveFileDto.sourceId)
    // Validation runs before gitService.save, so rule text that fails to parse or validate is
    // never written to the repository.
    try {
      val stitchDefinitions = stitchRulesConverter.convert(saveFileDto.stitchRule)
      validation.validateRuleExist(stitchDefinitions)
    } catch {
      // A load exception is rethrown unchanged to keep its specific message; any other error is
      // logged and replaced with a generic formatting message.
      case re: StitchRepositoryLoadException => throw re
      case t: Throwable =>
        warn("Error parsing rule", t)
        throw StitchRepositoryLoadException("Stitch rule file can not be parsed. Please check the file formatting.")
    }
    gitService.save(saveFileDto.directory, saveFileDto.fileName, saveFileDto.stitchRule, saveFileDto.branch, gitSource)
    // The scan runs only after the write succeeds, under the caller's current authentication.
    BranchSyncStarter.scanBranchesSource(controlTaskService, gitSource, saveFileDto.branch, getAuthentication)
  }

  override def getRuleByFullNameAndBranch(namespace: String, name: String, branchName: String, sourceId: String): RuleWithSourceContentView = {
    val rule = repository.getByNamespaceAndNameAndBranchName(namespace, name, branchName) match {
      case Some(rule) => rule
      case None =>
        val source = gitService.fetchGitSourceCi(sourceId)
        // If the branch exists, a rule missing from it is an error. The fallback below applies
        // only while the branch has not been created on the source.
        if (gitOpsService.branchExists(source, branchName)) throw new NotFoundException(s"Rule with name [$name] under namespace [$namespace] not found on branch [$branchName]. Selected rule should first be created on selected branch.")
        repository.getByNamespaceAndName(namespace, name).getOrElse {
          throw new NotFoundException(s"Rule with name [$name] under namespace [$namespace] not found on branches [${source.masterBranchName}, $branchName] ")
        }
    }

    // Reloads the rule by the id found above to return the full view with its source content; a
    // vanished id raises NotFoundException.
    repository.get(rule.id).getOrElse {
      throw new NotFoundException(s"Rule with id [${rule.id}] not found")
    }
  }

}
