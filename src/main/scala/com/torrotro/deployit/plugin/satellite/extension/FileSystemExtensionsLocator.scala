package com.torrotro.deployit.plugin.satellite.extension

import java.io.File

import com.torrotro.deployit.util.JavaCryptoUtils
import com.torrotro.xlplatform.io.FolderChecksum

/** The server's extensions a satellite needs too: the plugin archives of plugins/ and hotfix/plugins/ and the files of ext/ of the server home. */
object FileSystemExtensionsLocator {
  val folders: List[String] = List("plugins", "hotfix/plugins", "ext")

  /** The checksum of each of the folders that has files. */
  def checksums: Map[String, String] = folders.map(f => f -> FolderChecksum.calculateChecksum(FolderChecksum.listAllFilesSorted(new File(f)), () => JavaCryptoUtils.getSha1))
    .filter(_._2.nonEmpty).toMap
}
