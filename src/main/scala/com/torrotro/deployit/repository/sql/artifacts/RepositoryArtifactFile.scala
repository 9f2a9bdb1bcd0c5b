package com.torrotro.deployit.repository.sql.artifacts

import java.io.{File, IOException, InputStream}
import java.nio.file.Files
import java.util.zip.ZipInputStream

import com.torrotro.deployit.io.ArtifactFile
import com.torrotro.deployit.plugin.api.udm.artifact.{FolderArtifact, SourceArtifact}
import com.torrotro.deployit.repository.sql.ArtifactsSchema.SCHEME
import com.torrotro.overthere.OverthereFile
import com.torrotro.overthere.local.LocalFile
import com.torrotro.xlplatform.artifact.resolution.ArtifactResolverRegistry

import scala.util.{Try, Using}

/**
 * The file of an artifact whose content the repository holds, or that its external file URI names, read from there when
 * used (a folder is its zip unpacked).
 */
class RepositoryArtifactFile(artifact: SourceArtifact, fileName: => String) extends ArtifactFile {
  private var local: OverthereFile = _
  private lazy val name = fileName

  override def getName: String = name
  override def isDirectory: Boolean = artifact.isInstanceOf[FolderArtifact]
  override def isFile: Boolean = !isDirectory
  override def isResolvable: Boolean = true
  override def isResolved: Boolean = local != null

  override def getRawStream: InputStream = {
    val resolved = ArtifactResolverRegistry.resolve(artifact)
    new java.io.FilterInputStream(resolved.openStream()) { override def close(): Unit = try super.close() finally resolved.close() }
  }

  override def getInputStream: InputStream = if (isDirectory) super.getInputStream else getRawStream

  override protected def getLazyFile: OverthereFile = synchronized {
    if (local == null) {
      val target = new File(Files.createTempDirectory("artifact").toFile, name)
      target.getParentFile.deleteOnExit()
      Using.resource(getRawStream) { in =>
        if (isFile) Files.copy(in, target.toPath)
        else Using.resource(new ZipInputStream(in)) { zip =>
          Iterator.continually(zip.getNextEntry).takeWhile(_ != null).filterNot(_.isDirectory).foreach { e =>
            val f = target.toPath.resolve(e.getName).normalize
            // Refuse entries that would be written outside the folder
            if (!f.startsWith(target.toPath.normalize)) throw new IOException(s"Zip entry is outside of the target directory: ${e.getName}")
            Files.createDirectories(f.getParent)
            Files.copy(zip, f)
          }
          target.mkdirs()
        }
      }
      local = LocalFile.valueOf(target)
    }
    local
  }
}

object RepositoryArtifactFile {
  /** Gives an artifact read from the repository its file: the content the repository holds, or that of its file URI where a resolver reads that. */
  def attach(artifact: SourceArtifact): Unit = Option(artifact.getFileUri).filter(_ => artifact.getFile == null).foreach { uri =>
    if (uri.startsWith(SCHEME + ":")) artifact.setFile(new RepositoryArtifactFile(artifact, uri.substring(SCHEME.length + 1)))
    else Try(ArtifactResolverRegistry.lookup(uri)).foreach(resolver =>
      artifact.setFile(new RepositoryArtifactFile(artifact, Using.resource(resolver.resolveLocation(artifact))(_.getFileName))))
  }
}
