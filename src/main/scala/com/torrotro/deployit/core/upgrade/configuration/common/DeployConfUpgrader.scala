package com.torrotro.deployit.core.upgrade.configuration.common

import com.torrotro.deployit.server.api.upgrade.Version
import com.typesafe.config.Config

import scala.util.{Failure, Success, Try}

/** Moves sections of xl-deploy.conf (when there is one) into the destination file with xlConfigUpdate. */
trait DeployConfUpgrader extends BaseConfigurationUpgrader {

  protected def xlConfigUpdate(confFile: Config): Unit

  /**
   * Just after the composed upgrades, which move the same sections with the old keys of deployit.conf into their files:
   * ServerSideConfigurationUpgrader moves xl.server into deploy-server.yaml and ServerConfigurationsUpgrader finds none
   * left, where (at one version, in name order) the composed upgrade would rewrite that file from its defaults.
   */
  def upgradeVersion(): Version = Version.valueOf(ComposedConfUpgrader.CentralConfigVersion.getComponent, "10.0.1")

  def doUpgrade(): Boolean = Try(updateConfiguration()) match {
    case Success(_) => true
    case Failure(e) =>
      logger.error(s"$configurationFileDescription configuration cannot be moved to $destinationFile", e)
      false
  }

  override protected def updateConfiguration(): Unit = ConfigUtils.loadXlDeployConf(xlDeployConfFile).foreach { conf =>
    centralConfFolder.mkdirs()
    xlConfigUpdate(conf)
  }
}
