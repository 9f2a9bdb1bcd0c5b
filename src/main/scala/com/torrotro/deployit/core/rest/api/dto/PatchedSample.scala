/*
 * Holds a patched sample section plus an optional error and erroring entry index, both None by
 * default.
 */
package com.torrotro.deployit.core.rest.api.dto

import com.torrotro.deployit.plugin.service.SampleSection

case class PatchedSample(sample: SampleSection,
                         errorEntryIndex: Option[Integer] = None,
                         error: Option[String] = None)
