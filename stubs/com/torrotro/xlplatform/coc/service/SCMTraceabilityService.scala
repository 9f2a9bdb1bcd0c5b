// Stand-in for the maker's configuration-as-code library (xlplatform.coc): the store of source-control
// traceability records, each under a generated key.
package com.torrotro.xlplatform.coc.service

import com.torrotro.xlplatform.coc.dto.SCMTraceabilityData

trait SCMTraceabilityService {
  def getById(id: Integer): Option[SCMTraceabilityData]

  /** The key of the new record. */
  def insert(scmData: SCMTraceabilityData): Option[Integer]

  def update(traceabilityId: Integer, scmData: SCMTraceabilityData): Option[Integer]

  def delete(id: Integer): Option[Integer]
}
