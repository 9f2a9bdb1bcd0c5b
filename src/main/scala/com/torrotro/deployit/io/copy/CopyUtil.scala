/*
 * Builds archive-extraction options for deployable folder artifacts and maps copy strategy names
 * to archive work. The zip helpers hand the file to a Zipper built for the chosen strategy.
 * extractFolder and getDestZippedFile pick a strategy or a file extension by name. The
 * newArchiveOptionsForFolder overloads read strip-component, members and target-path settings from
 * the artifact's properties. They then either build custom ArchiveOptions or fall back to options
 * from the artifact's default copy strategy.
 */
package com.torrotro.deployit.io.copy

import java.util.Collections.emptySet
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployableFolderArtifact
import com.torrotro.deployit.plugin.overthere.CopyStrategyName
import com.torrotro.deployit.plugin.overthere.CopyStrategyName._
import com.torrotro.overthere.local.LocalFile
import com.torrotro.overthere.OverthereFile
import org.slf4j.LoggerFactory
import scala.jdk.javaapi.CollectionConverters

/**
 * Common methods for supporting copy strategies
 */
object CopyUtil {

  private val logger = LoggerFactory.getLogger(getClass)

  private val FILE_FOLDER_TYPE_PROPERTY = "file.Folder"

  def zip(copyStrategy: CopyStrategyName, file: LocalFile): LocalFile = {
    new Zipper(copyStrategy).zip(file)
  }

  def zipWithDirectoryAndExcludeRootDir(copyStrategy: CopyStrategyName, file: LocalFile): LocalFile = {
    new Zipper(copyStrategy).zip(file, true, true)
  }

  def zipWithDirectoryAndRootDir(copyStrategy: CopyStrategyName, file: LocalFile): LocalFile = {
    new Zipper(copyStrategy).zip(file, true)
  }

  def extractFolder(strategyName: CopyStrategyName, srcFileName: String, dest: OverthereFile, archiveOptions: ArchiveOptions, remoteZippedCopy: OverthereFile): Unit = {
    val strategy: CopyStrategy = strategyName match {
      case ZipWindows => CopyStrategies.unzipWindows
      case ZipUnix => CopyStrategies.unzipUnix
      case Tar => CopyStrategies.untar
      case OneByOne => CopyStrategies.oneByOne
    }
    // Only a ZippedCopy strategy extracts anything; any other strategy returns without touching
    // dest.
    if (strategy.isInstanceOf[ZippedCopy]) {
      strategy.asInstanceOf[ZippedCopy].extractFolder(srcFileName, dest, archiveOptions, remoteZippedCopy)
    }
  }

  def getDestZippedFile(dest: OverthereFile, copyStrategyName: CopyStrategyName, sourceFileName: String): OverthereFile = {
    val extension: String = copyStrategyName match {
      case ZipWindows => ".zip"
      case ZipUnix => ".zip"
      case Tar => ".tar"
      case OneByOne => ""
    }
    // The archive sits beside dest, not inside it: for dest /opt/app/web, source "web" and Tar
    // this gives /opt/app/web.tar, while OneByOne gives plain /opt/app/web.
    dest.getParentFile.getFile(sourceFileName + extension)
  }

  def newArchiveOptionsForFolder(bfa: BaseDeployableFolderArtifact, stripComponentsDerived: Integer, membersDerived: java.util.Set[String]): ArchiveOptions = {
    newArchiveOptionsByStripAndMembers(bfa, stripComponentsDerived, membersDerived)
  }

  def newArchiveOptionsForFolder(bfa: BaseDeployableFolderArtifact, resolvedTargetPath: String): ArchiveOptions = {
    val stripComponents = getStripComponents(bfa)
    val members: java.util.Set[String] = getMembers(bfa)

    newArchiveOptionsByStripAndMembers(bfa, stripComponents, members, resolvedTargetPath)
  }

  def newArchiveOptionsForFolder(bfa: BaseDeployableFolderArtifact): ArchiveOptions = {
    // A null resolved path makes getTargetPathDerived fall back to the artifact's own targetPath
    // property.
    newArchiveOptionsForFolder(bfa, null)
  }

  private def newArchiveOptionsByStripAndMembers(bfa: BaseDeployableFolderArtifact, stripComponents: Integer, members: java.util.Set[String], resolvedTargetPath: String = null): ArchiveOptions = {
    logger.debug("getArchiveOptions() - BaseDeployableFolderArtifact detected: {}, Type: {}", bfa.getId, bfa.getType)

    // Forcing the archive is what asks for extraction straight into the target path.
    val extractToTargetPath = bfa.isForceArchive
    val targetDestPath = getTargetPathDerived(bfa, extractToTargetPath, resolvedTargetPath)
    val isTargetPathDerived = checkTargetPathDerivedFound(targetDestPath)
    val tarCopyOptionsApplied = isTarOptionsApplied(stripComponents, members)

    logger.debug(
      """getArchiveOptions() - extractToTargetPath: {}, targetPathDerived: {} , stripComponents: {}, members.size: {}, tarCopyOptionsApplied: {}""",
      extractToTargetPath, isTargetPathDerived, stripComponents, if (members != null) members.size() else 0, tarCopyOptionsApplied)

    // Custom options only when extracting to the target path or tar options are set
    if (extractToTargetPath || tarCopyOptionsApplied) {
      val archiveOptions = new ArchiveOptions(
        stripComponents = stripComponents,
        members = CollectionConverters.asScala(new java.util.TreeSet[String](members)).toSet,
        defaultCopyStrategyName = bfa.getDefaultCopyStrategyName,
        extractToTargetPath = extractToTargetPath && isTargetPathDerived,
        targetDestPath = targetDestPath
      )
      logger.debug("getArchiveOptions() - created custom ArchiveOptions: {}", archiveOptions)
      archiveOptions
    } else {
      val archiveOptions = newArchiveOptionsFromDefaultCopyStrategy(bfa)
      logger.debug("getArchiveOptions() - using default ArchiveOptions: {}", archiveOptions)
      archiveOptions
    }
  }

  def newArchiveOptionsFromDefaultCopyStrategy(bfa: BaseDeployableFolderArtifact): ArchiveOptions = {
    // The null check is on the strategy object, but the options are built from its name.
    if (bfa.getDefaultCopyStrategy != null) {
      ArchiveOptions.fromCopyStrategy(bfa.getDefaultCopyStrategyName)
    } else {
      ArchiveOptions.newDefaultInstance()
    }
  }

  def isDeployableFileFolder(bfa: BaseDeployableFolderArtifact): Boolean = {
    FILE_FOLDER_TYPE_PROPERTY.equals(bfa.getType.toString)
  }

  def isTarOptionsApplied(stripComponents: Int, members: java.util.Set[String]): Boolean = {
    stripComponents > 0 || (members != null && ! members.isEmpty)
  }

  def getMembers(bfa: BaseDeployableFolderArtifact): java.util.Set[String] = {
    if (bfa.hasProperty("members")) {
      val members = bfa.getProperty("members").asInstanceOf[java.util.Set[String]]
      // A present but null property reads as an empty, immutable set.
      Option(members).getOrElse(emptySet[String])
    } else {
      emptySet[String]
    }
  }

  def getStripComponents(bfa: BaseDeployableFolderArtifact): Int = {
    if (bfa.hasProperty("stripComponents")) {
      // "2" gives 2, while a null or empty value gives 0. A non-numeric value makes
      // Integer.parseInt throw NumberFormatException.
      Option(bfa.getProperty("stripComponents"))
        .map(_.toString)
        .filter(_.nonEmpty)
        .map(Integer.parseInt)
        .getOrElse(0)
    } else {
      0
    }
  }

  def checkTargetPathDerivedFound(targetDestPath: String): Boolean = {
    // An empty string counts as not found, the same as null.
    targetDestPath != null && targetDestPath.nonEmpty
  }

  def getTargetPathDerived(bfa: BaseDeployableFolderArtifact, extractToTargetPath: Boolean, resolvedTargetPath: String = null): String = {
    extractToTargetPath match {
      case false => null
      case true =>
        // An explicitly resolved path wins only when non-empty. Otherwise the targetPath property
        // is used, and a missing or null property yields null.
        Option(resolvedTargetPath).filter(_.nonEmpty).orElse {
          Option.when(bfa.hasProperty("targetPath"))(bfa.getProperty("targetPath")).flatMap(Option(_)).map(_.toString)
        }.orNull
    }
  }
}
