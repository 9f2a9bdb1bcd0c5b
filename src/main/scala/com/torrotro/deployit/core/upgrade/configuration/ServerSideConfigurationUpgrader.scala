/*
 * Builds the server configuration written as deploy-server.yaml by supplying the hooks that
 * ComposedConfUpgrader calls. The starting object comes from the xl.server section of
 * xlDeployConf, or is a default one. Present license, downloads, algorithms and patch-dictionaries
 * sections are then copied onto it, and two boolean flags are read from deployit properties.
 * Finally, a reduced akka section is added to the YAML output.
 */
package com.torrotro.deployit.core.upgrade.configuration

import java.io.File
import java.util.Properties

import com.typesafe.config.Config
import com.torrotro.deployit.core.config._
import com.torrotro.deployit.core.upgrade.configuration.ServerSideConfigurationUpgrader._
import com.torrotro.deployit.core.upgrade.configuration.common.ComposedConfUpgrader
import com.torrotro.deployit.server.api.upgrade.Upgrade

/**
 * Conf paths read by this upgrader; listXlDeployConfPrefixes names all six.
 */
object ServerSideConfigurationUpgrader {

  val AKKA = "akka"
  val SERVER_PATH = "xl.server"
  val LICENSE_PATH = "xl.deploy.license"
  val DOWNLOADS_PATH = "xl.downloads"
  val ALGORITHMS_PATH = "xl.algorithms"
  val PATCH_DICTIONARIES_PATH = "xl.xldeploy.patch-dictionaries"
}

class ServerSideConfigurationUpgrader extends Upgrade with ComposedConfUpgrader[ServerSideConfiguration] {

  override def destinationFileName: String = "deploy-server.yaml"

  override def configurationFileDescription: String = "Server"

  // Trait methods
  override protected def readCentralConfigYamlFile(config: ServerSideConfiguration): ServerSideConfiguration = config

  override protected def getInitialConfig: ServerSideConfiguration =
    // Without an xl.server section, the upgrade starts from a default ServerSideConfiguration.
    if (xlDeployConf.hasPath(SERVER_PATH))
      getYamlConfig(xlDeployConf, SERVER_PATH, classOf[ServerSideConfiguration])
    else
      new ServerSideConfiguration()

  override protected def listXlDeployConfPrefixes: List[String] =
    List(ALGORITHMS_PATH, AKKA, DOWNLOADS_PATH, LICENSE_PATH, PATCH_DICTIONARIES_PATH, SERVER_PATH)

  override protected def yamlPrefix: String = "deploy.server"

  override protected def listInsourcedYamlFiles: List[File] = Nil

  /**
   * Mutates and returns the same object; a section whose path is absent keeps whatever value the
   * config already had.
   */
  override protected def processXlDeployConf(xlDeployConf: Config, config: ServerSideConfiguration): ServerSideConfiguration = {
    val serverConfig = config
    if (xlDeployConf.hasPath(LICENSE_PATH))
      serverConfig.license = getYamlConfig(xlDeployConf, LICENSE_PATH, classOf[License])
    if (xlDeployConf.hasPath(DOWNLOADS_PATH))
      serverConfig.downloads = getYamlConfig(xlDeployConf, DOWNLOADS_PATH, classOf[Downloads])
    if (xlDeployConf.hasPath(ALGORITHMS_PATH))
      serverConfig.algorithms = getYamlConfig(xlDeployConf, ALGORITHMS_PATH, classOf[Algorithms])
    if (xlDeployConf.hasPath(PATCH_DICTIONARIES_PATH))
      // Passes a key mapping from max-file-size to max-file-size-mb while reading this section.
      serverConfig.patchDictionaries = getYamlConfig(xlDeployConf, Map("max-file-size" -> "max-file-size-mb"), PATCH_DICTIONARIES_PATH, classOf[PatchDictionaries])

    serverConfig
  }

  // Adds the reduced Akka settings to the YAML output when the conf has an akka section
  override protected def transformYamlOutput(output: Map[String, Any]): Map[String, Any] = {
    // The null check lets this run even when xlDeployConf was never set, returning the output
    // unchanged.
    if (xlDeployConf == null || !xlDeployConf.hasPath(AKKA)) {
      output
    } else {
      // Only the DNS resolver, loggers and loglevel are kept; missing keys become an empty string
      // or an empty list.
      val config = new AkkaSlimConfig
      config.io.dns.resolver = getValue("akka.io.dns.resolver")
      config.loggers = getList("akka.loggers")
      config.loglevel = getValue("akka.loglevel")
      output + (AKKA -> config)
    }
  }

  override protected def listDeployitConfKeyNames: List[String] =
    List("server.resolve.application.dependencies", ServerSideConfiguration.KEY_ACTIVE_USER_SESSIONS)

  override protected def processDeployItConf(properties: Properties, config: ServerSideConfiguration): ServerSideConfiguration = {

    // A missing property defaults to "true"; any other text, such as "yes", turns the flag off.
    config.resolveApplicationDependenciesEnabled = "true".equalsIgnoreCase(properties.getProperty("server.resolve.application.dependencies", "true"))
    config.session.activeUserSessionsEnabled = "true".equalsIgnoreCase(properties.getProperty(ServerSideConfiguration.KEY_ACTIVE_USER_SESSIONS, "true"))

    config
  }

  /**
   * Returns the config unchanged, so the central YAML contributes nothing here.
   */
  override protected def processCentralConfigYamlFile(map: java.util.Map[String, AnyRef], config: ServerSideConfiguration, addIfExistsFn: AddIfExistsFn): ServerSideConfiguration = {
    config
  }

  private def getValue(key: String) = if (xlDeployConf.hasPath(key)) xlDeployConf.getString(key) else ""

  /**
   * java.util.List.of gives an immutable empty list when the key is absent.
   */
  private def getList(key: String) = if (xlDeployConf.hasPath(key)) xlDeployConf.getStringList(key) else java.util.List.of[String]()
}
