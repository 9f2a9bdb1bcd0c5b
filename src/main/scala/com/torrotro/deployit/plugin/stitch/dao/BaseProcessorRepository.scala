/*
 * Declares storage operations for processors of any Processor subtype P. Single records are read
 * by UUID, while bulk lookup and deletion go by an Int source id. Paged listing takes a filter.
 */
package com.torrotro.deployit.plugin.stitch.dao

import com.torrotro.deployit.plugin.stitch.model.Processor

import java.util.UUID

trait BaseProcessorRepository[P <: Processor] {

  def get(id: UUID): Option[P]

  def add(processor: P): P

  def findAllBySourceId(sourceId: Int): java.util.List[P]

  def deleteBySourceId(sourceId: Int): Unit

  def listByFilter(filter: BaseProcessorRepository.ProcessorFilter, pageable: org.springframework.data.domain.Pageable): org.springframework.data.domain.Page[P]

}

object BaseProcessorRepository {

  /**
   * Leaving namespaceId as None puts no namespace value into the filter.
   */
  case class ProcessorFilter(namespaceId: Option[UUID] = None)

}
