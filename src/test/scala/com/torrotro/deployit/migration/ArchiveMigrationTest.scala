package com.torrotro.deployit.migration

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

import com.torrotro.deployit.engine.api.execution.{StepExecutionState, TaskExecutionState}
import com.torrotro.deployit.engine.spi.event.SystemStartedEvent
import com.torrotro.deployit.engine.tasker._
import com.torrotro.deployit.event.EventBusHolder
import com.torrotro.deployit.jcr.JcrTemplate
import com.torrotro.deployit.jetty.DeployitSpringContextLoaderListener
import com.torrotro.deployit.plugin.test.v3.step.DummyLoggingStep
import com.torrotro.deployit.spring.ArchiveMigrationStatistics
import com.torrotro.deployit.task.archive.ArchivedTask
import com.torrotro.deployit.task.archive.jcr.JcrTaskArchive
import com.torrotro.deployit.task.archive.sql.SqlTaskArchive
import com.torrotro.deployit.util.{DeployitKeys, PasswordEncrypter}
import com.torrotro.deployit.core.sql.MainDatabase
import com.torrotro.deployit.jcr.jackrabbit.JackrabbitRepositoryInitializer
import com.torrotro.deployit.server.api.upgrade.Version
import com.torrotro.deployit.upgrade.sql.SqlRepositoryVersionService
import com.torrotro.deployit.{ReleaseInfo, Server, ServerConfiguration, ServerLaunchOptions}
import com.torrotro.xlplatform.hotstandby.NodeState
import org.apache.commons.io.FileUtils
import org.apache.jackrabbit.core.RepositoryImpl
import org.apache.jackrabbit.core.config.RepositoryConfig
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertThrows, assertTrue}
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/**
 * A server started on a previous version (its SQL repository at 9.0.0, a JCR repository holding its archived tasks) moves
 * the tasks into the SQL archive and purges them from JCR, and records the running version; a task the SQL archive refuses
 * is exported to an XML file instead, and the others go on.
 */
class ArchiveMigrationTest {
  private val (home, conf, export) = (new File("repository"), new File("conf"), new File("target/export"))

  private def task(id: String, metadata: (String, String)*): ArchivedTask = {
    val t = new ArchivedTask
    t.setId(id); t.setState(TaskExecutionState.DONE); t.setOwner("admin")
    t.setStartDate(new DateTime(2019, 5, 1, 10, 0)); t.setCompletionDate(t.getStartDate.plusMinutes(1))
    metadata.foreach { case (k, v) => t.getMetadata.put(k, v) }
    val step = new TaskStep(new DummyLoggingStep(1, 1))
    step.setState(StepExecutionState.DONE)
    t.setBlock(new PhaseContainer(Seq(new Phase(new StepBlock(BlockPath("0_1"), "Deploy", List(step).asJava)))))
    t
  }

  @Test def namesUnnamedControlTasksBeforeInsertingThem(): Unit = {
    val t = task("unnamed", "taskType" -> "CONTROL")
    new SqlMigrator(null).fillMissingControlTaskData(t)
    assertEquals(("Unknown control task, 2019-05-01", "(Unknown CI)"), (t.getMetadata.get("taskName"), t.getMetadata.get("controlTaskTargetCI")))
  }

  @Test def movesTheJcrArchiveIntoTheSqlArchiveAtStart(): Unit = {
    assertFalse(home.exists || conf.exists)
    System.setProperty("derby.stream.error.file", "target/derby.log")
    val config = new ServerConfiguration
    config.setAdminPassword("admin") // the admin of the previous version's repository
    config.setHttpPort({ val s = new ServerSocket(0); try s.getLocalPort finally s.close() })
    val db = MainDatabase.context(MainDatabase.derby("archmig") + ("db-username" -> "sa"), classOf[SqlRepositoryVersionService])
    val versions = db.getBean(classOf[SqlRepositoryVersionService])
    try {
      // The previous version's JCR repository, its tasks written by its own archiver.
      val repository = RepositoryImpl.create(RepositoryConfig.install(home))
      new JackrabbitRepositoryInitializer(config).init(repository)
      val jcr = new JcrTemplate(repository, config)
      jcr.execute[Unit] { s => s.getRootNode.addNode("tasks"); s.save() }
      val archive = new JcrTaskArchive(jcr)
      archive.archive(task("deployed", "taskType" -> "INITIAL", "application" -> "app", "version" -> "1.0", "environment" -> "Dev", "environment_id" -> "Environments/Dev"))
      // a control task on a CI whose id is longer than the SQL archive takes: exported to a file instead
      archive.archive(task("broken", "taskType" -> "CONTROL", "taskName" -> "start", "controlTaskTargetCI" -> ("Infrastructure/" + "h" * 900)))
      repository.shutdown()
      conf.mkdirs()
      Files.writeString(new File(conf, "xl-migration.conf").toPath,
        s"""xl.migration.task-archive { schedule = "* * * * * *", subBatchSize = 10, batchTimeout = 20 s, subBatchSleep = 10 ms, exportPath = $export }""")
      versions.storeVersionOfComponent(Version.valueOf("deployit", "9.0.0")) // the SQL repository of the previous version
      System.setProperty("xl.repository.database.db-url", "jdbc:derby:memory:archmig;create=true")
      val jetty = new Server("test server", config, ServerLaunchOptions.parseCommandLine(Array("-force-upgrades"))).getContextRoot.getServer
      try {
        PasswordEncrypter.init(DeployitKeys.DEFAULT_PASSWORD_ENCRYPTION_KEY) // as the launcher does
        jetty.start()
        DeployitSpringContextLoaderListener.checkCorrectlyInitialized() // then, as the server's start does: the hot-standby boot makes the node active, and the start is announced
        NodeState.setActive(true)
        EventBusHolder.publish(new SystemStartedEvent)
        val context = DeployitSpringContextLoaderListener.getWebApplicationContext
        val left = context.getBean(classOf[ArchiveMigrationStatistics])
        val end = System.currentTimeMillis + 60000
        def counts = (left.getToProcess, left.getMigrated, left.getFailedToInsert, left.getExported) // done tasks are purged
        while (counts != ((0, 0, 0, 0)) && System.currentTimeMillis < end) Thread.sleep(200)
        assertEquals((0L, 0L, 0L, 0L), counts)
        val migrated = context.getBean(classOf[SqlTaskArchive]).getTask("deployed").fully
        assertEquals(("app", StepExecutionState.DONE), (migrated.getMetadata.get("application"), migrated.getSteps.get(0).getState))
        assertTrue(Files.readString(export.toPath.resolve("20190501/broken.xml")).contains("Infrastructure/hhh"))
        assertThrows(classOf[TaskNotFoundException], () => context.getBean(classOf[SqlTaskArchive]).getTask("broken"))
        assertEquals(ReleaseInfo.getReleaseInfo.getVersion, versions.readVersionOfComponent("deployit").getVersion)
      } finally jetty.stop()
    } finally {
      System.clearProperty("xl.repository.database.db-url")
      db.close()
      Seq(home, conf, export).foreach(FileUtils.deleteDirectory)
    }
  }
}
