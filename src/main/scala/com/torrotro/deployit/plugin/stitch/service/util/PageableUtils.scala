/*
 * Implicit wrappers read page and sort settings from Paging and Ordering objects, and substitute
 * defaults when the object is null.
 */
package com.torrotro.deployit.plugin.stitch.service.util

import com.torrotro.deployit.engine.api.dto.{Ordering, Paging}
import org.springframework.data.domain.Sort
import org.springframework.data.domain.Sort.Direction

object PageableUtils {
  final val DefaultPageSize = 25

  implicit class PageableNormalizer(paging: Paging) {
    /**
     * Null paging becomes page 0 with 25 results per page.
     */
    private val thePaging = Option(paging) getOrElse new Paging(0, DefaultPageSize)

    /**
     * A value below 1 means unpaged. For example, resultsPerPage 0 gives Int.MaxValue.
     */
    def getPageSize: Int = if (thePaging.resultsPerPage >= 1) thePaging.resultsPerPage else Int.MaxValue

    def getPageNumber: Int = thePaging.page
  }

  implicit class SortDirectionNormalizer(ordering: Ordering) {

    private val defaultOrdering: String = "name:asc"
    /**
     * Null ordering is built from "name:asc".
     */
    private val theOrdering = Option(ordering) getOrElse new Ordering(defaultOrdering)

    def getSortDirection: Direction = if (theOrdering.isAscending) Sort.Direction.ASC else Sort.Direction.DESC

    def getSortField: String = theOrdering.field
  }

}
