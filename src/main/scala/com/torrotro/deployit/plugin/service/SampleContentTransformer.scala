/*
 * Declares turning a sample stream into SampleContent, with failure returned inside the Try.
 */
package com.torrotro.deployit.plugin.service

import java.io.InputStream

import scala.util.Try

trait SampleContentTransformer {
  def transform(sample: InputStream)(implicit patchFormatSupport: PatchFormatSupport): Try[SampleContent]
}
