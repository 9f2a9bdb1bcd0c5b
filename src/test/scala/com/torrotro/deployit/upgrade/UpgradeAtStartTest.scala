package com.torrotro.deployit.upgrade

import java.net.ServerSocket

import com.torrotro.deployit.core.sql.MainDatabase
import com.torrotro.deployit.jetty.DeployitSpringContextLoaderListener
import com.torrotro.deployit.security.UserService
import com.torrotro.deployit.security.service.UserProfileService
import com.torrotro.deployit.server.api.upgrade.Version
import com.torrotro.deployit.upgrade.sql.SqlRepositoryVersionService
import com.torrotro.deployit.util.{DeployitKeys, PasswordEncrypter}
import com.torrotro.deployit.{ReleaseInfo, Server, ServerConfiguration, ServerLaunchOptions}
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The server started on a database of the previous version (9.0.0) runs the newer upgrades (UpgraderTest's, and 10.0.0's user profiles) once. */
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
    val db = MainDatabase.context(MainDatabase.derby("upgradestart") + ("db-username" -> "sa"), classOf[SqlRepositoryVersionService] +: UpgraderTest.userBeans: _*)
    System.setProperty("xl.repository.database.db-url", "jdbc:derby:memory:upgradestart;create=true")
    try {
      val versions = db.getBean(classOf[SqlRepositoryVersionService])
      versions.storeVersionOfComponent(Version.valueOf("deployit", "9.0.0"))
      db.getBean(classOf[UserService]).create("erin", "3rin") // a 9.x user: 10.0.0 gives him a profile
      UpgraderTest.ran.clear()
      start("yes\n")
      assertEquals(List("9.2.0 true", "9.5.0"), UpgraderTest.ran.toList)
      assertEquals(ReleaseInfo.getReleaseInfo.getVersion, versions.readVersionOfComponent("deployit").getVersion)
      assertEquals("erin", db.getBean(classOf[UserProfileService]).findOne("erin").displayUsername)
      start("") // no answer: the start would fail if it asked again
      assertEquals(2, UpgraderTest.ran.size)
    } finally {
      System.clearProperty("xl.repository.database.db-url")
      db.close()
    }
  }
}
