/*
 * Moves the placeholder archive-extensions setting from xl-deploy.conf into the central
 * configuration file as the upgrade step for central-config 10.3.0. doUpgrade runs
 * updateConfiguration and turns its outcome into true or false. updateConfiguration loads the
 * conf, maps the old key to the new one, writes it centrally, then drops the old section.
 */
package com.torrotro.deployit.core.upgrade.configuration

import com.typesafe.config.Config
import com.torrotro.deployit.core.upgrade.configuration.common.{BaseConfigurationUpgrader, ConfigUtils}
import com.torrotro.deployit.server.api.upgrade.{Upgrade, Version}

import scala.util.{Failure, Success, Try}

class Deploy1030ArtifactPlaceholderArchiveExtensionsUpgrader extends Upgrade with BaseConfigurationUpgrader {

  val DEPLOY_ARCHIVE_EXTENSIONS_PATH = "deploy.artifact.placeholders.archive-extensions"
  val XL_ARCHIVE_EXTENSIONS_PATH = "xl.xldeploy.placeholders.archive-extensions"
  protected var xlDeployConfOption: Option[Config] = None

  override def destinationFileName: String = "deploy-artifact-resolver.yaml"

  override def configurationFileDescription: String = "Artifact placeholder archive extensions config"

  override def upgradeVersion(): Version = Version.valueOf("central-config", "10.3.0")

  override def doUpgrade(): Boolean = {
    Try(updateConfiguration()) match {
      case Success(_) =>
        logger.debug(s"$configurationFileDescription configuration has been updated successfully.")
        true
      case Failure(e: Exception) =>
        logger.debug(s"$configurationFileDescription configuration cannot be updated: ${e.getMessage}")
        false
      // A Failure whose Throwable is not an Exception also gives false, but logs nothing.
      case _ =>
        false
    }
  }

  override protected def updateConfiguration(): Unit = {
    xlDeployConfOption = ConfigUtils.loadXlDeployConf(xlDeployConfFile)
    // When no conf is loaded, nothing is written or excluded.
    xlDeployConfOption.map { conf =>
      Try {
        val confToUpdate = getConfToUpdate(conf)
        updateCentralConfigurationProperties(confToUpdate)
        // The old section is only excluded after the central write returns, so it is never reached
        // if that write throws.
        excludeXlDeployConfSections(List(XL_ARCHIVE_EXTENSIONS_PATH))
        logger.debug(s"Moved ${confToUpdate} from xl-deploy.conf to deploy-artifact.yaml")
      } match {
        case Failure(e) =>
          logger.error(s"Failure in moving configuration form xl-deploy.conf to : $destinationFile", e)
          // Rethrown so that doUpgrade reports false.
          throw e
        case Success(_) =>
      }
    }
  }

  def getConfToUpdate(deployConf: Config): Map[String, AnyRef] = {
    var confToUpdate = Map[String, AnyRef]()

    // A value V at the old path becomes Map(DEPLOY_ARCHIVE_EXTENSIONS_PATH -> V); without that
    // path the map stays empty.
    if (deployConf.hasPath(XL_ARCHIVE_EXTENSIONS_PATH)) {
      confToUpdate += (DEPLOY_ARCHIVE_EXTENSIONS_PATH -> ConfigUtils.getValueOrDefault(deployConf, XL_ARCHIVE_EXTENSIONS_PATH, ""))
    }

    confToUpdate
  }

}
