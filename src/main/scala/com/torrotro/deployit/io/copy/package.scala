/*
 * Packs a local file or directory tree into a .zip or .tar archive placed beside it, chosen by
 * copy strategy, or hands the file back unchanged for one-by-one copying. The implicit Zipper adds
 * zip to a strategy name; zip picks an extension and an entry factory, then the tree is walked
 * recursively. Each file is written as an entry named by its path relative to a root, carrying
 * POSIX permissions where the filesystem exposes them. Directory entries are written only on
 * request.
 */
package com.torrotro.deployit.io

import java.io.File
import java.nio.file.attribute.{PosixFileAttributeView, PosixFilePermission}
import java.nio.file.{Files, Path, Paths}
import java.util

import com.torrotro.deployit.plugin.overthere.CopyStrategyName
import com.torrotro.deployit.plugin.overthere.CopyStrategyName.{OneByOne, Tar, ZipUnix, ZipWindows}
import com.torrotro.deployit.util.FileUnixPermissionUtil.getFilePermissionsAsInt
import com.torrotro.deployit.util.{StreamFactoryUtil, TryWith}
import com.torrotro.overthere.local.LocalFile
import com.torrotro.overthere.util.OverthereUtils.write
import com.torrotro.xldeploy.packager.io.ArtifactIOUtils.withArchiveOutputStream
import com.torrotro.xlplatform.sugar.TempDirectorySugar
import org.apache.commons.compress.archivers.{ArchiveEntry, ArchiveOutputStream}
import org.apache.commons.compress.archivers.jar.JarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry

package object copy extends TempDirectorySugar {

  implicit class Zipper(zipFmt: CopyStrategyName) {
    def zip(f: LocalFile, addDirectories: Boolean = false, excludeRootDir: Boolean = false): LocalFile = zipFmt match {
      case OneByOne => f
      // Windows separators become forward slashes so zip entry names use the archive's separator.
      case ZipWindows | ZipUnix => createZipfile(f, ".zip", { file => { n: String =>
        new ZipArchiveEntry(file, n.replace("\\", "/"))
      }}, addDirectories, excludeRootDir)
      case Tar => createZipfile(f, ".tar", { file => { n: String =>
        new TarArchiveEntry(file, n)
      }}, addDirectories, excludeRootDir)
    }

    /**
     * The archive sits in the source's parent directory with the extension appended, so "app"
     * becomes "app.zip".
     */
    private def createZipfile(f: LocalFile, extension: String, createEntry: File => String => ArchiveEntry, addDirectories: Boolean = false, excludeRootDir: Boolean = false) = {
      val zipped = new File(f.getFile.getParentFile, f.getName + extension)
      // The stream factory is picked up implicitly by withArchiveOutputStream.
      implicit val sf = StreamFactoryUtil.fetchStreamFactory()
      withArchiveOutputStream(zipped, os => {
        // writes all children to archive, excludes root dir in archive
        if (excludeRootDir && f.isDirectory) f.listFiles().forEach(child => recursivelyWriteToZip(f.getFile.toPath, child.asInstanceOf[LocalFile], createEntry, os, addDirectories))
        // writes everything including the root dir to the archive
        else recursivelyWriteToZip(f.getFile.getParentFile.toPath, f, createEntry, os, addDirectories)
      })
      LocalFile.from(zipped)
    }
  }

  private def recursivelyWriteToZip(root: Path, file: LocalFile, createEntry: File => String => ArchiveEntry, stream: ArchiveOutputStream[ArchiveEntry], addDirectories: Boolean): Unit = {
    // With root as the parent directory, root /tmp and file /tmp/app/a.txt give "app/a.txt"; with
    // root as the source directory itself, the name is "a.txt".
    val relPath: String = root.relativize(file.getFile.toPath).toString
    if (file.isFile) {
      val archiveEntry = createEntry(file.getFile)(relPath)
      setPosixPermissions(file, archiveEntry)
      stream.putArchiveEntry(archiveEntry)
      TryWith(file.getInputStream) { is => write(is, stream) }
      stream.closeArchiveEntry()
    } else {
      if (addDirectories) {
        // A trailing slash is what marks the entry as a directory rather than an empty file.
        val dirEntryName = if (relPath.endsWith("/")) relPath else relPath + "/"
        val archiveEntry = createEntry(file.getFile)(dirEntryName)
        setPosixPermissions(file, archiveEntry)
        stream.putArchiveEntry(archiveEntry)
        stream.closeArchiveEntry()
      }
      // Children are visited whether or not a directory entry was written, so files are archived
      // either way.
      file.listFiles().forEach(cf => recursivelyWriteToZip(root, cf.asInstanceOf[LocalFile], createEntry, stream, addDirectories))
    }
  }

  private def setPosixPermissions(file: LocalFile, entry: ArchiveEntry) = {
    var permissions: util.Set[PosixFilePermission] = null
    // This is null on filesystems without POSIX attributes, leaving permissions null and the
    // entry's mode untouched.
    val posixView = Files.getFileAttributeView(Paths.get(file.getPath), classOf[PosixFileAttributeView])
    if (posixView != null) {
      val attributes = posixView.readAttributes
      permissions = attributes.permissions
    }

    if (permissions != null) {
      entry match {
        // Tar entries take the permission bits as their mode, while zip entries store them as a
        // Unix mode.
        case e: TarArchiveEntry => e.setMode(getFilePermissionsAsInt(permissions))
        case e: ZipArchiveEntry => e.setUnixMode(getFilePermissionsAsInt(permissions))
        case e: JarArchiveEntry => e.setUnixMode(getFilePermissionsAsInt(permissions))
        case _ => // do not set for other types
      }
    }
  }

}
