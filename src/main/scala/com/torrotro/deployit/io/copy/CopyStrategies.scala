package com.torrotro.deployit.io.copy

import com.torrotro.deployit.plugin.overthere.CopyStrategyName
import com.torrotro.deployit.plugin.overthere.CopyStrategyName._
import com.torrotro.overthere.local.LocalFile
import com.torrotro.overthere.{CmdLine, OverthereExecutionOutputHandler, OverthereFile, RuntimeIOException}

/** A way to copy a local folder to a host. */
trait CopyStrategy {
  def name: String
  def zipFormat: CopyStrategyName
  def copyZipped(src: LocalFile, dest: OverthereFile, archiveOptions: ArchiveOptions): Unit
}

/**
 * Copies a folder as one archive of its content put beside the destination and unpacked there by a command on the
 * host. When the options extract to the target path, the archive stays for the step that extracts it there.
 */
class ZippedCopy(val name: String, val zipFormat: CopyStrategyName, unpack: (String, String, ArchiveOptions) => CmdLine) extends CopyStrategy {

  override def copyZipped(src: LocalFile, dest: OverthereFile, archiveOptions: ArchiveOptions): Unit = {
    val archive = zipFormat.zip(src, addDirectories = true, excludeRootDir = true)
    val remote = CopyUtil.getDestZippedFile(dest, zipFormat, src.getName)
    try archive.copyTo(remote) finally archive.delete()
    if (!archiveOptions.extractToTargetPath) extractFolder(src.getName, dest, archiveOptions, remote)
  }

  /** Unpacks the archive on the host into dest (or the options' target path) and removes it. */
  def extractFolder(srcFileName: String, dest: OverthereFile, archiveOptions: ArchiveOptions, remoteZippedCopy: OverthereFile): Unit = {
    val target = if (archiveOptions.extractToTargetPath) dest.getConnection.getFile(archiveOptions.targetDestPath) else dest
    if (!target.exists) target.mkdirs()
    val out = new StringBuilder
    val handler = new OverthereExecutionOutputHandler {
      override def handleLine(line: String): Unit = out.append(line).append('\n')
      override def handleChar(c: Char): Unit = ()
    }
    val code = dest.getConnection.execute(handler, handler, unpack(remoteZippedCopy.getPath, target.getPath, archiveOptions))
    if (code != 0) throw new RuntimeIOException(s"Cannot extract $srcFileName into ${target.getPath} (exit code $code): $out")
    remoteZippedCopy.delete()
  }
}

object CopyStrategies {
  val oneByOne: CopyStrategy = new CopyStrategy {
    val name = "one by one"
    val zipFormat: CopyStrategyName = OneByOne
    override def copyZipped(src: LocalFile, dest: OverthereFile, archiveOptions: ArchiveOptions): Unit = src.copyTo(dest)
  }

  private def members(o: ArchiveOptions) = o.members.toSeq.filter(_.trim.nonEmpty)

  val untar = new ZippedCopy("untar", Tar, (archive, target, o) =>
    CmdLine.build(Seq("tar", "-xf", archive, "-C", target) ++ Option.when(o.stripComponents > 0)(s"--strip-components=${o.stripComponents}") ++ members(o): _*))

  val unzipUnix = new ZippedCopy("unzip", ZipUnix, (archive, target, o) =>
    CmdLine.build(Seq("unzip", "-o", "-q", archive) ++ members(o) ++ Seq("-d", target): _*))

  val unzipWindows = new ZippedCopy("unzip windows", ZipWindows, (archive, target, _) =>
    CmdLine.build("powershell", "-NoProfile", "-Command", s"Expand-Archive -Force -LiteralPath '$archive' -DestinationPath '$target'"))
}
