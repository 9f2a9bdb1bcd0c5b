/*
 * Copies an artifact's file into a staging area on a target and remembers where it went. The file
 * lands at staging directory, then task id, then artifact name, then file name, and each missing
 * directory level is created first. On its first call, get stages the file and caches the path;
 * later calls only resolve that path on the given connection. stageFile opens its own connection
 * from the target, stages the file, and logs a failure before rethrowing it.
 */
package com.torrotro.deployit.deployment.stager

import com.torrotro.deployit.plugin.api.udm.artifact.Artifact
import com.torrotro.overthere.{OverthereConnection, OverthereFile}
import com.torrotro.deployit.plugin.api.flow.ExecutionContext
import com.torrotro.deployit.plugin.api.flow.StagingTarget
import com.torrotro.deployit.plugin.api.flow.StagedFile
import com.torrotro.xlplatform.utils.ResourceManagement.using
import org.slf4j.LoggerFactory

import scala.util.Try

object StagingFile extends Serializable {
  val logger = LoggerFactory.getLogger(classOf[StagingFile])
}
class StagingFile(source : Artifact, target : StagingTarget) extends StagedFile {

  def getSource: Artifact = source

  def getTarget: StagingTarget = target

  /**
   * Only get sets this, after its first staging, so calling stageFile does not stop a later get
   * from staging again.
   */
  var stagedFilePath: Option[String] = None

  def get(c: OverthereConnection, ctx: ExecutionContext) : OverthereFile = {
    stagedFilePath.map(c.getFile).getOrElse{
      val file = stageFileWithConnection(ctx, c)
      stagedFilePath = Some(file.getPath)
      file
    }
  }

  def stageFile(ctx: ExecutionContext): OverthereFile = {
    using(target.getConnection) { connection =>
      try {
        stageFileWithConnection(ctx, connection)
      } catch {
        case ex: Exception =>
          ctx.logError(s"Failed to upload [${source.getFile}] to [${connection}]")
          throw ex
      }
    }
  }

  private[this] def stageFileWithConnection(ctx: ExecutionContext, connection: OverthereConnection): OverthereFile = {
    import StagingFile.logger
    ctx.logOutput(s"Staging file [${source.getFile.getName}] to [${connection}]")

    val stagingDir = connection.getFile(target.getStagingDirectoryPath)
    if (!stagingDir.exists()) {
      ctx.logOutput(s"Creating staging directory [${stagingDir}]")
      stagingDir.mkdirs()
    }

    // Each task id gets its own subdirectory, so different tasks keep separate staging trees.
    val taskStagingDir: OverthereFile = stagingDir.getFile(ctx.getTask.getId)

    if(!taskStagingDir.exists()) {
      ctx.logOutput(s"Creating staging directory for task [${taskStagingDir}]")
      taskStagingDir.mkdir()
    }

    // Creates the artifact staging dir, retrying with a numbered suffix when creation fails
    var counter = 0
    def tryCreateLoop(deployedId: String): OverthereFile = {
      val dir: OverthereFile = taskStagingDir.getFile(deployedId)
      Try {
        logger.debug(s"Attempting to create artifact staging dir [${dir}]")
        dir.mkdir()
        dir
      } getOrElse {
        counter += 1
        tryCreateLoop(source.getName + "-" + counter)
      }
    }

    val artifactStagingDir = tryCreateLoop(source.getName)
    ctx.logOutput(s"Successfully created artifact staging dir [${artifactStagingDir}]")

    // The uploaded file keeps the artifact file's own name inside the newly created directory.
    val stagedFile = artifactStagingDir.getFile(source.getFile.getName)
    ctx.logOutput(s"Uploading [${source.getFile}] to [${stagedFile}]")
    source.getFile.copyTo(stagedFile)
    logger.debug(s"Staged file [${stagedFile}]")

    stagedFile
  }

}
