package com.torrotro.deployit.core.upgrade.configuration

import java.io.File
import java.nio.file.Files

import com.torrotro.deployit.core.config.ClientGuiConfiguration
import com.torrotro.deployit.core.upgrade.configuration.common.{BaseConfigurationUpgrader, ConfigUtils, YamlUtils}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ConfigurationUpgradersTest {
  private val home = Files.createTempDirectory("upgrade").toFile
  private val conf = new File(home, "conf")
  private val central = new File(home, "centralConfiguration")
  conf.mkdirs()

  private def write(f: File, text: String) = Files.writeString(f.toPath, text)
  private def yaml(name: String, path: String*): AnyRef =
    path.foldLeft[AnyRef](YamlUtils.readYamlFile(new File(central, name)))((m, k) => m.asInstanceOf[java.util.Map[String, AnyRef]].get(k))

  // The moves of the client GUI (xl.gui -> deploy.gui) and 10.3.0 (archive extensions) upgraders.
  private class Upgrader(val destinationFileName: String) extends BaseConfigurationUpgrader {
    val configurationFileDescription = "test"
    override protected def confFolder = conf
    override protected def centralConfFolder = central
    override def updateConfiguration(): Unit = ConfigUtils.loadXlDeployConf(xlDeployConfFile).foreach { c =>
      if (destinationFileName == "deploy-client-gui.yaml") createYamlConfiguration(c, "xl.gui", "deploy.gui", classOf[ClientGuiConfiguration])
      else {
        val path = "xl.xldeploy.placeholders.archive-extensions"
        updateCentralConfigurationProperties(Map("deploy.artifact.placeholders.archive-extensions" -> ConfigUtils.getValueOrDefault(c, path, "")))
        excludeXlDeployConfSections(List(path))
      }
    }
  }

  @Test def movesAnXlDeployConfSectionIntoCentralConfigYaml(): Unit = {
    write(new File(conf, "xl-deploy.conf"), "xl.gui { landing-page = deploymentWorkspace, toastr.info.timeout-ms = 5000 }\nxl.other = 1\n")
    new Upgrader("deploy-client-gui.yaml").updateConfiguration()
    assertEquals("deploymentWorkspace", yaml("deploy-client-gui.yaml", "deploy.gui", "landing-page"))
    assertEquals(5000, yaml("deploy-client-gui.yaml", "deploy.gui", "toastr", "info", "timeout-ms"))
    assertEquals(1000, yaml("deploy-client-gui.yaml", "deploy.gui", "task", "status", "poll", "timeout-ms"))
    val rest = Files.readString(new File(conf, "xl-deploy.conf").toPath)
    assertTrue(rest.contains("other") && !rest.contains("gui"), rest)
  }

  @Test def movesAKeyIntoAnExistingYamlKeepingItsContent(): Unit = {
    central.mkdirs()
    write(new File(central, "deploy-artifact-resolver.yaml"), "deploy.artifact:\n  resolver:\n    x: 1\n")
    write(new File(conf, "xl-deploy.conf"), "xl.xldeploy.placeholders.archive-extensions { \"tar.gz\" = zip }\n")
    new Upgrader("deploy-artifact-resolver.yaml").updateConfiguration()
    assertEquals("zip", yaml("deploy-artifact-resolver.yaml", "deploy.artifact", "placeholders", "archive-extensions", "tar.gz"))
    assertEquals(1, yaml("deploy-artifact-resolver.yaml", "deploy.artifact", "resolver", "x"))
    assertFalse(Files.readString(new File(conf, "xl-deploy.conf").toPath).contains("archive"))
  }
}
