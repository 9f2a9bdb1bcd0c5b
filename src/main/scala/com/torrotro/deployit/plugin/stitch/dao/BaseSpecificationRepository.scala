/*
 * Declares storage operations for specifications of any Specification subtype S. Lookups go by
 * UUID, source id, branch, namespace and name, or a filter. Listing comes paged or as a plain Java
 * list. Deletion is scoped to one source and branch together.
 */
package com.torrotro.deployit.plugin.stitch.dao

import com.torrotro.deployit.plugin.stitch.dao.BaseSpecificationRepository.SpecificationFilter
import com.torrotro.deployit.plugin.stitch.model.Specification
import org.springframework.data.domain.{Page, Pageable}

import java.util
import java.util.UUID

trait BaseSpecificationRepository[S <: Specification] {

  def get(id: UUID): Option[S]

  def findAllBySourceId(sourceId: Int): java.util.List[S]

  def findAllBySourceIdAndBranchName(sourceId: Int, branchName: String): java.util.List[S]

  def getByNamespaceAndNameAndBranchName(namespace: String, name: String, branchName: String): Option[S]

  /**
   * Unlike the method above, this lookup takes no branch name.
   */
  def getByNamespaceAndName(namespace: String, name: String): Option[S]

  def add(specification: S): S

  def deleteBySourceIdAndBranchName(sourceId: Int, branchName: String): Unit

  def list(pageable: Pageable): Page[S]

  def listByFilter(filter: SpecificationFilter, pageable: Pageable): Page[S]

  /**
   * Takes the same filter as the paged overload but returns a plain list without a Pageable.
   */
  def listByFilter(filter: SpecificationFilter): util.List[S]

  def listAllFromMain(): util.List[S]

  def listAllWithChangeSet(sourceId: Int, branchName: String): util.List[S]

}

object BaseSpecificationRepository {

  /**
   * Every criterion defaults to None, so an empty filter sets none of them.
   */
  case class SpecificationFilter(namespaceId: Option[UUID] = None, namePattern: Option[String] = None, sourceId: Option[Int] = None, branchName: Option[String] = None)

}
