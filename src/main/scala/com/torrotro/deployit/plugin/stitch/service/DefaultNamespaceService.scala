/*
 * Lists namespaces page by page, filtered by a name pattern. It turns the paging and ordering DTOs
 * into a Spring PageRequest and delegates the query to NamespaceRepository.
 */
package com.torrotro.deployit.plugin.stitch.service

import com.torrotro.deployit.core.rest.view.{NamespaceListItemView, PageableView}
import com.torrotro.deployit.engine.api.dto.{Ordering, Paging}
import com.torrotro.deployit.plugin.stitch.dao.NamespaceRepository
import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.TransactionalStitchService
import com.torrotro.deployit.plugin.stitch.service.util.PageableUtils.{PageableNormalizer, SortDirectionNormalizer}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.data.domain.PageRequest
import org.springframework.stereotype.Service

@Service
@Autowired
@TransactionalStitchService
class DefaultNamespaceService(repository: NamespaceRepository) extends NamespaceService {
  override def list(namePattern: Option[String], paging: Paging, order: Ordering): PageableView[NamespaceListItemView] = {
    // An absent pattern is passed as an empty string. The repository result is returned as the
    // method's PageableView without further mapping here.
    repository.listByNamePattern(
      namePattern = namePattern.getOrElse(""),
      pageable = PageRequest.of(
        paging.getPageNumber,
        paging.getPageSize,
        order.getSortDirection,
        order.getSortField
      )
    )
  }
}
