/*
 * Serves macro pages, single macros with content, and macro lookups by processor type, backed by
 * the macro, macro processor and sync state repositories. List and detail views add the source's
 * last sync data and map the internal source id to its public key through CiResolver. Macro and
 * processor lookups go through two protected hooks, which a subclass can override to change how
 * they are fetched.
 */
package com.torrotro.deployit.plugin.stitch.service

import java.util.UUID

import com.torrotro.deployit.core.rest.exception.MissingRequestArgumentException
import com.torrotro.deployit.core.rest.view._
import com.torrotro.deployit.engine.api.dto.{Ordering, Paging}
import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.plugin.stitch.dao._
import com.torrotro.deployit.plugin.stitch.dao.BaseSpecificationRepository.SpecificationFilter
import com.torrotro.deployit.plugin.stitch.dao.jpa.MacroRepository
import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.TransactionalStitchService
import com.torrotro.deployit.plugin.stitch.dao.jpa.processor.MacroProcessorRepository
import com.torrotro.deployit.plugin.stitch.model.{Processor, SourceSyncState, StitchProcessor}
import com.torrotro.deployit.plugin.stitch.model.processor.MacroProcessor
import com.torrotro.deployit.plugin.stitch.model.specification.Macro
import com.torrotro.deployit.plugin.stitch.service.engine.processor.InvalidProcessorException
import com.torrotro.deployit.plugin.stitch.service.engine.processor.handler.MacroProcessorHandler._
import com.torrotro.deployit.plugin.stitch.service.util.PageableUtils.{PageableNormalizer, SortDirectionNormalizer}
import com.torrotro.deployit.plugin.stitch.service.util.ProcessorParameterUtils.toExternalFilesView
import com.torrotro.deployit.security.sql.CiResolver
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.data.domain.PageRequest
import org.springframework.stereotype.Service

import scala.jdk.CollectionConverters._

@Service @TransactionalStitchService @Autowired
class DefaultMacroService(
  repository: MacroRepository,
  macroProcessorRepository: MacroProcessorRepository,
  sourceSyncStateRepository: SourceSyncStateRepository,
  ciResolver: CiResolver
) extends MacroService {

  /**
   * Turns the numeric source id stored on a macro into the identifier shown in views.
   */
  private def idToPK(id: Int): String = ciResolver.getIdFromPk(id)

  override def list(namespaceId: Option[UUID], namePattern: Option[String], paging: Paging, order: Ordering): PageableView[MacroListItemView] = {
    val macros = repository.listByFilter(SpecificationFilter(namespaceId, namePattern), PageRequest.of(paging.getPageNumber, paging.getPageSize, order.getSortDirection, order.getSortField))

    val macroList: List[Macro] = macros.getContent.asScala.toList
    // Queries sync state once for each distinct source, not once per macro; 20 macros from 3
    // sources cost 3 lookups.
    val syncStatesMap = macroList.map(_.sourceId).distinct
      .map(sourceId => sourceId -> sourceSyncStateRepository.getBySourceId(sourceId))
      .toMap // cache SourceSyncState by sourceId

    val newMacros = macroList.map { m =>
      // A source with no sync state yields None, so the view gets no end date.
      val syncState = syncStatesMap.getOrElse[Option[SourceSyncState]](m.sourceId, None)
      new MacroListItemView(
        m.id,
        m.name,
        idToPK(m.sourceId),
        m.description.getOrElse(""),
        extractFieldOption(syncState, _.endDate)
      )
    }
    // hasNext and the total count come from the repository page, not from the mapped list.
    new PageableView[MacroListItemView](newMacros, macros.hasNext, macros.getTotalElements)
  }

  override def findOne(id: UUID): MacroWithContentView = {
    // Option(id) sends a null id to MissingRequestArgumentException, while an id with no stored
    // macro raises NotFoundException.
    val `macro`: MacroWithSourceContentView = Option(id).map { id =>
      repository.get(id).getOrElse(throw new NotFoundException(s"Macro with id $id not found"))
    }.getOrElse(throw new MissingRequestArgumentException("Missing macro id in the request"))
    val syncState = sourceSyncStateRepository.getBySourceId(`macro`.sourceId)

    new MacroWithContentView(
      `macro`.id,
      `macro`.name,
      idToPK(`macro`.sourceId),
      `macro`.description,
      extractFieldOption(syncState, _.endDate),
      extractFieldOption(syncState, _.commitAuthor),
      extractFieldOption(syncState, _.commitHash),
      `macro`.content
    )
  }

  override def getMacro(stitchProcessor: StitchProcessor): Macro = {
    val invocationName = stitchProcessor.getType
    // The limit of 2 splits only at the first delimiter, so any later delimiters stay in the name.
    // A type with no delimiter gives a one-element array and so None.
    val macroByNamespaceAndName = invocationName.split(NamespaceDelimiter, 2) match {
      case Array(namespaceName: String, name: String) =>
        getMacroByNamespaceAndName(namespaceName, name)
      case _ =>
        None
    }
    // The fallback runs when the type is unqualified and also when the qualified lookup finds
    // nothing. It searches for the whole type string as the name in the processor's own namespace,
    // and throws only if that search fails too.
    macroByNamespaceAndName.getOrElse {
      val namespaceName = stitchProcessor.getNamespaceName
      getMacroByNamespaceAndName(namespaceName, invocationName)
        .getOrElse(throw new InvalidProcessorException(s"Macro not found for type [$invocationName]"))
    }
  }

  /**
   * Both getMacro attempts go through this hook, so an override changes every macro resolution.
   */
  protected def getMacroByNamespaceAndName(namespace: String, name: String): Option[Macro] = {
    repository.getByNamespaceAndName(namespace, name)
  }

  /**
   * Keeps only MacroProcessor instances, drops other processor kinds, and flattens their
   * parameters before converting them.
   */
  override def getMacroExternalFilesList(id: UUID): List[ExternalFilesView] = {
    toExternalFilesView(getMacroProcessorsByMacroId(id)
      .flatMap {
        case macroProcessor: MacroProcessor => Some(macroProcessor)
        case _ => None
      }
      .flatMap(_.getParameters.asScala.toList))
  }

  override def getMacroProcessors(macroId: UUID): List[Processor] = {
    getMacroProcessorsByMacroId(macroId)
  }

  /**
   * The processor hook shared by getMacroProcessors and getMacroExternalFilesList.
   */
  protected def getMacroProcessorsByMacroId(macroId: UUID): List[Processor] = {
    macroProcessorRepository.findAllByMacroId(macroId).asScala.toList
  }
}
