/*
 * Runs the SQL-backed repository services against the shared Derby test database. Each service
 * comes from MainDatabase.bean, and stored state is checked through the service or directly
 * through jdbc. The tests cover configuration versions, banners, the repository id, active-task
 * cleanup, general settings and the named lock service. The lock test drives two threads through
 * executeWithLock, coordinated by latches.
 */
package com.torrotro.deployit.core.sql

import java.util.concurrent.CountDownLatch

import com.torrotro.deployit.banner.sql.SqlRepositoryBannerService
import com.torrotro.deployit.configuration.version.sql.SqlRepositoryConfigurationVersionService
import com.torrotro.deployit.core.api.dto.BannerInfo
import com.torrotro.deployit.core.api.dto.BannerInfo.BannerKind.{INFORMATION, MAINTENANCE}
import com.torrotro.deployit.core.sql.MainDatabase.{bean, jdbc}
import com.torrotro.deployit.engine.tasker.repository.sql.SqlCleanupActiveTaskRepository
import com.torrotro.deployit.metadata.sql.SqlRepositoryMetadataService
import com.torrotro.deployit.security.model.GeneralSetting
import com.torrotro.deployit.security.service.GeneralSettingService
import com.torrotro.license.LicenseRepositoryIdException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.springframework.dao.PessimisticLockingFailureException

class SqlRepositoryTest {

  /**
   * Number of rows in the given table that carry the task id.
   */
  private def count(table: String, taskId: String) =
    jdbc.queryForObject(s"select count(*) from $table where task_id = ?", classOf[Integer], taskId).intValue

  /**
   * The main dialect bean follows the configured database, here Derby.
   */
  @Test def derbyIsDetected(): Unit = assertEquals(DerbyDialect, MainDatabase.context.getBean("mainSqlDialect"))

  @Test def configurationVersionIsTheLastSavedHash(): Unit = {
    val service = bean(classOf[SqlRepositoryConfigurationVersionService])
    // With nothing saved the current version is None.
    assertEquals(None, service.getCurrentConfigurationVersion)
    service.save("hash-1")
    // Leaves time between the two saves so the second is strictly later.
    Thread.sleep(20)
    service.save("hash-2")
    assertEquals(Some("hash-2"), service.getCurrentConfigurationVersion.map(_.hash))
  }

  @Test def bannerIsStoredOncePerKindAndReadBack(): Unit = {
    val service = bean(classOf[SqlRepositoryBannerService])
    service.update(new BannerInfo(MAINTENANCE, "down at noon"))
    service.update(new BannerInfo(MAINTENANCE, "down at one"))
    // A second update for the same kind replaces its content. A kind never updated stays absent.
    assertEquals(Some("down at one"), service.get(MAINTENANCE).map(_.getContent))
    assertEquals(None, service.get(INFORMATION))
  }

  @Test def repositoryIdIsStoredOnceAndOthersAreRefused(): Unit = {
    val service = bean(classOf[SqlRepositoryMetadataService])
    service.validateAndStoreRepositoryId("repo-1")
    // Storing the same id again is accepted. Only a different id is refused, and the first id
    // stays stored.
    service.validateAndStoreRepositoryId("repo-1")
    assertThrows(classOf[LicenseRepositoryIdException], () => service.validateAndStoreRepositoryId("repo-2"))
    assertEquals(Some("repo-1"), service.getRepositoryId)
  }

  @Test def cleanupDeletesTheTaskAndItsMetadataOnly(): Unit = {
    for (task <- Seq("t1", "t2")) {
      jdbc.update("insert into XLD_ACTIVE_TASKS (task_id, task_owner) values (?, ?)", task, "admin")
      jdbc.update("insert into XLD_ACTIVE_TASKS_METADATA (task_id, metadata_key, metadata_value) values (?, ?, ?)", task, "k", "v")
    }
    bean(classOf[SqlCleanupActiveTaskRepository]).delete("t1")
    // The counts are (tasks, metadata) for t1, then for t2. Both of t1's rows are gone, while t2
    // keeps one row in each table.
    assertEquals(Seq(0, 0, 1, 1), Seq("t1", "t2").flatMap(t => Seq(count("XLD_ACTIVE_TASKS", t), count("XLD_ACTIVE_TASKS_METADATA", t))))
    // Removes t2 so the tables are empty again.
    bean(classOf[SqlCleanupActiveTaskRepository]).delete("t2")
  }

  @Test def generalSettingsAreStoredAndOverwritten(): Unit = {
    val service = bean(classOf[GeneralSettingService])
    service.updateGeneralSettings(GeneralSetting("red", "Test", "logo.png"))
    assertEquals(GeneralSetting("blue", "Test", ""), service.updateGeneralSettings(GeneralSetting("blue", "Test", "")))
    // The table still holds 3 rows after the second update, so the settings are overwritten rather
    // than added.
    assertEquals(3, jdbc.queryForObject("select count(*) from XLD_CONFIGURATIONS", classOf[Integer]).intValue)
  }

  @Test def lockIsRefusedWhileHeldAndWithoutItsRow(): Unit = {
    val locks = bean(classOf[MainLockService])
    locks.insertLock("upgrade")
    // Makes Derby stop waiting for a row lock after one second, so the refused attempt below fails
    // quickly.
    jdbc.execute("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.locks.waitTimeout', '1')")
    // Scala evaluates the initializer once per name, so held and release are two separate latches.
    val held, release = new CountDownLatch(1)
    // The holder counts down held once it is inside the lock, then keeps the lock until release is
    // counted down.
    val holder = new Thread(() => locks.executeWithLock("upgrade") { held.countDown(); release.await() })
    holder.start()
    // Waits until the holder is inside, so the next attempt meets a held lock.
    held.await()
    // While another thread holds the lock, the call fails with a locking exception and never runs
    // its block.
    assertThrows(classOf[PessimisticLockingFailureException], () => locks.executeWithLock("upgrade")(fail("ran while held")))
    release.countDown()
    holder.join()
    var ran = false
    // Once the holder has finished, the lock can be taken again.
    locks.executeWithLock("upgrade") { ran = true }
    assertTrue(ran)
    locks.deleteLock("upgrade")
    // Without the lock row the call fails with IllegalStateException. The 1 ms delay keeps the
    // wait between attempts short.
    assertThrows(classOf[IllegalStateException], () => locks.executeWithLock("upgrade", retryDelayMillis = 1)(fail("ran without lock")))
  }
}
