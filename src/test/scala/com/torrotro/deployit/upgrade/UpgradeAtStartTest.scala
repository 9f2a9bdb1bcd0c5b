package com.torrotro.deployit.upgrade

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

import com.torrotro.deployit.core.sql.MainDatabase
import com.torrotro.deployit.jetty.DeployitSpringContextLoaderListener
import com.torrotro.deployit.security.UserService
import com.torrotro.deployit.security.service.UserProfileService
import com.torrotro.deployit.server.api.upgrade.Version
import com.torrotro.deployit.upgrade.sql.SqlRepositoryVersionService
import com.torrotro.deployit.util.{DeployitKeys, PasswordEncrypter}
import com.torrotro.deployit.{ReleaseInfo, Server, ServerConfiguration, ServerLaunchOptions}
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse}
import org.junit.jupiter.api.Test

/**
 * The server started on a database of the previous version (9.0.0) runs the newer upgrades (UpgraderTest's, and 10.0.0's user profiles) once;
 * on a home whose central configuration is at 10.0.0 (conf/central-config.version, as setup writes it) it runs 10.3.0's and 25.1.0's moves once.
 */
class UpgradeAtStartTest {
  /** Starts and stops the server with `input` as the console's answers. */
  private def start(input: String): Unit = {
    val in = System.in
    System.setIn(new java.io.ByteArrayInputStream(input.getBytes))
    PasswordEncrypter.init(DeployitKeys.DEFAULT_PASSWORD_ENCRYPTION_KEY) // as the launcher does
    val config = new ServerConfiguration
    config.setHttpPort({ val s = new ServerSocket(0); try s.getLocalPort finally s.close() })
    config.setAdminPassword("s3cret")
    val jetty = new Server("test server", config, ServerLaunchOptions.parseCommandLine(Array())).getContextRoot.getServer
    try { jetty.start(); DeployitSpringContextLoaderListener.checkCorrectlyInitialized() } finally { jetty.stop(); System.setIn(in) }
  }

  @Test def upgradesAtStartAndRecordsTheRunningVersion(): Unit = {
    val (conf, central) = (new File("conf"), new File("centralConfiguration")) // the server home is the working directory
    assertFalse(conf.exists || central.exists)
    def read(f: File) = Files.readString(f.toPath)
    val db = MainDatabase.context(MainDatabase.derby("upgradestart") + ("db-username" -> "sa"), classOf[SqlRepositoryVersionService] +: UpgraderTest.userBeans: _*)
    System.setProperty("xl.repository.database.db-url", "jdbc:derby:memory:upgradestart;create=true")
    try {
      val versions = db.getBean(classOf[SqlRepositoryVersionService])
      versions.storeVersionOfComponent(Version.valueOf("deployit", "9.0.0"))
      db.getBean(classOf[UserService]).create("erin", "3rin") // a 9.x user: 10.0.0 gives him a profile
      UpgraderTest.ran.clear()
      conf.mkdirs()
      Files.writeString(new File(conf, "central-config.version").toPath, "central.configuration.version=10.0.0")
      Files.writeString(new File(conf, "xl-deploy.conf").toPath, "xl.xldeploy.placeholders.archive-extensions { \"tar.gz\" = zip }\n")
      start("yes\n")
      assertFalse(read(new File(conf, "xl-deploy.conf")).contains("archive"))
      assertEquals(List("tar-gz: zip"), read(new File(central, "deploy-artifact-resolver.yaml")).linesIterator.map(_.trim).filter(_.startsWith("tar")).toList)
      assertEquals(s"central.configuration.version=${ReleaseInfo.getReleaseInfo.getVersion}", read(new File(conf, "central-config.version")))
      assertEquals(List("9.2.0 true", "9.5.0"), UpgraderTest.ran.toList)
      assertEquals(ReleaseInfo.getReleaseInfo.getVersion, versions.readVersionOfComponent("deployit").getVersion)
      assertEquals("erin", db.getBean(classOf[UserProfileService]).findOne("erin").displayUsername)
      start("") // no answer: the start would fail if it asked again (for the database or the central configuration)
      assertEquals(2, UpgraderTest.ran.size)
    } finally {
      System.clearProperty("xl.repository.database.db-url")
      db.close()
      FileUtils.deleteDirectory(conf)
      FileUtils.deleteDirectory(central)
    }
  }
}
