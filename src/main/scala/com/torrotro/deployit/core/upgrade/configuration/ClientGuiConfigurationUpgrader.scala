/*
 * Upgrade step that runs only when the HOCON config has an xl.gui section, and then has
 * createYamlConfiguration map that section to deploy.gui, typed as ClientGuiConfiguration.
 */
package com.torrotro.deployit.core.upgrade.configuration

import com.torrotro.deployit.core.config.ClientGuiConfiguration
import com.torrotro.deployit.core.upgrade.configuration.common.DeployConfUpgrader
import com.torrotro.deployit.server.api.upgrade.Upgrade

class ClientGuiConfigurationUpgrader extends Upgrade with DeployConfUpgrader {

  override protected def xlConfigUpdate(confFile: com.typesafe.config.Config): Unit = {
    // With no xl.gui path, nothing is created.
    if (confFile.hasPath("xl.gui")) {
      createYamlConfiguration(confFile, "xl.gui", "deploy.gui", classOf[ClientGuiConfiguration])
    }
  }

  override def configurationFileDescription = "Client GUI"
  override def destinationFileName = "deploy-client-gui.yaml"

}
