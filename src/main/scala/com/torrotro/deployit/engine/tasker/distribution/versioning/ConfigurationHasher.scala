package com.torrotro.deployit.engine.tasker.distribution.versioning

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest

import com.typesafe.config.Config

import scala.jdk.CollectionConverters._

object ConfigurationHasher {

  /**
   * SHA-256 over the bytes of the files (in the order given; a missing file counts as empty) and
   * over the settings under the whitelisted paths of each config, sorted by key. A key is left out
   * when it equals, or starts with, one of the blacklisted keys.
   */
  def generateConfigurationHash(files: Seq[File], configs: Seq[Config], whitelistedConfigurationPaths: Seq[String],
                                blacklistedConfigurationKeys: Set[String]): String = {
    val digest = MessageDigest.getInstance("SHA-256")
    files.filter(_.isFile).foreach(f => digest.update(Files.readAllBytes(f.toPath)))
    for {
      config <- configs
      path <- whitelistedConfigurationPaths if config.hasPath(path)
      entry <- config.withOnlyPath(path).entrySet().asScala.toSeq.sortBy(_.getKey)
      if !blacklistedConfigurationKeys.exists(entry.getKey.startsWith)
    } digest.update(s"${entry.getKey}=${entry.getValue.unwrapped}\n".getBytes("UTF-8"))
    digest.digest().map("%02x".format(_)).mkString
  }
}
