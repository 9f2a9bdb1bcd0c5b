/*
 * Upgrade step that turns the xl.server section of a HOCON config into YAML content under
 * deploy.server, typed as ServerConfigurations. It also reads four optional sections (license,
 * downloads, algorithms and patch dictionaries) into fields of that object, and copies any akka
 * section as it is. The combined map is written once with createYamlFileWithContent, and only then
 * is each consumed path passed to excludeXlDeployConfSection.
 */
package com.torrotro.deployit.core.upgrade.configuration

import com.typesafe.config.Config
import com.torrotro.deployit.core.config._
import com.torrotro.deployit.core.upgrade.configuration.ServerConfigurationsUpgrader._
import com.torrotro.deployit.core.upgrade.configuration.common.DeployConfUpgrader
import com.torrotro.deployit.server.api.upgrade.Upgrade

import scala.jdk.CollectionConverters._

class ServerConfigurationsUpgrader extends Upgrade with DeployConfUpgrader {

  override protected def xlConfigUpdate(confFile: Config): Unit = {
    if (confFile.hasPath(SERVER_PATH)) {
      destinationFile.createNewFile()
      // Records each section actually read, so cleanup touches only paths that were present.
      val configPaths = scala.collection.mutable.ListBuffer(SERVER_PATH)

      val serverConfig = getYamlConfig(confFile, SERVER_PATH, classOf[ServerConfigurations])
      if (confFile.hasPath(LICENSE_PATH)) {
        serverConfig.license = getYamlConfig(confFile, LICENSE_PATH, classOf[License])
        configPaths += LICENSE_PATH
      }
      if (confFile.hasPath(DOWNLOADS_PATH)) {
        serverConfig.downloads = getYamlConfig(confFile, DOWNLOADS_PATH, classOf[Downloads])
        configPaths += DOWNLOADS_PATH
      }
      if (confFile.hasPath(ALGORITHMS_PATH)) {
        serverConfig.algorithms = getYamlConfig(confFile, ALGORITHMS_PATH, classOf[Algorithms])
        configPaths += ALGORITHMS_PATH
      }
      if (confFile.hasPath(PATCH_DICTIONARIES_PATH)) {
        // A key mapping is passed here, so max-file-size in the source is handled as
        // max-file-size-mb.
        serverConfig.patchDictionaries = getYamlConfig(confFile, Map("max-file-size" -> "max-file-size-mb"), PATCH_DICTIONARIES_PATH, classOf[PatchDictionaries])
        configPaths += PATCH_DICTIONARIES_PATH
      }

      // A var, because akka is added only when that path exists.
      var output = Map[String, Any]("deploy.server" -> serverConfig)
      // keep akka configurations as it is
      if (confFile.hasPath("akka")) {
        val akkaConfig = getYamlConfig(confFile, "akka", classOf[AnyRef])
        output = output + ("akka" -> akkaConfig)
        configPaths += "akka"
      }

      createYamlFileWithContent(null, output.asJava)

      //clean up
      configPaths.map(excludeXlDeployConfSection(_))
    }
  }

  override def destinationFileName = "deploy-server.yaml"

  override def configurationFileDescription = "Server"

}

/**
 * The optional paths sit outside xl.server, which is why each one is checked and merged
 * separately.
 */
object ServerConfigurationsUpgrader {
  val SERVER_PATH = "xl.server"
  val LICENSE_PATH = "xl.deploy.license"
  val DOWNLOADS_PATH = "xl.downloads"
  val ALGORITHMS_PATH = "xl.algorithms"
  val PATCH_DICTIONARIES_PATH = "xl.xldeploy.patch-dictionaries"
}
