/*
 * Shared Spring Data base for processor repositories. Subtypes get CRUD, specification queries and
 * the BaseProcessorRepository operations; listByFilter, get and add are built here on findAll,
 * findById and save.
 */
package com.torrotro.deployit.plugin.stitch.dao.jpa.processor

import java.util.{UUID, List => JavaList}

import com.torrotro.deployit.plugin.stitch.dao.BaseProcessorRepository
import com.torrotro.deployit.plugin.stitch.dao.BaseProcessorRepository.ProcessorFilter
import com.torrotro.deployit.plugin.stitch.model.Processor
import javax.persistence.criteria.{CriteriaBuilder, CriteriaQuery, Predicate, Root}
import org.springframework.data.domain.{Page, Pageable}
import org.springframework.data.jpa.domain.Specification
import org.springframework.data.jpa.repository.{JpaRepository, JpaSpecificationExecutor}
import org.springframework.data.repository.NoRepositoryBean

import scala.compat.java8.OptionConverters._

/**
 * Keeps Spring from instantiating this generic trait; only concrete subtraits become repositories.
 */
@NoRepositoryBean
trait JpaBaseProcessorRepository[P <: Processor] extends JpaRepository[P, UUID] with JpaSpecificationExecutor[P] with BaseProcessorRepository[P] {

  /**
   * Spring Data derives these bodiless queries from the method name, matching on sourceId.
   */
  override def findAllBySourceId(sourceId: Int): JavaList[P]

  override def deleteBySourceId(sourceId: Int): Unit

  /**
   * ANDs the filter predicates into a Specification and pages it through findAll. For example,
   * namespaceId Some(7) gives namespace.id = 7, while None gives and() with no arguments, which is
   * true, so every processor matches.
   */
  override def listByFilter(filter: ProcessorFilter, pageable: Pageable): Page[P] = {
    val specification: Specification[P] = (root: Root[P], _: CriteriaQuery[_], criteriaBuilder: CriteriaBuilder) => {
      val idPredicate: Option[List[Predicate]] = filter.namespaceId match {
        case Some(id) => Some(List[Predicate](
          criteriaBuilder.equal(root.get("namespace").get("id"), id)
        ))
        case _ => Some(List[Predicate]())
      }

      val preds: Option[List[Predicate]] = for {
        idPredicate <- idPredicate
      } yield idPredicate
      criteriaBuilder.and(preds.getOrElse(List()): _*)
    }
    findAll(specification, pageable)
  }

  /**
   * Converts the empty java Optional to None.
   */
  override def get(id: UUID): Option[P] = findById(id).asScala

  override def add(processor: P): P = save(processor)
}
