/*
 * Defines the failures that sample-content handling can raise, the sample data model and the
 * service contract that produces it. Each exception is a DeployitException whose annotations set
 * an HTTP status code and suppress its stack trace, and each builds its message from the CI id,
 * the size limit or a wrapped cause. SampleContent holds SampleSection values, and the trait's
 * methods read an artifact's content by CI id, validate uploaded content, or count and page
 * through CIs with patchable files.
 */
package com.torrotro.deployit.plugin.service

import java.io.InputStream

import com.torrotro.deployit.engine.api.dto.{Ordering, Paging}
import com.torrotro.deployit.engine.spi.exception.{DeployitException, HttpResponseCodeResult, SuppressStackTrace}
import com.torrotro.deployit.repository.sql.artifacts.model.ArtifactFileInfo

@HttpResponseCodeResult(statusCode = 400)
@SuppressStackTrace(suppressStackTrace = true)
final case class WrongCITypeException(ciId: String) extends DeployitException {
  override def getMessage(): String = s"CI [$ciId] is not a file artifact"
}

@HttpResponseCodeResult(statusCode = 400)
@SuppressStackTrace(suppressStackTrace = true)
final case class UnsupportedFileTypeException(ciId: String) extends DeployitException {
  override def getMessage(): String = s"CI [$ciId] has file of unsupported type"
}

@HttpResponseCodeResult(statusCode = 400)
@SuppressStackTrace(suppressStackTrace = true)
final case class FileIsTooLargeException(ciId: String) extends DeployitException {
  override def getMessage(): String = s"CI [$ciId] file is too large"
}

@HttpResponseCodeResult(statusCode = 400)
@SuppressStackTrace(suppressStackTrace = true)
final case class DataProcessingException(ciId: String, exception: Throwable) extends DeployitException {
  /**
   * The cause's message is interpolated as-is, so a cause with a null message yields the text
   * "null" at the end.
   */
  override def getMessage(): String = s"CI [$ciId] cannot be processed due to exception: ${exception.getMessage}"

  // Skips capturing a stack trace of its own
  override def fillInStackTrace(): Throwable = exception
}

@HttpResponseCodeResult(statusCode = 400)
@SuppressStackTrace(suppressStackTrace = true)
final case class ContentTooLargeException(sampleSizeLimit: Int) extends DeployitException {
  /**
   * The message labels the limit as megabytes, so the value passed must already be in MB.
   */
  override def getMessage(): String = s"Sample is too large. Max sample size is $sampleSizeLimit MB"
}

/**
 * Only this exception maps to 422; the other five map to 400.
 */
@HttpResponseCodeResult(statusCode = 422)
@SuppressStackTrace(suppressStackTrace = true)
final case class ContentParsingException(exception: Throwable) extends DeployitException {
  override def getMessage(): String = s"Sample cannot be processed due to exception: ${exception.getMessage}"

  // Skips capturing a stack trace of its own
  override def fillInStackTrace(): Throwable = exception
}

case class SampleSection(content: String)

case class SampleContent(sections: List[SampleSection])

trait SampleContentService {
  def getArtifactContentByCiId(ciId: String): SampleContent

  /**
   * Callers must have an implicit PatchFormatSupport in scope.
   */
  def validateAndTransformCustomContent(content: InputStream)
                                       (implicit patchFormatSupport: PatchFormatSupport): SampleContent

  def countCisWithPatchableFiles(parentCiIds: List[String]): Int
  def getArtifactFileInfoByCiId(ciId: String): Option[ArtifactFileInfo]

  def listCisWithPatchableFiles(parentCiIds: List[String], ordering: List[Ordering], paging: Paging): List[ArtifactFileInfo]
}
