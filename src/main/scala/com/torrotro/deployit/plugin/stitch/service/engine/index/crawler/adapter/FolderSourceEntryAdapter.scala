/*
 * Presents a local filesystem folder or file as a source entry for the crawler. Listing walks the
 * whole tree under the entry and keeps regular files with no hidden path component. It logs every
 * one of them, then keeps only names matching the stitch prefix and suffix lists and wraps each in
 * a new adapter. Reading opens a file reader on the entry's own path.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.adapter

import java.io.{FileReader, Reader}
import java.nio.file._

import com.torrotro.deployit.plugin.api.flow.ExecutionContext
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.RepositoryCrawler._
import com.torrotro.deployit.plugin.stitch.service.engine.util.FileUtil._
import grizzled.slf4j.Logging

import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

object FolderSourceEntryAdapter {
  def apply(path: Path): SourceEntryAdapter = {
    new FolderSourceEntryAdapter(path.toAbsolutePath.toString)
  }

  def apply(path: String): SourceEntryAdapter = {
    FolderSourceEntryAdapter(Paths.get(path))
  }
}

class FolderSourceEntryAdapter(val path: String) extends SourceEntryAdapter with Logging {
  private val entryPath = Paths.get(path)

  override def exists: Boolean = Files.exists(entryPath)

  /**
   * Anything that is not a directory counts as a file, including a path that does not exist.
   */
  override def isFile: Boolean = !Files.isDirectory(entryPath)

  //TODO: consider moving this logic to crawler / adapt to recursive listing
  private def isStitchRuleFile(filteredPath: Path): Boolean = {
    // A name matches only if it both starts with some declared prefix and ends with some declared
    // suffix.
    filteredPath.getFileName.toString match {
      case positiveMatch if stitchDeclarationFilePrefixes.exists(prefix => positiveMatch.startsWith(prefix)) && stitchDeclarationFileSuffixes.exists(suffix => positiveMatch.endsWith(suffix)) => true
      case _ => false
    }
  }

  /**
   * Rebuilds the path one component at a time under root, so a hidden parent directory hides every
   * file below it. A component whose check throws is logged and treated as visible.
   */
  private def isHidden(checkedPath: Path, root: Path): Boolean = {
    var bufferPath = Paths.get(root.toString)

    for( i <- 0 until  checkedPath.getNameCount) {
      bufferPath = Paths.get(bufferPath.toString, checkedPath.getName(i).toString)

      Try {
        Files.isHidden(bufferPath)
      } match {
        case Success(isHidden) if isHidden => return true
        case Failure(_) => warn(s"Could not read $bufferPath - skipping in check")
        case _ =>
      }
    }

    false
  }

  override def list(implicit ctx: ExecutionContext): Stream[SourceEntryAdapter] = {
    if (!isFile) {
      ctx.logOutput("Walking file tree...")
      //TODO: consider moving filtering to crawler / adapt to recursive listing
      val pathsInDirectory = Files.walk(entryPath).iterator().asScala.toStream
        .filter(filteredPath => Files.isRegularFile(filteredPath) && !isHidden(getRelativePath(filteredPath, entryPath), entryPath))

      // Taking the size forces the whole walk. Because Stream memoizes, the later foreach and
      // filter reuse the collected entries.
      ctx.logOutput(s"Total entries found [${pathsInDirectory.size}]:")
      pathsInDirectory.foreach(pathInDirectory => {
        ctx.logOutput(s"[${getRelativePathAsString(pathInDirectory, entryPath)}]")
      })

      // Children are built through the Path overload, so their paths become absolute.
      val stitchRelatedFiles = pathsInDirectory.filter(isStitchRuleFile(_)).map(FolderSourceEntryAdapter(_))
      ctx.logOutput(s"Stitch related entries [${stitchRelatedFiles.size}]:")
      stitchRelatedFiles
    } else {
      Stream.empty
    }
  }

  override def read(): Reader = {
    new FileReader(entryPath.toFile)
  }
}
