/*
 * Renames the dotted archive extension keys "tar.gz" and "tar.bz2" to "tar-gz" and "tar-bz2" in
 * the central-config artifact resolver YAML file. doUpgrade runs updateConfiguration, which loads
 * the file into a Java map tree and finds the first "archive-extensions" node with findKeyInMap.
 * It rebuilds that node with the renamed keys, puts it back with updateKeyInMap, and dumps the
 * whole tree over the file. Both walks search in the same depth-first order, so they reach the
 * same node.
 */
package com.torrotro.deployit.core.upgrade.configuration

import com.torrotro.deployit.core.upgrade.configuration.common.BaseConfigurationUpgrader
import com.torrotro.deployit.server.api.upgrade.{Upgrade, Version}
import org.yaml.snakeyaml.{DumperOptions, Yaml}

import java.io.{File, FileInputStream, FileWriter}
import java.util
import java.util.{List => JList, Map => JMap}
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

class ArtifactResolver2510ArchiveExtensionUpgrader extends Upgrade with BaseConfigurationUpgrader {

  /**
   * Matched at any depth; the first match in depth-first order is the node that is read and
   * replaced.
   */
  val XL_ARCHIVE_EXTENSIONS_PATH = "archive-extensions"

  override def destinationFileName: String = "deploy-artifact-resolver.yaml"

  override def configurationFileDescription: String = "Artifact Resolver Configuration"

  override def upgradeVersion(): Version = Version.valueOf("central-config", "25.1.0")

  override def doUpgrade(): Boolean = {
    Try(updateConfiguration()) match {
      case Success(_) =>
        logger.info(s"Updating archive-extensions ' from $destinationFileName")
        true
      // Failures, such as an unreadable file, are logged and reported as false rather
      // than thrown.
      case Failure(e: Exception) =>
        logger.info(s"$destinationFileName configuration cannot be updated: ${e.getMessage}")
        false
      // Non-fatal throwables that are not Exceptions also yield false, but nothing is logged.
      case _ => false
    }
  }

  override protected def updateConfiguration(): Unit = {
    val configFile = new File(s"$centralConfFolder/$destinationFileName")
    // 10.3.0 writes the file only when xl-deploy.conf had archive extensions: without it there is nothing to rename.
    if (!configFile.isFile) return
    val originalMap = readYamlFile(configFile)
    // A missing key or a null value gives an empty map, which skips the rewrite and leaves the
    // file untouched.
    var updatedMap: Map[String, Object] = findKeyInMap(originalMap, XL_ARCHIVE_EXTENSIONS_PATH) match {
      case Some(value) if value != null => value.asScala.toMap
      case _ => Map.empty
    }
    if (updatedMap.nonEmpty) {
      // Rename dotted extension keys to their dashed form
      if (updatedMap.contains("tar.gz")) {
        // Adds the dashed key with the dotted key's value, then drops the dotted key, so {tar.gz:
        // x, zip: y} ends with keys tar-gz and zip; an existing tar-gz value is overwritten.
        updatedMap = (updatedMap + ("tar-gz" -> updatedMap("tar.gz"))) - "tar.gz"
      }
      if (updatedMap.contains("tar.bz2")) {
        updatedMap = (updatedMap + ("tar-bz2" -> updatedMap("tar.bz2"))) - "tar.bz2"
      }
      // Converts back to a Java map for SnakeYAML to serialise.
      updateKeyInMap(originalMap, XL_ARCHIVE_EXTENSIONS_PATH, updatedMap.asJava)
      val dumperOptions = new DumperOptions()
      dumperOptions.setPrettyFlow(true)
      dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK)
      val yaml = new Yaml(dumperOptions)
      // FileWriter truncates the file, so it is opened only after the new tree is built.
      val writer = new FileWriter(configFile)
      try yaml.dump(originalMap, writer)
      finally writer.close()
    }
  }

  private def readYamlFile(file: File): util.Map[String, Object] = {
    val dumperOptions = new DumperOptions()
    dumperOptions.setPrettyFlow(true)
    dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK)
    val parser: Yaml = new Yaml(dumperOptions)
    val input = new FileInputStream(file)
    try parser.load(input).asInstanceOf[java.util.Map[String, Object]]
    finally input.close()
  }

  /**
   * Descends into nested maps and into maps held in lists; scalar list items and lists nested
   * directly in lists are not entered. For {a: [{archive-extensions: {...}}]} it checks a, walks
   * the list's map and returns the inner map.
   */
  def findKeyInMap(map: JMap[String, Object], targetKey: String): Option[JMap[String, Object]] = {
    def search(map: JMap[String, Object]): Option[JMap[String, Object]] = {
      for ((key, value) <- map.asScala) {
        if (key == targetKey) {
          return Some(value.asInstanceOf[JMap[String, Object]])
        }
        if (value.isInstanceOf[java.util.Map[_, _]]) {
          val result = search(value.asInstanceOf[JMap[String, Object]])
          if (result.isDefined) {
            return result
          }
        } else if (value.isInstanceOf[java.util.List[_]]) {
          val list = value.asInstanceOf[JList[Object]]
          for (item <- list.asScala) {
            if (item.isInstanceOf[java.util.Map[_, _]]) {
              val result = search(item.asInstanceOf[JMap[String, Object]])
              if (result.isDefined) {
                return result
              }
            }
          }
        }
      }
      None
    }

    search(map)
  }

  /**
   * Replaces the value of a key already present, so iteration keeps the same key set; returns true
   * at the first replacement, false if the key is absent.
   */
  def updateKeyInMap(map: JMap[String, Object], targetKey: String, newValue: Object): Boolean = {
    def searchAndUpdate(map: JMap[String, Object]): Boolean = {
      for ((key, value) <- map.asScala) {
        if (key == targetKey) {
          map.put(key, newValue)
          return true
        }
        if (value.isInstanceOf[java.util.Map[_, _]]) {
          if (searchAndUpdate(value.asInstanceOf[JMap[String, Object]])) {
            return true
          }
        } else if (value.isInstanceOf[java.util.List[_]]) {
          val list = value.asInstanceOf[JList[Object]]
          for (item <- list.asScala) {
            if (item.isInstanceOf[java.util.Map[_, _]]) {
              if (searchAndUpdate(item.asInstanceOf[JMap[String, Object]])) {
                return true
              }
            }
          }
        }
      }
      false
    }

    searchAndUpdate(map)
  }

}
