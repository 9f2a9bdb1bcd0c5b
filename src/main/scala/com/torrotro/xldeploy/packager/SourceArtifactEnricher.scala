package com.torrotro.xldeploy.packager

import java.io.{File, InputStream}
import java.nio.file.{Files, StandardCopyOption}
import java.security.{DigestInputStream, MessageDigest}

import com.torrotro.deployit.engine.replacer.Placeholders
import com.torrotro.deployit.plugin.api.udm.artifact.{DerivedArtifact, SourceArtifact}
import com.torrotro.deployit.service.replacement.MustachePlaceholderScanner
import com.torrotro.deployit.util.JavaCryptoUtils
import com.torrotro.overthere.OverthereFile
import com.torrotro.overthere.local.LocalFile
import com.torrotro.xldeploy.packager.io.StreamerFactory
import com.torrotro.xldeploy.packager.placeholders.DerivedArtifactEnricher
import com.torrotro.xlplatform.io.FolderChecksum
import org.apache.commons.io.FileUtils

/** The content of an artifact as a named stream, e.g. as resolved from its file URI. */
case class StreamFile(name: String, stream: InputStream)

/**
 * Fills in what an artifact's content determines: its checksum (SHA-1 in hex; for a folder over its files in
 * name order) when none is set, and the {{placeholders}} of its text files unless scanPlaceholders is false.
 * Files the streamer factory knows as zip archives are scanned inside; other archive types are not.
 */
class SourceArtifactEnricher(streamerFactory: StreamerFactory) {

  /** Enriches from the artifact's own local file. */
  def enrichArtifact(artifact: SourceArtifact): Unit = artifact.getFile match {
    case local: LocalFile => enrich(artifact, local.getFile)
    case other => throw new IllegalArgumentException(s"Cannot enrich $artifact: its file $other is not local")
  }

  /** Enriches from a stream of the content; the artifact's file is left as it was. */
  def enrichArtifact(artifact: SourceArtifact, file: StreamFile): Unit = {
    val dir = Files.createTempDirectory("enrich").toFile
    try {
      val copy = new File(dir, file.name)
      Files.copy(file.stream, copy.toPath, StandardCopyOption.REPLACE_EXISTING)
      enrich(artifact, copy)
    } finally FileUtils.deleteQuietly(dir)
  }

  /** The derived artifact's content with its placeholder values filled in. */
  def createDerivedFile(derived: DerivedArtifact[_ <: SourceArtifact]): OverthereFile =
    DerivedArtifactEnricher(derived, streamerFactory).createDerivedFile()

  private def enrich(artifact: SourceArtifact, content: File): Unit = {
    if (artifact.getChecksum == null || artifact.getChecksum.isEmpty) artifact.setProperty("checksum", checksum(content))
    val original = artifact.getFile
    val scanned = asScannable(content)
    try {
      artifact.setFile(LocalFile.valueOf(scanned))
      Placeholders.scanPlaceholders(artifact, new MustachePlaceholderScanner)
    } finally {
      artifact.setFile(original)
      if (scanned != content) FileUtils.deleteQuietly(scanned)
    }
  }

  private def checksum(content: File): String =
    if (content.isDirectory) FolderChecksum.calculateChecksum(FolderChecksum.listAllFilesSorted(content), () => JavaCryptoUtils.getSha1)
    else {
      val digest: MessageDigest = JavaCryptoUtils.getSha1
      val in = new DigestInputStream(Files.newInputStream(content.toPath), digest)
      try in.transferTo(java.io.OutputStream.nullOutputStream()) finally in.close()
      JavaCryptoUtils.digest(digest)
    }

  /** A zip archive under a name the archive detection does not know is scanned through a copy named *.zip. */
  private def asScannable(content: File): File =
    if (content.isFile && streamerFactory.getArchiveType(content.getName) == "zip" && !content.getName.matches("(?i).*\\.(zip|jar|war|ear|dar)")) {
      val zip = new File(content.getParentFile, content.getName + ".zip")
      Files.copy(content.toPath, zip.toPath, StandardCopyOption.REPLACE_EXISTING)
      zip
    } else content
}
