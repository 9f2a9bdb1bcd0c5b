/*
 * Immutable request that carries content text together with a single PatchEntry to validate.
 */
package com.torrotro.deployit.model.request

import com.torrotro.deployit.model.PatchEntry

case class ValidatePatchEntryRequest(
      content: String,
      entry: PatchEntry
)
