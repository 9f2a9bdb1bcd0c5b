/*
 * Writes an archive file by opening a buffered stream, wrapping it in the zip or tar writer the
 * file name calls for, and handing that writer to the caller's block. The file stream is closed
 * afterwards even when the block throws.
 */
package com.torrotro.xldeploy.packager.io

import java.io.{BufferedOutputStream, File, FileOutputStream}

import com.torrotro.deployit.util.TryWith
import org.apache.commons.compress.archivers.{ArchiveEntry, ArchiveOutputStream}
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream

object ArtifactIOUtils {
  /** Writes the archive file through the block; its archive type (zip or tar) comes from its name. */
  def withArchiveOutputStream(archive: File, block: ArchiveOutputStream[ArchiveEntry] => Unit)(implicit sf: StreamerFactory): Unit =
    TryWith(new BufferedOutputStream(new FileOutputStream(archive))) { out =>
      val os = sf.getArchiveType(archive.getName) match {
        case "zip" => new ZipArchiveOutputStream(out)
        // POSIX long-file mode lets tar entries carry names longer than the classic header allows,
        // instead of failing on them.
        case "tar" => val t = new TarArchiveOutputStream(out); t.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX); t
        // Compressed types such as tar.gz, and non-archive names (type null), end here before the
        // block runs.
        case other => throw new IllegalArgumentException(s"Cannot write an archive of type $other: ${archive.getName}")
      }
      block(os.asInstanceOf[ArchiveOutputStream[ArchiveEntry]])
      // finish writes the archive's closing records; the underlying stream is closed by TryWith.
      os.finish()
    }
}
