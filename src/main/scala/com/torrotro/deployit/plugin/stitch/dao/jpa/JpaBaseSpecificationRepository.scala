/*
 * Defines the Spring Data repository contract shared by Specification entities keyed by UUID,
 * adding JPQL queries and a Criteria filter on top of the inherited CRUD and paging methods. A
 * null branchName marks the main line, and a named branch is matched exactly. listByFilter turns a
 * SpecificationFilter into a Criteria predicate through createSpecification and runs it with or
 * without paging.
 */
package com.torrotro.deployit.plugin.stitch.dao.jpa

import java.util.UUID
import javax.persistence.criteria.{CriteriaBuilder, CriteriaQuery, Predicate, Root}

import com.torrotro.deployit.plugin.stitch.dao.BaseSpecificationRepository
import com.torrotro.deployit.plugin.stitch.dao.BaseSpecificationRepository.SpecificationFilter
import com.torrotro.deployit.plugin.stitch.model.Specification
import org.springframework.data.domain.{Page, Pageable}
import org.springframework.data.jpa.repository.{JpaRepository, JpaSpecificationExecutor, Query}
import org.springframework.data.repository.NoRepositoryBean

import scala.compat.java8.OptionConverters._

/**
 * NoRepositoryBean stops Spring Data from creating a bean for this generic trait, so only concrete
 * subtypes get one. In each of their queries, #{#entityName} resolves to that subtype's entity.
 */
@NoRepositoryBean
trait JpaBaseSpecificationRepository[S <: Specification] extends JpaRepository[S, UUID] with JpaSpecificationExecutor[S] with BaseSpecificationRepository[S]{

  override def get(id: UUID): Option[S] =
    findById(id).asScala

  override def findAllBySourceId(sourceId: Int): java.util.List[S]

  override def findAllBySourceIdAndBranchName(sourceId: Int, branchName: String): java.util.List[S]

  @Query("select s from #{#entityName} s where s.namespace.name = ?1 and s.name = ?2 and s.branchName = ?3")
  override def getByNamespaceAndNameAndBranchName(namespace: String, name: String, branchName: String): Option[S]

  @Query("select s from #{#entityName} s where s.namespace.name = ?1 and s.name = ?2 and s.branchName is null")
  override def getByNamespaceAndName(namespace: String, name: String): Option[S]

  override def add(specification: S): S = save(specification)

  override def deleteBySourceIdAndBranchName(sourceId: Int, branchName: String): Unit

  override def list(pageable: Pageable): Page[S] = findAll(pageable)

  override def listByFilter(filter: SpecificationFilter, pageable: Pageable): Page[S] = {
    findAll(createSpecification(filter), pageable)
  }

  override def listByFilter(filter: SpecificationFilter): java.util.List[S] = {
    findAll(createSpecification(filter))
  }

  @Query("select s from #{#entityName} s where s.branchName is null")
  override def listAllFromMain(): java.util.List[S]

  /**
   * For (5, "dev"), this returns every other source's main-line rows plus source 5's rows on
   * branch dev; source 5's own main-line rows are left out.
   */
  @Query("select s from #{#entityName} s where (s.sourceId <> ?1 and s.branchName is null)" +
    " or (s.sourceId = ?1 and s.branchName = ?2)")
  override def listAllWithChangeSet(sourceId: Int, branchName: String): java.util.List[S]

  /**
   * Each optional filter field adds at most one predicate, and all of them are ANDed. branchName
   * always adds one, so a filter with no branch matches only main-line rows. For example,
   * namePattern "Foo" with branch None gives lower(name) like '%foo%' and branchName is null.
   */
  private def createSpecification(filter: SpecificationFilter): org.springframework.data.jpa.domain.Specification[S] = {
      (root: Root[S], _: CriteriaQuery[_], criteriaBuilder: CriteriaBuilder) => {
        val idPredicate = filter.namespaceId match {
          case Some(id) => List(criteriaBuilder.equal(root.get("namespace").get("id"), id))
          case None => List.empty[Predicate]
        }
        val namePredicate = filter.namePattern match {
          case Some(pattern) => List(criteriaBuilder.like(criteriaBuilder.lower(root.get("name")), s"%${pattern.toLowerCase}%"))
          case _ =>  List.empty[Predicate]
        }
      val branchPredicate = filter.branchName match {
        case Some(branch) =>  List(criteriaBuilder.equal(root.get("branchName"), branch))
        case None => List(criteriaBuilder.isNull(root.get("branchName")))
      }
      val sourcePredicate = filter.sourceId match {
        case Some(sourceId) => List(criteriaBuilder.equal(root.get("sourceId"),sourceId))
        case None => List.empty[Predicate]
      }
      criteriaBuilder.and((idPredicate ++ namePredicate ++ branchPredicate ++ sourcePredicate) : _*)
    }
  }
}
