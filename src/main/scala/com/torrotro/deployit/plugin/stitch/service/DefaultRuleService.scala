/*
 * Answers read-only rule queries for the REST views. list fetches one page of rules by namespace
 * and name pattern. It looks up sync state once per distinct source and builds a page view with
 * the hasNext flag and total count. findOne requires an id, loads the rule and its source's sync
 * state, and copies both into a content view. getRuleExternalFilesList gathers the parameters of
 * all processors attached to a rule and converts them into external file views.
 */
package com.torrotro.deployit.plugin.stitch.service

import java.util.UUID

import com.torrotro.deployit.core.rest.exception.MissingRequestArgumentException
import com.torrotro.deployit.core.rest.view.{ExternalFilesView, PageableView, RuleListItemView, RuleWithContentView, RuleWithSourceContentView}
import com.torrotro.deployit.engine.api.dto.{Ordering, Paging}
import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.plugin.stitch.dao.BaseSpecificationRepository.SpecificationFilter
import com.torrotro.deployit.plugin.stitch.dao.SourceSyncStateRepository
import com.torrotro.deployit.plugin.stitch.dao.jpa.RuleRepository
import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.TransactionalStitchService
import com.torrotro.deployit.plugin.stitch.dao.jpa.processor.RuleProcessorRepository
import com.torrotro.deployit.plugin.stitch.model.SourceSyncState
import com.torrotro.deployit.plugin.stitch.service.util.PageableUtils.{PageableNormalizer, SortDirectionNormalizer}
import com.torrotro.deployit.plugin.stitch.service.util.ProcessorParameterUtils
import com.torrotro.deployit.security.sql.CiResolver
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.data.domain.PageRequest
import org.springframework.stereotype.Service

import scala.jdk.CollectionConverters.ListHasAsScala

@Service
@TransactionalStitchService
@Autowired
class DefaultRuleService(repository: RuleRepository,
                         processorRepository: RuleProcessorRepository,
                         sourceSyncStateRepository: SourceSyncStateRepository,
                         ciResolver: CiResolver
                        ) extends RuleService {

  private def idToPK(id: Int): String = ciResolver.getIdFromPk(id)

  override def list(namespaceId: Option[UUID], namePattern: Option[String], paging: Paging, order: Ordering): PageableView[RuleListItemView] = {
    // Page number, size, sort direction and sort field all come directly from the request's paging
    // and ordering objects.
    val rules = repository.listByFilter(
      SpecificationFilter(namespaceId = namespaceId, namePattern = namePattern),
      PageRequest.of(
        paging.getPageNumber,
        paging.getPageSize,
        order.getSortDirection,
        order.getSortField
      ))

    val ruleList = rules.getContent.asScala.toList
    // distinct keeps the repository calls to one per source. For example, ten rules spread over
    // two sources cause two sync state lookups, not ten.
    val syncStatesMap = ruleList
      .map(_.sourceId)
      .distinct
      .map(sourceId => (sourceId, sourceSyncStateRepository.getBySourceId(sourceId)))
      .toMap
    // The map is built from this same list, so the None default is not reached in practice; a
    // source without sync state still yields an item whose sync fields are empty.
    val newRules = ruleList.map(rule => createRuleListItemView(rule, idToPK(rule.sourceId), syncStatesMap.getOrElse(rule.sourceId, None)))
    new PageableView[RuleListItemView](newRules, rules.hasNext, rules.getTotalElements)
  }

  override def findOne(id: UUID): RuleWithContentView = {
    // A null id gives MissingRequestArgumentException, and an id with no stored rule gives
    // NotFoundException.
    val rule: RuleWithSourceContentView = Option(id)
      .map(id => repository.get(id).getOrElse(throw new NotFoundException(s"Rule with id $id not found")))
      .getOrElse(throw new MissingRequestArgumentException("Missing rule id in the request"))

    // The sync state can be absent, in which case the last sync date, author and commit hash are
    // left unset.
    val syncState = sourceSyncStateRepository.getBySourceId(rule.sourceId)

    RuleWithContentView(
      id = rule.id,
      name = rule.name,
      sourceId = idToPK(rule.sourceId),
      branchName = rule.branchName,
      description = rule.description,
      lastSyncDate = extractFieldOption(syncState, (s: SourceSyncState) => s.endDate),
      lastSyncAuthor = extractFieldOption(syncState, (s: SourceSyncState) => s.commitAuthor),
      lastSyncCommitHash = extractFieldOption(syncState, (s: SourceSyncState) => s.commitHash),
      content = rule.content
    )
  }

  override def getRuleExternalFilesList(id: UUID): List[ExternalFilesView] = {
    // Null processor entries are dropped before their parameters are read, and the parameters of
    // all remaining processors are flattened into one list.
    val parameters = processorRepository.findAllByRuleId(id).asScala
      .flatMap(x => Option(x))
      .flatMap(_.getParameters.asScala)
      .toList
    ProcessorParameterUtils.toExternalFilesView(parameters)
  }
}
