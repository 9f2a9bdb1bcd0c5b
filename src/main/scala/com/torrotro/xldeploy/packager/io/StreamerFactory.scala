package com.torrotro.xldeploy.packager.io

import com.typesafe.config.Config

import scala.jdk.CollectionConverters._

/**
 * Knows which artifact files are archives: a file name's extension (the longest that matches, so
 * "app.tar.gz" is "tar.gz") maps to the archive type its content is read as, e.g. "ear" -> "zip".
 */
class StreamerFactory(val archiveExtensions: Map[String, String]) {

  /** The archive type of the named file, or null when it is not an archive. */
  def getArchiveType(fileName: String): String = {
    val name = fileName.toLowerCase
    archiveExtensions.filter { case (ext, _) => name.endsWith("." + ext) }
      .maxByOption(_._1.length).map(_._2).orNull
  }
}

object StreamerFactory {
  val ArchiveExtensionsPath = "xl.xldeploy.placeholders.archive-extensions"

  private val builtIn = Map("zip" -> "zip", "jar" -> "zip", "war" -> "zip", "ear" -> "zip",
    "tar" -> "tar", "tar.gz" -> "tar.gz", "tgz" -> "tar.gz", "tar.bz2" -> "tar.bz2")

  def defaultMappings: StreamerFactory = new StreamerFactory(builtIn)

  /** The built-in mappings with those configured under [[ArchiveExtensionsPath]] added or overriding. */
  def forConfig(config: Config): StreamerFactory = {
    val configured = if (config.hasPath(ArchiveExtensionsPath))
      config.getConfig(ArchiveExtensionsPath).entrySet().asScala.map(e => e.getKey.replace("\"", "") -> e.getValue.unwrapped.toString).toMap
    else Map.empty[String, String]
    new StreamerFactory(builtIn ++ configured)
  }
}
