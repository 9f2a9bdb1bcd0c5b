/*
 * Reads an InputStream fully into memory so its content can be used twice, either as two fresh
 * streams or as a stream plus its text. Both public methods go through doClone, which copies into
 * a buffer and maps it through a transformer. A copy failure is logged and rethrown as
 * StitchPreviewFailedException.
 */
package com.torrotro.deployit.plugin.stitch.service.util

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, InputStream}

import com.torrotro.deployit.plugin.stitch.service.StitchPreviewFailedException
import grizzled.slf4j.Logging
import org.apache.commons.io.IOUtils

import scala.util.{Failure, Success, Using}

object InputStreamUtils extends Logging {

  /**
   * os.toString decodes the bytes with the platform default charset.
   */
  def cloneInputStreamToString(source: InputStream): (InputStream, String) = doClone(source, os => (new ByteArrayInputStream(os.toByteArray), os.toString))

  def cloneInputStream(source: InputStream): (InputStream, InputStream) = doClone(source, os => (new ByteArrayInputStream(os.toByteArray), new ByteArrayInputStream(os.toByteArray)))

  private def doClone[U, W](source: InputStream, returnTypeTransformer: ByteArrayOutputStream => (U, W)): (U, W) = {
    // Using closes the buffer after the copy, but a ByteArrayOutputStream stays readable after
    // close, which the transformer relies on.
    Using(new ByteArrayOutputStream()) { output =>
      IOUtils.copy(source, output)
      output
    } match {
      case Success(outputStream) => returnTypeTransformer(outputStream)
      case Failure(e) =>
        error(s"Error processing preview", e)
        throw new StitchPreviewFailedException("Error occurred while generating preview - check application logs for more information")
    }
  }
}
