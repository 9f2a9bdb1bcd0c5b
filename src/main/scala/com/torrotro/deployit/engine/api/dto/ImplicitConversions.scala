package com.torrotro.deployit.engine.api.dto

import scala.language.implicitConversions

/** REST paging and ordering as the repositories take them: (page counted from 1, results per page) and (field, ascending). */
object ImplicitConversions {
  implicit def pagingToTuple(paging: Paging): (Int, Int) = paging.page() -> paging.resultsPerPage()

  implicit def listOfOrderingToListOfTuples(ordering: List[Ordering]): List[(String, Boolean)] = ordering.map(o => o.field() -> o.isAscending)
}
