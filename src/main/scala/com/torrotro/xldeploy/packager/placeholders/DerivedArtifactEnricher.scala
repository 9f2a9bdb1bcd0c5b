package com.torrotro.xldeploy.packager.placeholders

import java.nio.charset.Charset
import java.nio.file.{Files, Path}
import java.util.regex.Pattern

import com.torrotro.deployit.engine.replacer.Placeholders
import com.torrotro.deployit.io.ArtifactFile
import com.torrotro.deployit.plugin.api.udm.artifact.{DerivedArtifact, SourceArtifact}
import com.torrotro.deployit.service.replacement.DictionaryPlaceholderReplacer
import com.torrotro.overthere.local.LocalFile
import com.torrotro.overthere.{OperatingSystemFamily, OverthereFile}
import com.torrotro.xldeploy.packager.io.StreamerFactory

/** Whether the derived content must be transcoded for its destination: text for z/OS hosts is EBCDIC. */
case class TranscodeSpec(isDestinationHostRequireTranscodeToEbcdic: Boolean)

/**
 * Gives a derived artifact (a deployed) the content of its source with the deployed's placeholder values
 * filled in; for a z/OS destination the text files of the result are rewritten in EBCDIC (IBM-1047).
 */
case class DerivedArtifactEnricher(derived: DerivedArtifact[_ <: SourceArtifact], streamerFactory: StreamerFactory, destination: OverthereFile) {

  val getTranscodeSpec: TranscodeSpec = TranscodeSpec(destination != null && destination.getConnection != null &&
    destination.getConnection.getHostOperatingSystem == OperatingSystemFamily.ZOS)

  /** Sets the derived artifact's file to its content with placeholders replaced. */
  def enrichArtifact(): Unit = derived.setFile(createDerivedFile())

  /** The source's content is read from the local disk: an artifact file (e.g. the repository's) is fetched there first. */
  def createDerivedFile(): OverthereFile = Option(derived.getSourceArtifact).getOrElse(derived).synchronized {
    val (original, source) = (derived.getFile, Option(derived.getSourceArtifact).map(_.getFile).orNull)
    try {
      source match { case a: ArtifactFile => derived.getSourceArtifact.setFile(a.getParentFile.getFile(a.getName)) case _ => }
      Placeholders.replacePlaceholders(derived, new DictionaryPlaceholderReplacer)
      val file = derived.getFile
      if (getTranscodeSpec.isDestinationHostRequireTranscodeToEbcdic && file != null) transcoded(file) else file
    } finally {
      derived.setFile(original)
      if (source != null) derived.getSourceArtifact.setFile(source)
    }
  }

  private def transcoded(file: OverthereFile): OverthereFile = {
    val source = new PlaceholdersUtil.SourceArtifactUtil(derived.getSourceArtifact).toLocalFile.toPath
    val from = file.asInstanceOf[LocalFile].getFile.toPath
    val target = Files.createTempDirectory(source.getParent, "ebcdic").resolve(from.getFileName)
    val text = Pattern.compile(derived.getSourceArtifact.getTextFileNamesRegex, Pattern.CASE_INSENSITIVE | Pattern.COMMENTS)
    def copy(f: Path, t: Path): Unit =
      if (Files.isDirectory(f)) { Files.createDirectories(t); Files.list(f).forEach(c => copy(c, t.resolve(c.getFileName.toString))) }
      else if (text.matcher(f.getFileName.toString).matches && streamerFactory.getArchiveType(f.getFileName.toString) == null)
        Files.writeString(t, Files.readString(f, Charset.defaultCharset()), Charset.forName("IBM1047"))
      else Files.copy(f, t)
    copy(from, target)
    LocalFile.valueOf(target.toFile)
  }
}

object DerivedArtifactEnricher {
  /** For content that stays on this side (no destination host to transcode for). */
  def apply(derived: DerivedArtifact[_ <: SourceArtifact], streamerFactory: StreamerFactory): DerivedArtifactEnricher =
    new DerivedArtifactEnricher(derived, streamerFactory, null)
}
