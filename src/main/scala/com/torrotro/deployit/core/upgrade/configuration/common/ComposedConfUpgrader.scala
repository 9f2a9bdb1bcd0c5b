package com.torrotro.deployit.core.upgrade.configuration.common

import java.io.{File, FileInputStream}
import java.nio.file.Files
import java.util
import java.util.Properties

import com.torrotro.deployit.server.api.upgrade.Version
import com.typesafe.config.{Config, ConfigFactory}

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/**
 * Builds one configuration object T from the old sources, in order: the initial config, conf/deployit.conf keys,
 * xl-deploy.conf sections, then older central configuration YAML files; writes it under yamlPrefix as the
 * destination file and removes the moved keys, sections and files. Does nothing when none of them is there.
 */
trait ComposedConfUpgrader[T] extends BaseConfigurationUpgrader {
  /** Sets (config, value) from the YAML path given, when the YAML file being read has it. */
  type AddIfExistsFn = (List[String], (T, String) => Unit) => Unit

  /** The loaded xl-deploy.conf (empty when there is none). */
  protected var xlDeployConf: Config = _

  protected def getInitialConfig: T

  protected def processDeployItConf(properties: Properties, config: T): T

  protected def processXlDeployConf(xlDeployConf: Config, config: T): T

  protected def processCentralConfigYamlFile(map: util.Map[String, AnyRef], config: T, addIfExistsFn: AddIfExistsFn): T

  protected def listXlDeployConfPrefixes: List[String]

  protected def listDeployitConfKeyNames: List[String]

  protected def listInsourcedYamlFiles: List[File]

  protected def yamlPrefix: String

  protected def deployitConfFile: File = new File(confFolder, "deployit.conf")

  protected def transformYamlOutput(output: Map[String, Any]): Map[String, Any] = output

  protected def readCentralConfigYamlFile(config: T): T =
    listInsourcedYamlFiles.filter(_.isFile).foldLeft(config) { (c, file) =>
      val map = YamlUtils.readYamlFile(file)
      processCentralConfigYamlFile(map, c, (path, set) => valueAt(map, path).foreach(v => set(c, v.toString)))
    }

  def upgradeVersion(): Version = ComposedConfUpgrader.CentralConfigVersion

  def doUpgrade(): Boolean = Try(updateConfiguration()) match {
    case Success(_) => true
    case Failure(e) =>
      logger.error(s"$configurationFileDescription configuration cannot be moved to $destinationFile", e)
      false
  }

  override protected def updateConfiguration(): Unit = {
    xlDeployConf = ConfigUtils.loadXlDeployConf(xlDeployConfFile).getOrElse(ConfigFactory.empty())
    val properties = new Properties()
    if (deployitConfFile.isFile) {
      val in = new FileInputStream(deployitConfFile)
      try properties.load(in) finally in.close()
    }
    val keys = listDeployitConfKeyNames.filter(properties.containsKey)
    val sections = listXlDeployConfPrefixes.filter(xlDeployConf.hasPath)
    val files = listInsourcedYamlFiles.filter(_.isFile)
    if (keys.isEmpty && sections.isEmpty && files.isEmpty) {
      logger.info(s"No $configurationFileDescription settings to move to $destinationFile")
    } else {
      var config = processDeployItConf(properties, getInitialConfig)
      config = processXlDeployConf(xlDeployConf, config)
      config = readCentralConfigYamlFile(config)
      createYamlFileWithContent(null, transformYamlOutput(Map(yamlPrefix -> config)).asJava)
      excludeXlDeployConfSections(sections)
      if (keys.nonEmpty) {
        val lines = Files.readAllLines(deployitConfFile.toPath).asScala.filterNot(l => keys.contains(l.split("[=:]", 2)(0).trim))
        Files.write(deployitConfFile.toPath, lines.asJava)
      }
      files.foreach(_.delete())
    }
  }

  private def valueAt(map: util.Map[String, AnyRef], path: List[String]): Option[AnyRef] =
    path.foldLeft(Option[AnyRef](map)) {
      case (Some(m: util.Map[_, _]), k) => Option(m.asInstanceOf[util.Map[String, AnyRef]].get(k))
      case _ => None
    }
}

object ComposedConfUpgrader {
  /** The central configuration version these moves bring a server to. */
  val CentralConfigVersion: Version = Version.valueOf("central-config", "10.0.0")
}
