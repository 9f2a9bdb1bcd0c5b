/*
 * Request input pairing a sample string with a list of patch entry strings.
 */
package com.torrotro.deployit.core.rest.api.dto

case class ApplyPatchesInput(sample: String, patchEntries: List[String])
