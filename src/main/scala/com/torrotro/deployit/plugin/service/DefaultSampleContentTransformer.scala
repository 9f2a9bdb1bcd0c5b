/*
 * Parses a stream into sections using the implicit PatchFormatSupport, prettifying each section's
 * text; any exception thrown while splitting or prettifying is returned as a Failure rather than
 * propagated.
 */
package com.torrotro.deployit.plugin.service

import org.springframework.stereotype.Component

import java.io.InputStream
import scala.util.Try

@Component
class DefaultSampleContentTransformer extends SampleContentTransformer {

  private def prepareSection(data: String)(implicit patchFormatSupport: PatchFormatSupport) = {
    val content = patchFormatSupport.prettify(data)
    SampleSection(content)
  }

  override def transform(sample: InputStream)(implicit patchFormatSupport: PatchFormatSupport): Try[SampleContent] = {
    Try {
      val sections = patchFormatSupport.splitDocumentIntoSections(sample)
      SampleContent(sections.map(prepareSection))
    }
  }
}
