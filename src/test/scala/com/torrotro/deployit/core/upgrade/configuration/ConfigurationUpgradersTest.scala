/*
 * Runs configuration upgraders on a temporary home whose conf folder holds handwritten
 * deployit.conf and xl-deploy.conf files. It then reads the YAML they write to
 * centralConfiguration. Each upgrader is an anonymous subclass whose folder methods point at that
 * home. doUpgrade must return true, and the test then checks where each key landed, how values
 * were converted and what stayed in the old files.
 */
package com.torrotro.deployit.core.upgrade.configuration

import java.io.File
import java.nio.file.Files

import com.torrotro.deployit.core.upgrade.configuration.common.YamlUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ConfigurationUpgradersTest {
  /**
   * JUnit 5 creates a new test instance per test by default, so each test gets its own temporary
   * home.
   */
  private val home = Files.createTempDirectory("upgrade").toFile
  private val conf = new File(home, "conf")
  private val central = new File(home, "centralConfiguration")
  // Only conf is created here; central is not.
  conf.mkdirs()

  private def write(f: File, text: String) = Files.writeString(f.toPath, text)
  /**
   * Walks the nested maps from the file's top level one key at a time. A missing last key yields
   * null; a missing earlier key fails when get is called on null.
   */
  private def yaml(name: String, path: String*): AnyRef =
    path.foldLeft[AnyRef](YamlUtils.readYamlFile(new File(central, name)))((m, k) => m.asInstanceOf[java.util.Map[String, AnyRef]].get(k))

  @Test def movesDeployitConfKeysAndXlDeployConfSectionsIntoClientYaml(): Unit = {
    // http.port is not a client key and stays in deployit.conf; the other two keys move.
    write(new File(conf, "deployit.conf"), "http.port=4516\nclient.automatically.map.all.deployables=false\nupgrade.batch.size=7\n")
    // Dotted keys inside xl.gui become nested maps, so timeout-ms ends up under toastr, then info.
    write(new File(conf, "xl-deploy.conf"), "xl.gui { landing-page = deploymentWorkspace, toastr.info.timeout-ms = 5000 }\nxl.other = 1\n")
    val upgrader = new ClientConfigurationUpgrader {
      override protected def confFolder = conf
      override protected def centralConfFolder = central
    }
    assertTrue(upgrader.doUpgrade())
    assertEquals(false, yaml("deploy-client.yaml", "deploy.client", "automatically-map-all-deployables"))
    // Dotted property names become dashed keys, and numbers stay numbers.
    assertEquals(7, yaml("deploy-client.yaml", "deploy.client", "upgrade-batch-size"))
    assertEquals("deploymentWorkspace", yaml("deploy-client.yaml", "deploy.client", "gui", "landing-page"))
    assertEquals(5000, yaml("deploy-client.yaml", "deploy.client", "gui", "toastr", "info", "timeout-ms"))
    assertEquals("http.port=4516", Files.readString(new File(conf, "deployit.conf").toPath).trim)
    val rest = Files.readString(new File(conf, "xl-deploy.conf").toPath)
    // xl.other stays in xl-deploy.conf while the gui section is removed.
    assertTrue(rest.contains("other") && !rest.contains("gui"), rest)
  }

  @Test def movesArchiveExtensionsAndRenamesDottedOnes(): Unit = {
    // The quoted key tar.gz is a single key, not a path.
    write(new File(conf, "xl-deploy.conf"), "xl.xldeploy.placeholders.archive-extensions { \"tar.gz\" = zip, ear = zip }\n")
    val moved = new Deploy1030ArtifactPlaceholderArchiveExtensionsUpgrader {
      override protected def confFolder = conf
      override protected def centralConfFolder = central
    }
    assertTrue(moved.doUpgrade())
    assertEquals("zip", yaml("deploy-artifact-resolver.yaml", "deploy.artifact", "placeholders", "archive-extensions", "tar.gz"))
    assertFalse(Files.readString(new File(conf, "xl-deploy.conf").toPath).contains("archive"))
    // Only the central folder is overridden, because this step works on the YAML written by the
    // previous one.
    val renamed = new ArtifactResolver2510ArchiveExtensionUpgrader { override protected def centralConfFolder = central }
    assertTrue(renamed.doUpgrade())
    assertEquals("zip", yaml("deploy-artifact-resolver.yaml", "deploy.artifact", "placeholders", "archive-extensions", "tar-gz"))
    // The dotted key is renamed to tar-gz, not copied.
    assertNull(yaml("deploy-artifact-resolver.yaml", "deploy.artifact", "placeholders", "archive-extensions", "tar.gz"))
  }

  @Test def movesServerSectionsWithYesNoBooleansAndSlimAkka(): Unit = {
    write(new File(conf, "deployit.conf"), "server.resolve.application.dependencies=false\n")
    // yes is a boolean in this syntax and becomes YAML true. xl.deploy.license moves under
    // deploy.server.
    write(new File(conf, "xl-deploy.conf"), "xl.server { port = 9000, ssl.enabled = yes }\nxl.deploy.license.daysBeforeWarning = 9\nakka { loglevel = DEBUG, actor.x = 1 }\n")
    val upgrader = new ServerSideConfigurationUpgrader {
      override protected def confFolder = conf
      override protected def centralConfFolder = central
    }
    assertTrue(upgrader.doUpgrade())
    assertEquals(9000, yaml("deploy-server.yaml", "deploy.server", "port"))
    assertEquals(true, yaml("deploy-server.yaml", "deploy.server", "ssl", "enabled"))
    assertEquals(9, yaml("deploy-server.yaml", "deploy.server", "license", "daysBeforeWarning"))
    assertEquals("DEBUG", yaml("deploy-server.yaml", "akka", "loglevel"))
    // Only loglevel is carried over from the akka section; actor is dropped.
    assertNull(yaml("deploy-server.yaml", "akka", "actor"))
  }
}
