/*
 * Spring Data repository for Namespace keyed by UUID that adapts the inherited CRUD methods to
 * NamespaceRepository. It turns the Java Optional from the name lookup into a Scala Option and
 * forwards paged listing.
 */
package com.torrotro.deployit.plugin.stitch.dao.jpa

import java.util.UUID

import com.torrotro.deployit.plugin.stitch.dao.NamespaceRepository
import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.TransactionalStitchRepository
import com.torrotro.deployit.plugin.stitch.model.Namespace
import org.springframework.data.domain.{Page, Pageable}
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

import scala.compat.java8.OptionConverters._

@Repository
@TransactionalStitchRepository
trait JpaNamespaceRepository extends NamespaceRepository with JpaRepository[Namespace, UUID]{
  override def get(name: String): Option[Namespace] = findByName(name).asScala

  override def list(pageable: Pageable): Page[Namespace] = findAll(pageable)

  override def add(namespace: Namespace): Namespace = save(namespace)

  override def remove(namespace: Namespace): Unit = delete(namespace)

  protected def findByName(name: String): java.util.Optional[Namespace]

  /**
   * Derived from its name, this query matches name as a case-insensitive substring, so the pattern
   * "ops" finds "DevOps"; pageable supplies the paging.
   */
  protected def findByNameContainingIgnoreCase(name: String, pageable: Pageable): Page[Namespace]

  override def listByNamePattern(namePattern: String, pageable: Pageable): Page[Namespace] = findByNameContainingIgnoreCase(namePattern, pageable)
}
