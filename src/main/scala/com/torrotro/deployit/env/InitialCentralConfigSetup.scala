/*
 * Ensures a centralConfiguration directory exists relative to the working directory and seeds it
 * with those fixed YAML files that are absent. Each absent file is copied from the classpath
 * resource at the same relative path. setup creates the directory, checks the expected names
 * against the filesystem, and copies only the missing files, returning the paths it wrote. Files
 * already on disk are not rewritten, because only non-existent paths reach the copy step.
 */
package com.torrotro.deployit.env

import java.nio.file.{Files, OpenOption, Path, Paths}

import grizzled.slf4j.Logging
import org.springframework.util.StreamUtils

import scala.util.Using

object InitialCentralConfigSetup extends Logging {

  private case class DiffResult(filePath: Path, generator: Option[() => Unit] = None)

  val centralConfigPath = "centralConfiguration"

  private val initialCentralConfFiles = Set(
    "deploy-artifact-resolver.yaml",
    "deploy-client.yaml",
    "deploy-cluster.yaml",
    "deploy-command-whitelist.yaml",
    "deploy-db-anonymizer.yaml",
    "deploy-jmx.yaml",
    "deploy-metrics.yaml",
    "deploy-oidc.yaml",
    "deploy-plugins.yaml",
    "deploy-repository.yaml",
    "deploy-satellite.yaml",
    "deploy-secret-complexity.yaml",
    "deploy-server.yaml",
    "deploy-task.yaml",
    "deploy-websockets.yaml"
  )

  /**
   * Returns the paths newly written; an empty set means every expected file already existed.
   */
  def setup(): Set[Path] = {
    createCentralConfigDir()
    val initialDiffs = diffInitialFiles()
    if (initialDiffs.nonEmpty) {
      logger.info("Copying central configuration files if necessary.")
      copyCentralConfigConfToFilesystemBackend(initialDiffs)
    } else {
      Set.empty
    }
  }

  protected def copyCentralConfigConfToFilesystemBackend(diffs: Set[DiffResult]): Set[Path] = {
    val classLoader = Thread.currentThread().getContextClassLoader
    diffs.map {
      diff =>
        // classpath resource names always use forward slashes
        Using.resource(classLoader.getResourceAsStream(diff.filePath.toString.replace("\\", "/"))) { fileStream =>
          // Reads the whole resource into memory and writes it with default open options, which
          // create or truncate the target.
          writeToFile(diff.filePath, StreamUtils.copyToByteArray(fileStream))
        }
    }
  }

  private def writeToFile(path: Path, content: Array[Byte], options: OpenOption*): Path = {
    Using.resource(Files.newOutputStream(path, options: _*)) { writer =>
      writer.write(content)
    }
    path
  }

  private def diffInitialFiles(): Set[DiffResult] = {
    // Keeps only the expected paths that do not exist on disk yet.
    val existingFiles = initialCentralConfFiles.map(Paths.get(centralConfigPath, _))
      .filter(!Files.exists(_))
    existingFiles.map(DiffResult(_))
  }

  private def createCentralConfigDir(): Unit = {
    val centralConfigDir = Paths.get(centralConfigPath)
    if (!Files.exists(centralConfigDir))
      Files.createDirectories(centralConfigDir)
  }

}
