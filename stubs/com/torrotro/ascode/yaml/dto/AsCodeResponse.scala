// Stand-in for com.torrotro.ascode.yaml.dto.AsCodeResponse of the maker's as-code library: what applying changed,
// and the errors met.
package com.torrotro.ascode.yaml.dto

case class AsCodeResponse(changes: Option[AsCodeResponse.Changes], errors: Option[List[String]])

object AsCodeResponse {
  case class Changes(created: List[String])
}
