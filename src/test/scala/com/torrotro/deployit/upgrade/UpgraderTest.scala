/*
 * Defines three test upgrades (9.2.0, 9.5.0 and 8.0.0) that log their runs into UpgraderTest.ran,
 * and tests the Upgrader on in-memory Derby databases. Creating an Upgrader bean is what runs the
 * upgrades. A refused confirmation must leave the repository untouched. A fresh database, whose
 * context already holds an Upgrader, must end at the running release, and creating a second
 * Upgrader must then run nothing.
 */
package com.torrotro.deployit.upgrade

import com.torrotro.deployit.ReleaseInfo
import com.torrotro.deployit.core.sql.MainDatabase
import com.torrotro.deployit.security.service.SqlUserProfileService
import com.torrotro.deployit.security.sql.{SqlUserConfiguration, SqlUserService}
import com.torrotro.deployit.server.api.upgrade.{Upgrade, Version}
import com.torrotro.deployit.upgrade.sql.SqlRepositoryVersionService
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.jdbc.core.JdbcTemplate

import scala.collection.mutable.ListBuffer

object UpgraderTest {
  /**
   * Shared across the test classes of this package: each test clears it before creating an
   * Upgrader, then compares it with the expected runs.
   */
  val ran = ListBuffer[String]()
  /** The beans of the 10.0.0 upgrade (user profiles), which the upgrader builds whether it applies or not. */
  val userBeans: Seq[Class[_]] = Seq(classOf[SqlUserConfiguration], classOf[SqlUserService], classOf[SqlUserProfileService])
}

/** Server upgrades of this test; the field-injected one gets its bean only when it runs. */
class Deployit920TestUpgrade extends Upgrade {
  /**
   * Stays null unless Spring autowires this instance.
   */
  @Autowired @Qualifier("mainJdbcTemplate") var jdbc: JdbcTemplate = _
  /**
   * Records "9.2.0 true" when the JdbcTemplate was injected and "9.2.0 false" otherwise.
   */
  def doUpgrade(): Boolean = { UpgraderTest.ran += s"9.2.0 ${jdbc != null}"; true }
  def upgradeVersion(): Version = Version.valueOf("deployit", "9.2.0")
}
class Deployit950TestUpgrade extends Upgrade {
  def doUpgrade(): Boolean = { UpgraderTest.ran += "9.5.0"; true }
  def upgradeVersion(): Version = Version.valueOf("deployit", "9.5.0")
}
/**
 * At 8.0.0 this upgrade is older than the 9.0.0 the tests start from, and no expected run list
 * contains it.
 */
class Deployit800TestUpgrade extends Upgrade {
  def doUpgrade(): Boolean = { UpgraderTest.ran += "8.0.0"; true }
  def upgradeVersion(): Version = Version.valueOf("deployit", "8.0.0")
}

class UpgraderTest {
  /**
   * Feeds answer plus a newline as standard input while f runs, and restores the original stream
   * even when f throws.
   */
  private def answering[T](answer: String)(f: => T): T = {
    val in = System.in
    System.setIn(new java.io.ByteArrayInputStream(s"$answer\n".getBytes))
    try f finally System.setIn(in)
  }

  @Test def aRefusedUpgradeLeavesTheRepositoryAtItsVersion(): Unit = {
    val ctx = MainDatabase.context(MainDatabase.derby("upgrader-refused"), classOf[SqlRepositoryVersionService] +: UpgraderTest.userBeans: _*)
    try {
      val versions = ctx.getBean(classOf[SqlRepositoryVersionService])
      versions.storeVersionOfComponent(Version.valueOf("deployit", "9.0.0"))
      UpgraderTest.ran.clear()
      // The rejection comes from creating the bean, so it arrives wrapped in another exception;
      // its cause is checked next.
      val e = assertThrows(classOf[Exception], () => answering("no")(ctx.getAutowireCapableBeanFactory.createBean(classOf[Upgrader])))
      assertTrue(e.getCause.isInstanceOf[UpgradeRejectedException])
      // The refusal comes before any upgrade runs, so nothing is recorded.
      assertEquals(List(), UpgraderTest.ran.toList)
      // The stored version stays at 9.0.0.
      assertEquals("9.0.0", versions.readVersionOfComponent("deployit").getVersion)
    } finally ctx.close()
  }

  @Test def aNewRepositoryIsRecordedAtTheRunningVersionWithoutUpgrades(): Unit = {
    // Listing Upgrader among the context's beans runs it when the context starts, on an empty
    // database.
    val ctx = MainDatabase.context(MainDatabase.derby("upgrader-new"), Seq(classOf[SqlRepositoryVersionService], classOf[Upgrader]) ++ UpgraderTest.userBeans: _*)
    try {
      assertEquals(ReleaseInfo.getReleaseInfo.getVersion, ctx.getBean(classOf[SqlRepositoryVersionService]).readVersionOfComponent("deployit").getVersion)
      UpgraderTest.ran.clear()
      // An empty answer suffices because nothing is pending, so no confirmation is read.
      answering("")(ctx.getAutowireCapableBeanFactory.createBean(classOf[Upgrader])) // a restart: the release is newer than every upgrade
      assertEquals(List(), UpgraderTest.ran.toList)
    } finally ctx.close()
  }
}
