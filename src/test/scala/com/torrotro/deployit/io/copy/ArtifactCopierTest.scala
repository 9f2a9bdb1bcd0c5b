package com.torrotro.deployit.io.copy

import java.nio.file.Files

import com.torrotro.deployit.plugin.overthere.{CopyStrategyName, DefaultCopyStrategyName}
import com.torrotro.overthere.local.LocalFile
import com.torrotro.overthere.{ConnectionOptions, Overthere}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class ArtifactCopierTest {
  /** A folder goes as one archive unpacked on the host, by the strategy the host's connection names, else the folder's default. */
  @Test def copiesAFolderZippedAndUnpacksItOnTheHostWithTheArchiveOptions(): Unit = {
    val src = Files.createTempDirectory("src").resolve("site")
    Files.createDirectories(src.resolve("css")); Files.writeString(src.resolve("css/a.css"), "body{}"); Files.writeString(src.resolve("index.html"), "hi")
    for ((hostStrategy, options) <- Seq[(CopyStrategyName, ArchiveOptions)]((null, ArchiveOptions.fromCopyStrategy(DefaultCopyStrategyName.Tar)),
      (CopyStrategyName.ZipUnix, ArchiveOptions(0, Set("index.html"), DefaultCopyStrategyName.OneByOne, false, "")))) {
      val conn = Overthere.getConnection("local", new ConnectionOptions)
      if (hostStrategy != null) conn.getOptions.set("copyStrategy", hostStrategy)
      val dest = conn.getFile(Files.createTempDirectory("dest").resolve("site").toString)
      ArtifactCopier.copyWithConfig(LocalFile.from(src.toFile), dest, java.util.Map.of(), options)
      assertEquals("hi", Files.readString(src.resolveSibling(dest.getFile("index.html").getPath)))
      assertEquals(options.members.isEmpty, dest.getFile("css/a.css").exists) // members limit what is unpacked
      assertEquals(List("site"), src.getParent.toFile.list.toList) // the local archive is gone
      assertEquals(List("site"), dest.getParentFile.listFiles.asScala.map(_.getName).toList) // and the one on the host
    }
  }
}
