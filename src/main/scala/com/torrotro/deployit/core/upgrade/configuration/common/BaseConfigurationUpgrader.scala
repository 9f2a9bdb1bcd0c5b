package com.torrotro.deployit.core.upgrade.configuration.common

import java.io.{File, FileWriter}
import java.nio.file.Files
import java.util

import com.torrotro.deployit.XldServerPaths
import com.typesafe.config.{Config, ConfigRenderOptions}
import org.slf4j.{Logger, LoggerFactory}
import org.yaml.snakeyaml.{DumperOptions, Yaml}
import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.deser.std.BooleanDeserializerWithYesNoSupport
import tools.jackson.databind.json.JsonMapper

/**
 * Moves settings from conf/xl-deploy.conf (HOCON) into a central configuration YAML file
 * (centralConfiguration/destinationFileName) and drops the moved sections from the old file.
 */
trait BaseConfigurationUpgrader {
  protected val logger: Logger = LoggerFactory.getLogger(getClass)

  def destinationFileName: String

  def configurationFileDescription: String

  protected def updateConfiguration(): Unit

  protected def confFolder: File = XldServerPaths.CONFIG_FOLDER

  protected def centralConfFolder: File = XldServerPaths.CENTRAL_CONFIG_FOLDER

  protected def xlDeployConfFile: File = new File(confFolder, "xl-deploy.conf")

  protected def destinationFile: File = new File(centralConfFolder, destinationFileName)

  // yes/no, on/off style HOCON booleans arrive as strings.
  private lazy val mapper = JsonMapper.builder().addModule(BooleanDeserializerWithYesNoSupport.createModule())
    .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).build()

  /** Reads the section at path into a new cls, by the cls's YAML (JSON) property names. */
  protected def getYamlConfig[T](conf: Config, path: String, cls: Class[T]): T = getYamlConfig(conf, Map.empty[String, String], path, cls)

  /** As above, with keys of the section renamed (old name -> new name) first. */
  protected def getYamlConfig[T](conf: Config, renames: Map[String, String], path: String, cls: Class[T]): T = {
    val section = renames.foldLeft(conf.getConfig(path)) { case (c, (from, to)) =>
      if (c.hasPath(from)) c.withoutPath(from).withValue(to, c.getValue(from)) else c
    }
    mapper.readValue(section.root.render(ConfigRenderOptions.concise), cls)
  }

  /** Writes the section at fromPath under the key toPrefix as the destination file, and drops it from xl-deploy.conf. */
  protected def createYamlConfiguration[T](conf: Config, fromPath: String, toPrefix: String, cls: Class[T]): Unit = {
    createYamlFileWithContent(toPrefix, YamlUtils.configAsMap(getYamlConfig(conf, fromPath, cls)))
    excludeXlDeployConfSection(fromPath)
  }

  /** (Re)writes the destination file with the content, nested under prefix unless that is null. */
  protected def createYamlFileWithContent(prefix: String, content: util.Map[String, _]): Unit = {
    val root = if (prefix == null) content else util.Map.of(prefix, content)
    writeYaml(YamlUtils.configAsMap(root))
    logger.info(s"$configurationFileDescription configuration written to $destinationFile")
  }

  /**
   * Sets each dotted key ("deploy.artifact.placeholders.archive-extensions") in the destination file, keeping
   * what else it holds. The first two parts form the file's top-level key, as in the central configuration.
   */
  protected def updateCentralConfigurationProperties(properties: Map[String, AnyRef]): Unit = {
    val root = Option(if (destinationFile.isFile) YamlUtils.readYamlFile(destinationFile) else null).getOrElse(new util.LinkedHashMap[String, Object]())
    properties.foreach { case (key, value) =>
      val parts = key.split('.')
      val path = parts.take(2).mkString(".") +: parts.drop(2).toList
      val parent = path.init.foldLeft(root) { (m, k) =>
        m.get(k) match {
          case child: util.Map[_, _] => child.asInstanceOf[util.Map[String, Object]]
          case _ => val child = new util.LinkedHashMap[String, Object](); m.put(k, child); child
        }
      }
      parent.put(path.last, value)
    }
    writeYaml(root)
  }

  protected def excludeXlDeployConfSection(path: String): Unit = excludeXlDeployConfSections(List(path))

  /** Rewrites xl-deploy.conf without the given paths. */
  protected def excludeXlDeployConfSections(paths: List[String]): Unit =
    ConfigUtils.loadXlDeployConf(xlDeployConfFile).foreach { conf =>
      val rest = paths.foldLeft(conf)(_.withoutPath(_))
      Files.writeString(xlDeployConfFile.toPath, rest.root.render(ConfigRenderOptions.defaults.setOriginComments(false).setJson(false)))
    }

  private def writeYaml(content: util.Map[String, Object]): Unit = {
    val options = new DumperOptions()
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK)
    destinationFile.getParentFile.mkdirs()
    val writer = new FileWriter(destinationFile)
    try new Yaml(options).dump(content, writer) finally writer.close()
  }
}
