/*
 * Supplies an artifact's file on demand by making a temporary file on the given connection, named
 * after the artifact's file, and copying the artifact's content into it. Nothing is kept between
 * calls, so every call to get uploads again.
 */
package com.torrotro.deployit.deployment.stager

import com.torrotro.deployit.plugin.api.udm.artifact.Artifact
import com.torrotro.overthere.{OverthereConnection, OverthereFile}
import com.torrotro.deployit.plugin.api.flow.ExecutionContext
import com.torrotro.deployit.plugin.api.flow.StagedFile
import org.slf4j.{Logger, LoggerFactory}

object JustInTimeFile extends Serializable {
  val logger: Logger = LoggerFactory.getLogger(classOf[JustInTimeFile])
}

class JustInTimeFile(source: Artifact) extends StagedFile {

  override def get(c: OverthereConnection, ctx: ExecutionContext): OverthereFile = {
    import JustInTimeFile.logger
    logger.debug(s"Creating temporary file for artifact [${source.getName}]")
    // The temp file takes the artifact file's own name, so the target sees the same file name.
    val uploadedFileArtifact: OverthereFile = c.getTempFile(source.getFile.getName)

    ctx.logOutput(s"Uploading artifact [${uploadedFileArtifact.getPath}]")
    source.getFile.copyTo(uploadedFileArtifact)

    logger.debug(s"Uploaded artifact [${uploadedFileArtifact.getPath}]")

    uploadedFileArtifact
  }
}
