/*
 * Builds a JCR repository with jcrRepository and starts a full server on it, answering the upgrade
 * prompts through stdin. A second Spring context on the same in-memory Derby database then checks
 * what arrived in SQL: CIs, the artifact, roles, permissions, users and the repository id. It also
 * checks that the CI history was filled in after the start. Migration settings come from
 * xl.migration system properties, and the finally blocks restore stdin, clear those properties and
 * delete the created folders. The second test calls the upgrader directly, with fields set by
 * hand, and checks that moving CIs off another database is still asked under -force-upgrades.
 */
package com.torrotro.deployit.core.upgrade

import java.net.ServerSocket

import com.torrotro.deployit.core.sql.MainDatabase
import com.torrotro.deployit.engine.spi.event.SystemStartedEvent
import com.torrotro.deployit.event.EventBusHolder
import com.torrotro.deployit.jcr.JcrMigrationConfiguration.Home
import com.torrotro.deployit.jetty.DeployitSpringContextLoaderListener
import com.torrotro.deployit.migration.OldJcrRepository
import com.torrotro.deployit.migration.OldJcrRepository.ci
import com.torrotro.deployit.repository.sql.{CiHistoryRepository, SqlCiRepository}
import com.torrotro.deployit.security.sql.{CiResolver, SqlPermissionService, SqlRoleService, SqlUserConfiguration}
import com.torrotro.deployit.test.ci.DummyConfigurationItem
import com.torrotro.deployit.upgrade.sql.SqlRepositoryVersionService
import com.torrotro.deployit.util.{DeployitKeys, PasswordEncrypter}
import com.torrotro.deployit.{ReleaseInfo, Server, ServerConfiguration, ServerLaunchOptions}
import org.apache.commons.io.FileUtils
import org.apache.jackrabbit.api.JackrabbitSession
import org.apache.jackrabbit.core.config.RepositoryConfig
import com.torrotro.deployit.core.sql.DerbyDialect
import com.torrotro.deployit.upgrade.UpgradeRejectedException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/**
 * A 7.6.0 server's JCR repository (in the server home, as its JCR code kept CIs, roles and users) is migrated when the
 * server starts, and the versions of its CIs are copied into their history afterwards.
 */
class Deployit800CiMigrationUpgraderTest {
  /** Its CIs, roles, permissions, users and repository id. */
  private def jcrRepository(): Unit = OldJcrRepository.create(Home) { s =>
    // read=1 grants read on this directory to role id 1, which the roles node declares below.
    ci(s, "Infrastructure/dir", "core.Directory", "securityPermissions" -> Array("read=1"))
    val target = ci(s, "Infrastructure/dir/target", "test-ci.DummyConfigurationItem", "stringProperty" -> "t")
    // Calendar months count from 0, so 0 is January.
    def at(day: Int) = new java.util.GregorianCalendar(2017, 0, day)
    val versioned = ci(s, "Infrastructure/dir/ci", "test-ci.DummyConfigurationItem", "stringProperty" -> "s0", "$lastModified" -> at(1))
    // Saving before the checkpoint records the s0 state as the first version, which the history
    // later reads as 1.0.
    s.save(); s.getWorkspace.getVersionManager.checkpoint(versioned.getPath) // its version 1.0 (before "s")
    // The match picks the setProperty overload by runtime type, String or Calendar. A value of any
    // other type would throw MatchError.
    Map("stringProperty" -> "s", "passwordProperty" -> "secret", "$lastModified" -> at(2)).foreach { case (k, v: String) => versioned.setProperty(k, v) case (k, v: java.util.Calendar) => versioned.setProperty(k, v) }
    // Same for a Long and a node; the node value makes ciProperty a reference to target.
    Seq("integerProperty" -> 42L, "ciProperty" -> target).foreach { case (k, v: Long) => versioned.setProperty(k, v) case (k, v: javax.jcr.Node) => versioned.setProperty(k, v) }
    // Map entries are stored as key=value strings. The migrated map splits at the first = only,
    // giving k -> v=w.
    Map("stringsListProperty" -> Array("b", "a"), "mapProperty" -> Array("k=v=w")).foreach { case (k, v) => versioned.setProperty(k, v) }
    ci(s, "Applications/app", "udm.Application"); ci(s, "Applications/app/1.0", "udm.DeploymentPackage")
    // 300 bytes of 7 as the file content, compared byte for byte after migration.
    ci(s, "Applications/app/1.0/file", "test-ci.DummyFileArtifact", "$filename" -> "a.txt", "$data" -> Array.fill[Byte](300)(7))
    s.getNode("/$configuration/security").setProperty("securityPermissions", Array("login=1"))
    // Role id 1 is named deployers. The assignment below makes alice its only principal, and
    // login=1 above gives it global login.
    s.getNode("/$configuration/roles").setProperty("1", "deployers")
    s.getNode("/$configuration/roleAssignments").setProperty("alice", "1")
    s.getNode("/$configuration").setProperty("repositoryid", "repo-1")
    // Jackrabbit user whose password, 4lice, must still match after migration.
    s.asInstanceOf[JackrabbitSession].getUserManager.createUser("alice", "4lice")
  }

  @Test def migratesTheJcrRepositoryAtStartAndRecordsTheNewVersion(): Unit = {
    // The JCR home must not exist beforehand, because jcrRepository creates it and the finally
    // deletes it.
    assertFalse(Home.exists)
    // Kept so the finally can restore stdin after it is replaced below.
    val in = System.in
    FileUtils.deleteDirectory(new java.io.File("target/jcrmigration"))
    System.setProperty("derby.stream.error.file", "target/derby.log") // Jackrabbit's Derby too
    PasswordEncrypter.init(DeployitKeys.DEFAULT_PASSWORD_ENCRYPTION_KEY) // as the launcher does
    val config = new ServerConfiguration
    // Binding port 0 gets a free port from the system; the socket is closed so the server can take
    // it.
    config.setHttpPort({ val s = new ServerSocket(0); try s.getLocalPort finally s.close() })
    config.setAdminPassword("admin") // the JCR repository's admin password too
    // The main database is an in-memory Derby database, which the context opened below reaches
    // again by name within the same JVM.
    System.setProperty("xl.repository.database.db-url", "jdbc:derby:memory:jcrmigration;create=true")
    Map("ci.stateFile" -> "target/jcrmigration/ci.state", "ci.errorLogLocation" -> "target/jcrmigration/errors", "ci-history.pause" -> "100ms").foreach { case (k, v) => System.setProperty(s"xl.migration.$k", v) }
    // Typesafe Config caches system properties, so the cache is dropped to make the properties set
    // above visible.
    com.typesafe.config.ConfigFactory.invalidateCaches()
    try {
      jcrRepository()
      val jetty = new Server("test server", config, ServerLaunchOptions.parseCommandLine(Array())).getContextRoot.getServer
      val db = try {
        System.setIn(new java.io.ByteArrayInputStream("yes\n".getBytes)) // the upgrader's question, then the migration's
        Console.withIn(new java.io.StringReader("yes\n"))(jetty.start())
        // Fails if the web application's Spring context did not start.
        DeployitSpringContextLoaderListener.checkCorrectlyInitialized()
        EventBusHolder.publish(new SystemStartedEvent()) // as the launcher does after the start
        // Opens a separate context with only these services on the same database, as user sa.
        val db = MainDatabase.context(MainDatabase.derby("jcrmigration") + ("db-username" -> "sa"), classOf[SqlRepositoryVersionService], classOf[SqlCiRepository], classOf[CiResolver],
          classOf[SqlRoleService], classOf[SqlPermissionService], classOf[CiHistoryRepository])
        val history = db.getBean(classOf[CiHistoryRepository]) // copied after the start
        // History is copied after the start, paced by ci-history.pause. The test therefore polls
        // every 200 ms, for up to 30 seconds, until both revisions exist.
        val until = System.currentTimeMillis + 30000
        while (history.getVersionRevisions("Infrastructure/dir/ci").size < 2 && System.currentTimeMillis < until) Thread.sleep(200)
        // Revision 1.0 is the checkpointed s0 state and 1.1 is the current s state.
        assertEquals(List("s0", "s"), List("1.0", "1.1").map(history.readRevision[DummyConfigurationItem]("Infrastructure/dir/ci", _).getStringProperty))
        // The context is returned from the block so the checks below can use it after jetty has
        // stopped.
        db
      } finally jetty.stop()
      try {
        assertEquals(ReleaseInfo.getReleaseInfo.getVersion, db.getBean(classOf[SqlRepositoryVersionService]).readVersionOfComponent("deployit").getVersion)
        val ci = db.getBean(classOf[SqlCiRepository]).read[DummyConfigurationItem]("Infrastructure/dir/ci", 1)
        // The Long 42 reads back as an int, and the reference resolves to target with its own
        // property.
        assertEquals(("s", "secret", 42, "Infrastructure/dir/target", "t"), (ci.getStringProperty, ci.getPasswordProperty, ci.getIntegerProperty, ci.getCiProperty.getId, ci.getCiProperty.getStringProperty))
        assertEquals((List("b", "a"), Map("k" -> "v=w")), (ci.getStringsListProperty.asScala.toList, ci.getMapProperty.asScala.toMap))
        val jdbc = db.getBean("mainJdbcTemplate", classOf[org.springframework.jdbc.core.JdbcTemplate])
        // Derby returns the selected column names in upper case, hence FILENAME and CONTENT as the
        // map keys.
        val artifact = jdbc.queryForMap("select a.filename, a.content from XLD_ARTIFACTS a join XLD_CIS c on a.ci_id = c.ID where c.path = ?", "/Applications/app/1.0/file")
        assertEquals(("a.txt", List.fill[Byte](300)(7)), (artifact.get("FILENAME"), artifact.get("CONTENT").asInstanceOf[Array[Byte]].toList))
        val role = db.getBean(classOf[SqlRoleService]).readRoleAssignments().asScala.toList
        assertEquals(List(("1", "deployers", List("alice"))), role.map(r => (r.getId, r.getName, r.getPrincipals.asScala.toList)))
        val permissions = db.getBean(classOf[SqlPermissionService])
        // Global permissions come from the security node and the directory's from its own
        // securityPermissions; both are given to deployers.
        assertEquals(List(Map("deployers" -> List("login")), Map("deployers" -> List("read"))), List("global", "Infrastructure/dir").map(permissions.readPermissions(_).asScala.map { case (r, ps) => r.getName -> ps.asScala.map(_.getPermissionName).toList }.toMap))
        // admin comes from the configured admin password and alice from the JCR user manager.
        assertEquals(List("admin", "alice"), jdbc.queryForList("select USERNAME from XL_USERS order by USERNAME", classOf[String]).asScala.toList)
        val alice = jdbc.queryForObject("select PASSWORD from XL_USERS where USERNAME = 'alice'", classOf[String])
        // The stored hash matches alice's JCR password but not her user name.
        assertEquals(List(true, false), List("4lice", "alice").map(new SqlUserConfiguration().passwordEncoder.matches(_, alice))) // her JCR password
        assertEquals("repo-1", jdbc.queryForObject("select value from XL_METADATA where name = 'repository_id'", classOf[String]))
      } finally db.close()
    } finally {
      System.setIn(in)
      // Clears the database URL and the migration properties set above.
      Seq("xl.repository.database.db-url", "xl.migration.ci.stateFile", "xl.migration.ci.errorLogLocation", "xl.migration.ci-history.pause").foreach(System.clearProperty)
      // Deletes the JCR home, the migration state folder and the work folder.
      Seq(Home, new java.io.File("target/jcrmigration"), new java.io.File("work")).foreach(FileUtils.deleteDirectory)
    }
  }

  @Test def movingCisFromAnotherDatabaseToTheEmbeddedOneIsAskedEvenWhenUpgradesAreForced(): Unit = {
    // Temporary JCR home that holds only a repository.xml.
    val home = java.nio.file.Files.createTempDirectory("jcr").toFile
    try {
      val xml = new java.io.File(home, "repository.xml") // Jackrabbit's default, its workspaces on PostgreSQL
      // Starts from Jackrabbit's bundled repository.xml and swaps its Derby workspace URL for a
      // PostgreSQL one, so the CIs live in another database.
      java.nio.file.Files.writeString(xml.toPath, new String(classOf[org.apache.jackrabbit.core.RepositoryImpl].getResourceAsStream("repository.xml").readAllBytes)
        .replace("jdbc:derby:${wsp.home}/db;create=true", "jdbc:postgresql://db/jcr"))
      val upgrader = new Deployit800CiMigrationUpgrader
      // Upgrades are forced, yet the move is still put to the user.
      upgrader.serverLaunchOptions = ServerLaunchOptions.parseCommandLine(Array("-force-upgrades"))
      upgrader.repositoryConfig = RepositoryConfig.create(xml, home)
      // The fields are set directly instead of through Spring, with Derby for both dialects.
      upgrader.mainSqlDialect = DerbyDialect
      upgrader.reportingSqlDialect = DerbyDialect
      // Answering no makes doUpgrade throw UpgradeRejectedException.
      assertThrows(classOf[UpgradeRejectedException], () => Console.withIn(new java.io.StringReader("no\n"))(upgrader.doUpgrade())) // before the migration (no factory)
    } finally FileUtils.deleteDirectory(home)
  }
}
