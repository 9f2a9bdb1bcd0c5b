package com.torrotro.deployit.core.upgrade.configuration.common

import com.torrotro.deployit.server.api.upgrade.Version
import com.typesafe.config.Config

import scala.util.{Failure, Success, Try}

/** Moves sections of xl-deploy.conf (when there is one) into the destination file with xlConfigUpdate. */
trait DeployConfUpgrader extends BaseConfigurationUpgrader {

  protected def xlConfigUpdate(confFile: Config): Unit

  def upgradeVersion(): Version = ComposedConfUpgrader.CentralConfigVersion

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
