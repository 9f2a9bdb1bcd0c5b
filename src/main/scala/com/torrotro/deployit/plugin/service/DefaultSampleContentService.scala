/*
 * Loads sample content either from a deployable artifact in the repository or from an uploaded
 * stream, checks its extension and size, and parses it into sections with the matching format
 * support. It also counts and lists artifacts with supported extensions under at most 20 parent
 * CIs through the source artifact repository.
 */
package com.torrotro.deployit.plugin.service

import com.torrotro.deployit.engine.api.dto.ImplicitConversions.listOfOrderingToListOfTuples
import com.torrotro.deployit.engine.api.dto.ImplicitConversions.pagingToTuple
import com.torrotro.deployit.engine.api.dto.{Ordering, Paging}
import com.torrotro.deployit.engine.spi.exception.{DeployitException, HttpResponseCodeResult, SuppressStackTrace}
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployableArtifact
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.repository.sql.artifacts.model.ArtifactFileInfo
import com.torrotro.deployit.repository.sql.artifacts.{SourceArtifactQueryParams, SourceArtifactRepository}
import org.springframework.beans.factory.annotation.{Autowired, Value}
import org.springframework.stereotype.Service

import java.io.{BufferedInputStream, InputStream}
import scala.util.{Failure, Success}

/**
 * Raised when too many parent CI ids are given; annotated to answer with status 422 and no stack
 * trace.
 */
@SuppressStackTrace(suppressStackTrace = true)
@HttpResponseCodeResult(statusCode = 422)
case class FilterCriteriaIsTooBroadException(message: String) extends DeployitException(message)

@Service
class DefaultSampleContentService @Autowired()(repositoryService: RepositoryService,
                                               sampleContentTransformer: SampleContentTransformer,
                                               formatSupportProvider: FormatSupportProvider,
                                               @Value("${xl.xldeploy.patch-dictionaries.max-file-size}") maxFileSizeMb: Int,
                                               sourceArtifactRepository: SourceArtifactRepository) extends SampleContentService {

  private val maxParentIds = 20

  private def isFileTooLarge(is: InputStream): Boolean = {
    // Configured megabytes become bytes, e.g. 10 gives 10485760.
    val fileSizeLimit = maxFileSizeMb * 1024 * 1024
    // Reads up to one byte past the limit and rewinds, so the stream must support mark/reset.
    is.mark(fileSizeLimit + 1)
    // A stream of exactly the limit passes; one more byte makes size exceed it.
    val size = is.readNBytes(fileSizeLimit + 1).length
    is.reset()
    size > fileSizeLimit
  }

  private def transformContent(ciId: String, is: InputStream)(implicit support: PatchFormatSupport) = {
    sampleContentTransformer.transform(is) match {
      case Success(content) => content
      case Failure(exception) => throw new DataProcessingException(ciId, exception)
    }
  }

  private def validateAndTransformArtifactContent(artifact: BaseDeployableArtifact, ciId: String) = {
    val supportedFormats = formatSupportProvider.extensions
    // Takes the text after the last dot, ignoring the first segment: "app.config.json" gives
    // Some("json"), while "README" gives None because nothing follows the first segment.
    val extOption = artifact.getFile.getName.split('.').tail.lastOption
    val inputStream = new BufferedInputStream(artifact.getFile.getInputStream)
    // Extension checks come before the size read, so unsupported files are rejected without
    // reading; the stream is closed whatever the outcome.
    try extOption match {
      case None => throw new UnsupportedFileTypeException(ciId)
      case Some(ext) if !supportedFormats.contains(ext) => throw new UnsupportedFileTypeException(ciId)
      case Some(_) if isFileTooLarge(inputStream) => throw new FileIsTooLargeException(ciId)
      case Some(ext) => transformContent(ciId, inputStream)(formatSupportProvider.getExtensionSupport(ext))
    } finally inputStream.close()
  }

  override def getArtifactContentByCiId(ciId: String): SampleContent = {
    // Any item read that is not a BaseDeployableArtifact is rejected with WrongCITypeException.
    repositoryService.read[com.torrotro.deployit.plugin.api.udm.ConfigurationItem](ciId, 1) match {
      case elem if elem.isInstanceOf[BaseDeployableArtifact] =>
        validateAndTransformArtifactContent(elem.asInstanceOf[BaseDeployableArtifact], ciId)
      case _ => throw new WrongCITypeException(ciId)
    }
  }

  private def transformCustomContentResponse(sample: InputStream)(implicit patchFormatSupport: PatchFormatSupport): SampleContent =
    sampleContentTransformer.transform(sample) match {
      case Success(content) => content
      case Failure(exception) => throw ContentParsingException(exception)
    }

  override def validateAndTransformCustomContent(content: InputStream)
                                                (implicit patchFormatSupport: PatchFormatSupport): SampleContent = {
    // Wrapping gives the mark/reset support that isFileTooLarge needs before the same stream is
    // parsed.
    val buffered = new BufferedInputStream(content)
    if (isFileTooLarge(buffered)) throw ContentTooLargeException(maxFileSizeMb)
    else transformCustomContentResponse(buffered)
  }

  private def validatePatchableFilesRequestParams(parentCiIds: List[String]): Unit = {
    // Twenty parent ids are accepted; twenty-one raise FilterCriteriaIsTooBroadException.
    if (parentCiIds.length > maxParentIds) {
      throw FilterCriteriaIsTooBroadException(s"Your filter criteria is too broad. Maximum allowed amount of package filters is: $maxParentIds")
    }
  }

  override def countCisWithPatchableFiles(parentCiIds: List[String]): Int = {
    validatePatchableFilesRequestParams(parentCiIds)
    // Counts only artifacts whose extension a registered format support handles; unlike listing,
    // the unique filter is requested explicitly.
    sourceArtifactRepository
      .count(SourceArtifactQueryParams(parentCiIds, formatSupportProvider.extensions, None, Nil, withUniqueFilterApplied = true))
  }

  override def getArtifactFileInfoByCiId(ciId: String): Option[ArtifactFileInfo] = {
    // Queries just the given CI with paging 1 -> 1 and returns None when nothing matches.
    sourceArtifactRepository
      .list(SourceArtifactQueryParams(paging = Some(1 -> 1), ciIds = List(ciId)))
      .headOption
  }

  override def listCisWithPatchableFiles(parentCiIds: List[String], ordering: List[Ordering], paging: Paging): List[ArtifactFileInfo] = {
    validatePatchableFilesRequestParams(parentCiIds)
    // Uses the same extension filter as counting, plus the caller's paging and ordering.
    sourceArtifactRepository
      .list(SourceArtifactQueryParams(parentCiIds, formatSupportProvider.extensions, Some(paging), ordering))
  }
}
