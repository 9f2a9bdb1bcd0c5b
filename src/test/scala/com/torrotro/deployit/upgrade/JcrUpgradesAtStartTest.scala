/*
 * Builds a JCR repository as a 3.6.0 server left it, starts a full server on it, and then inspects
 * the SQL database. OldJcrRepository.create writes the fixture under Home, and Jetty's start runs
 * the upgrades and the move to SQL, with both console questions answered "yes". A separate Spring
 * context then opens the same in-memory Derby database to read the version, two checksums and
 * alice's permissions. The finally blocks reset the system properties, System.in and the folders,
 * because other tests in the same JVM share them.
 */
package com.torrotro.deployit.upgrade

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File, StringReader}
import java.net.ServerSocket
import java.util.zip.{ZipEntry, ZipOutputStream}

import com.torrotro.deployit.core.sql.MainDatabase
import com.torrotro.deployit.jcr.JcrMigrationConfiguration.Home
import com.torrotro.deployit.jetty.DeployitSpringContextLoaderListener
import com.torrotro.deployit.migration.OldJcrRepository
import com.torrotro.deployit.migration.OldJcrRepository.ci
import com.torrotro.deployit.security.sql.{CiResolver, SqlPermissionService, SqlRoleService}
import com.torrotro.deployit.upgrade.sql.SqlRepositoryVersionService
import com.torrotro.deployit.util.{DeployitKeys, JavaCryptoUtils, PasswordEncrypter}
import com.torrotro.deployit.{ReleaseInfo, Server, ServerConfiguration, ServerLaunchOptions}
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse}
import org.junit.jupiter.api.Test
import org.springframework.jdbc.core.JdbcTemplate

import scala.jdk.CollectionConverters._

/**
 * A 3.6.0 server's JCR repository: the start runs its upgrades in order in JCR (3.7.0's roles and permissions from the users' grants,
 * 3.7.1's move of global step permissions onto the environments, 3.9.4's checksums, 4.0.1's task dates, 6.0, 7.2.0, 7.5.0), then 8.0.0
 * moves it into SQL, where the running version is recorded.
 */
class JcrUpgradesAtStartTest {
  @Test def aJcrRepositoryOf360IsUpgradedAtStartThenMovedIntoSql(): Unit = {
    // Home must start absent, since the fixture is created there and the folder is deleted at the
    // end.
    assertFalse(Home.exists)
    // A folder (one file, a.txt) whose checksum, its file's name then content, starts with '0' (and not "0f").
    val (content, sum) = Iterator.from(0).map { i =>
      val d = JavaCryptoUtils.getSha1; d.update("a.txt".getBytes); d.update(s"v$i".getBytes); (s"v$i", JavaCryptoUtils.digest(d))
    }.find(s => s._2.startsWith("0") && s._2(1) != 'f').get
    val zip = new ByteArrayOutputStream
    // The artifact's data is a zip holding a.txt with the chosen content, so a checksum recomputed
    // from the data equals sum.
    val out = new ZipOutputStream(zip); out.putNextEntry(new ZipEntry("a.txt")); out.write(content.getBytes); out.close()
    val (in, config) = (System.in, new ServerConfiguration)
    System.setProperty("derby.stream.error.file", "target/derby.log") // Jackrabbit's Derby too
    PasswordEncrypter.init(DeployitKeys.DEFAULT_PASSWORD_ENCRYPTION_KEY)
    // Port 0 makes the OS pick a free port, and the socket is closed so that Jetty can bind that
    // port.
    config.setHttpPort({ val s = new ServerSocket(0); try s.getLocalPort finally s.close() })
    config.setAdminPassword("admin")
    // The SQL repository is an in-memory Derby database that outlives the stopped server within
    // the JVM, which is why the checks below can still read it.
    System.setProperty("xl.repository.database.db-url", "jdbc:derby:memory:jcrupgrades;create=true")
    // The CI migration's state file and error log go under target/jcrupgrades, which is removed at
    // the end.
    Map("stateFile" -> "target/jcrupgrades/ci.state", "errorLogLocation" -> "target/jcrupgrades/errors").foreach { case (k, v) => System.setProperty(s"xl.migration.ci.$k", v) }
    // Typesafe Config caches system properties, so the cache is dropped to let the server see the
    // properties set above.
    com.typesafe.config.ConfigFactory.invalidateCaches()
    try {
      OldJcrRepository.create(Home) { s =>
        // Marking the repository as 3.6.0 makes every later upgrade apply.
        s.getNode("/$configuration/versions").setProperty("deployit", "3.6.0")
        s.getRootNode.addNode("tasks")
        Seq("roles", "roleAssignments").foreach(s.getNode("/$configuration").getNode(_).remove()) // 3.7.0 makes them
        // alice holds login and task#skip_step globally and read on Environments; the final check
        // expects login to stay global while the step permission joins read on Environments.
        s.getNode("/$configuration/security").setProperty("alice", Array("login", "task#skip_step", "read#Environments"))
        ci(s, "Applications/app", "udm.Application"); ci(s, "Applications/app/1.0", "udm.DeploymentPackage")
        // a checksum that lost its leading '0', and a short one that is not such a loss
        Seq("lost" -> sum.tail, "other" -> "f" * 39).foreach { case (n, c) =>
          // Both artifacts share the same zip data; only their stored checksums differ.
          ci(s, s"Applications/app/1.0/$n", "test-ci.DummyFolderArtifact", "$filename" -> "conf", "$data" -> zip.toByteArray, "checksum" -> c) }
      }
      val jetty = new Server("test server", config, ServerLaunchOptions.parseCommandLine(Array())).getContextRoot.getServer
      try {
        System.setIn(new ByteArrayInputStream("yes\n".getBytes)) // the upgrader's question, then the migration's
        // Console.withIn replaces Scala's console input only while jetty.start runs on this
        // thread.
        Console.withIn(new StringReader("yes\n"))(jetty.start())
        DeployitSpringContextLoaderListener.checkCorrectlyInitialized()
      } finally jetty.stop()
      // A separate context over the same database, holding only the beans needed to read versions,
      // CIs and permissions.
      val db = MainDatabase.context(MainDatabase.derby("jcrupgrades") + ("db-username" -> "sa"), classOf[SqlRepositoryVersionService],
        classOf[CiResolver], classOf[SqlRoleService], classOf[SqlPermissionService])
      try {
        assertEquals(ReleaseInfo.getReleaseInfo.getVersion, db.getBean(classOf[SqlRepositoryVersionService]).readVersionOfComponent("deployit").getVersion)
        val jdbc = db.getBean("mainJdbcTemplate", classOf[JdbcTemplate])
        def checksum(n: String) = jdbc.queryForObject("select p.string_value from XLD_CI_PROPERTIES p join XLD_CIS c on p.ci_id = c.ID where c.path = ? and p.name = 'checksum'",
          classOf[String], s"/Applications/app/1.0/$n")
        // The checksum that lost its '0' comes back as the full sum, while the 39 'f's stay as
        // they were.
        assertEquals(List(sum, "f" * 39), List("lost", "other").map(checksum))
        // For the global scope and for Environments, each role is mapped by name to the set of its
        // permission names.
        assertEquals(List(Map("alice" -> Set("login")), Map("alice" -> Set("read", "task#skip_step"))), List("global", "Environments").map(
          db.getBean(classOf[SqlPermissionService]).readPermissions(_).asScala.map { case (r, ps) => r.getName -> ps.asScala.map(_.getPermissionName).toSet }.toMap))
      } finally db.close()
    } finally {
      System.setIn(in)
      Seq("xl.repository.database.db-url", "xl.migration.ci.stateFile", "xl.migration.ci.errorLogLocation").foreach(System.clearProperty)
      // Home, the migration's folder and the work folder are removed even when a check has failed.
      Seq(Home, new File("target/jcrupgrades"), new File("work")).foreach(FileUtils.deleteDirectory)
    }
  }
}
