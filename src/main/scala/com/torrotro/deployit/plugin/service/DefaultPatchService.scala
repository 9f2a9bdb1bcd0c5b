/*
 * Applies patch strings one after another to a sample's text through the implicit
 * PatchFormatSupport, then re-parses the result into sections; a failed patch leaves the last good
 * text and records the failure.
 */
package com.torrotro.deployit.plugin.service

import com.torrotro.deployit.core.rest.api.dto.PatchedSample
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import java.io.ByteArrayInputStream
import scala.util.{Failure, Success, Try}

@Service
class DefaultPatchService @Autowired()(sampleContentTransformer: SampleContentTransformer) extends PatchService {

  private def transformContent(patchedSample: PatchedSample)(implicit support: PatchFormatSupport): PatchedSample = {
    val transformed = sampleContentTransformer.transform(new ByteArrayInputStream(patchedSample.sample.content.getBytes))
    // Keeps only the first section of the re-parsed content; if parsing fails or yields no
    // sections the sample becomes null.
    patchedSample.copy(sample = transformed.map(content => content.sections.headOption.orNull).getOrElse(null))
  }

  override def applyPatch(patches: List[String], sample: String)(implicit support: PatchFormatSupport): PatchedSample = {
    // Applies the patches in order; the first failing one stops the chain and is reported with its index
    @annotation.tailrec
    def patchSample(acc: PatchedSample, patches: List[String], index: Int): PatchedSample = {
      patches match {
        case Nil => acc
        case patch :: tail =>
          // Each patch is wrapped in square brackets before the format support applies it to the
          // current text.
          Try(acc.copy(sample = acc.sample.copy(content = support.applyPatch(s"[$patch]", acc.sample.content)))) match {
            case Success(newSample) => patchSample(newSample, tail, index + 1)
            // index is zero-based, so a failure on the second patch gives errorEntryIndex 1.
            case Failure(exception) => acc.copy(errorEntryIndex = Some(Int.box(index)), error = Some(exception.getMessage))
          }
      }
    }

    transformContent(patchSample(PatchedSample(SampleSection(sample)), patches.toList, 0))
  }
}
