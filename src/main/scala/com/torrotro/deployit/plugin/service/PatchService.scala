/*
 * Declares applying a list of patches to a sample, using format support supplied implicitly.
 */
package com.torrotro.deployit.plugin.service

import com.torrotro.deployit.core.rest.api.dto.PatchedSample

trait PatchService {
  def applyPatch(patches: List[String], sample: String)(implicit patchFormatSupport: PatchFormatSupport): PatchedSample
}
