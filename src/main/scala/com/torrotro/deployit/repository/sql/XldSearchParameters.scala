/*
 * Extends the repository search parameters with an id filter and an exact-id flag, with setters
 * returning this so calls chain.
 */
package com.torrotro.deployit.repository.sql

import com.torrotro.deployit.repository.SearchParameters

class XldSearchParameters extends SearchParameters {

  /**
   * Copies every base criterion listed below; id stays null and exactIdSearch false until set.
   */
  def this(params: SearchParameters) = {
    this()
    setType(params.getType)
    setParent(params.getParent)
    setAncestor(params.getAncestor)
    setName(params.getName)
    setBefore(params.getBefore)
    setAfter(params.getAfter)
    setPage(params.getPage)
    setResultsPerPage(params.getResultsPerPage)
    setDepth(params.getDepth)
  }

  private var id: String = _

  def getId: String = id

  def setId(newValue: String): XldSearchParameters = {
    this.id = newValue
    this
  }

  /**
   * Starts false, so a copy or new instance does not ask for an exact id match.
   */
  private var exactIdSearch: Boolean = false

  def isExactIdSearch: Boolean = exactIdSearch

  def setExactIdSearch(newValue: Boolean): XldSearchParameters = {
    this.exactIdSearch = newValue
    this
  }
}
