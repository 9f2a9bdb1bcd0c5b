/*
 * Runs the CI migration from an old JCR repository into a Derby SQL repository, with the migrator
 * built by the MigratorFactory bean. It covers a name too long to migrate, a failed run that is
 * resumed, a property the database refuses, and artifacts kept in a database data store. The
 * migrating helper boots the types, sets up the Spring context, and creates a fresh JCR repository
 * filled by the content function. It then hands the test a migrate function, a function that
 * changes the JCR content and saves it, the JDBC template and the error log directory. Afterwards
 * it shuts the repository down, closes the context and deletes the temporary directory.
 */
package com.torrotro.deployit.migration

import java.io.File
import java.nio.file.Files

import com.torrotro.deployit.ServerConfiguration
import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.util.{DeployitKeys, PasswordEncrypter}
import com.torrotro.deployit.config.CiMigrationConfig
import com.torrotro.deployit.core.config.XldConfig
import com.torrotro.deployit.core.sql.MainDatabase
import com.torrotro.deployit.jcr.JcrTemplate
import com.torrotro.deployit.metadata.sql.SqlRepositoryMetadataService
import com.torrotro.deployit.migration.OldJcrRepository.ci
import com.torrotro.deployit.repository.sql.artifacts._
import com.torrotro.deployit.security.sql.{CiResolver, SqlPermissionService, SqlRoleService}
import com.torrotro.deployit.upgrade.UpgradeRejectedException
import com.torrotro.deployit.upgrade.sql.SqlRepositoryVersionService
import com.typesafe.config.ConfigFactory
import javax.jcr.Session
import org.apache.commons.io.FileUtils
import org.apache.jackrabbit.core.RepositoryImpl
import org.apache.jackrabbit.core.config.RepositoryConfig
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.springframework.jdbc.core.JdbcTemplate

import scala.jdk.CollectionConverters._

/**
 * An XldConfig over an empty configuration, given to the Spring context as a bean class.
 */
class EmptyXldConfig extends XldConfig(ConfigFactory.empty())

/** The migration of a JCR repository as MigratorFactory puts it together: its checks, restart and property errors. */
class MigratorFactoryTest {
  /**
   * A null dataStore keeps artifacts inline in the JCR repository. Any other value is a DataStore
   * element used when the repository is created, and it also turns artifacts.inline off.
   */
  private def migrating(db: String, dataStore: String = null)(content: Session => Unit)(test: (() => Unit, (Session => Unit) => Unit, JdbcTemplate, File) => Unit): Unit = {
    LocalBooter.boot() // the types
    PasswordEncrypter.init(DeployitKeys.DEFAULT_PASSWORD_ENCRYPTION_KEY)
    val dir = Files.createTempDirectory("jcrmigration").toFile
    val ctx = MainDatabase.context(MainDatabase.derby(db), classOf[SqlRoleService], classOf[SqlPermissionService], classOf[CiResolver], classOf[SqlRepositoryMetadataService],
      classOf[SqlRepositoryVersionService], classOf[MigrationRepository], classOf[ArtifactRepository], classOf[DbArtifactDataRepository], classOf[FileArtifactDataRepository],
      classOf[DbArtifactRepository], classOf[EmptyXldConfig], classOf[MigratorFactory])
    val home = new File(dir, "jcr")
    OldJcrRepository.create(home, dataStore)(content)
    val config = RepositoryConfig.create(new File(home, "repository.xml"), home)
    val repository = RepositoryImpl.create(config)
    try {
      val template = new JcrTemplate(repository, { val c = new ServerConfiguration; c.setAdminPassword("admin"); c })
      // The state file and error log sit in the temporary directory, so each test starts with no
      // earlier state. All other settings fall back to the reference configuration.
      val settings = new CiMigrationConfig(ConfigFactory.parseString(s"xl.migration.ci { stateFile = $dir/state, errorLogLocation = $dir/errors, artifacts.inline = ${dataStore == null} }").withFallback(ConfigFactory.defaultReference()))
      // Each call asks the factory for a new migrator, so a second call can resume only from what
      // the first run left in the state file and the database.
      def migrate(): Unit = ctx.getBean(classOf[MigratorFactory]).createMigrator(config, template, settings).migrate()
      test(() => migrate(), (f: Session => Unit) => template.execute { (s: Session) => f(s); s.save() }, ctx.getBean("mainJdbcTemplate", classOf[JdbcTemplate]), new File(dir, "errors"))
    } finally { repository.shutdown(); ctx.close(); FileUtils.deleteDirectory(dir) }
  }

  /**
   * All CI paths in sorted order, so the whole set of created CIs can be compared at once.
   */
  private def paths(jdbc: JdbcTemplate) = jdbc.queryForList("select path from XLD_CIS order by path", classOf[String]).asScala.toList

  @Test def aCiWhoseNameIsTooLongStopsTheMigrationBeforeTheSqlRepositoryIsCleared(): Unit =
    migrating("migration-toolong")(ci(_, "Infrastructure/" + "x" * 256, "core.Directory")) { (migrate, _, jdbc, _) =>
      // This row is written before migrating. Its survival shows the rejection happened before the
      // SQL repository was cleared.
      jdbc.update("insert into XL_USERS (USERNAME, PASSWORD) values ('bob', 'b')")
      assertThrows(classOf[UpgradeRejectedException], () => migrate())
      assertEquals(1, jdbc.queryForObject("select count(*) from XL_USERS", classOf[Integer]))
    }

  @Test def aFailedMigrationGoesOnFromItsStateFileWithoutCreatingTheCisAgain(): Unit =
    migrating("migration-restart")(ci(_, "Infrastructure/ci", "test-ci.DummyConfigurationItem", "stringProperty" -> "s", "ciProperty" -> "lost")) { (migrate, jcr, jdbc, _) =>
      // The first run throws on ciProperty, which points at a missing node, yet the CI row already
      // exists afterwards, as the next query shows.
      assertThrows(classOf[NoSuchElementException], () => migrate()) // a reference to a node that isn't there
      def pk = jdbc.queryForObject("select ID from XLD_CIS where path = '/Infrastructure/ci'", classOf[Integer])
      val created = pk
      // Removing the dangling reference lets the second run finish. The unchanged ID shows the CI
      // was not inserted again.
      jcr(_.getProperty("/Infrastructure/ci/ciProperty").remove())
      migrate()
      assertEquals(created, pk)
      // The four root directories and the one CI, each present exactly once.
      assertEquals(List("/Applications", "/Configuration", "/Environments", "/Infrastructure", "/Infrastructure/ci"), paths(jdbc))
      assertEquals("s", jdbc.queryForObject("select string_value from XLD_CI_PROPERTIES where name = 'stringProperty'", classOf[String]))
    }

  @Test def aPropertyTheDatabaseRefusesIsReportedAndTheOthersAreKept(): Unit =
    migrating("migration-errors")(ci(_, "Infrastructure/ci", "test-ci.DummyConfigurationItem", "stringProperty" -> "s", "passwordProperty" -> "p" * 5000)) { (migrate, _, jdbc, errors) =>
      migrate()
      // The database refuses the 5000-character password, but the string property is still stored,
      // and the error file names the refused property.
      assertEquals(List("stringProperty"), jdbc.queryForList("select name from XLD_CI_PROPERTIES", classOf[String]).asScala.toList)
      assertTrue(Files.readString(errors.listFiles.head.toPath).contains("passwordProperty: "))
    }

  @Test def artifactsOfADatabaseDataStoreAreCopiedInBatchesAndGivenToTheirCis(): Unit =
    // The JCR data store is a Derby database under the repository home, so artifact content lives
    // outside the node tree.
    migrating("migration-dbstore", """<DataStore class="org.apache.jackrabbit.core.data.db.DbDataStore"><param name="url" value="jdbc:derby:${rep.home}/datastore;create=true"/>
      <param name="databaseType" value="derby"/><param name="driver" value="org.apache.derby.jdbc.EmbeddedDriver"/><param name="user" value=""/><param name="password" value=""/></DataStore>""") { s =>
      ci(s, "Applications/app", "udm.Application"); ci(s, "Applications/app/1.0", "udm.DeploymentPackage")
      // A 300-byte artifact in which every byte is 7, so the copied content can be compared byte
      // for byte.
      ci(s, "Applications/app/1.0/file", "test-ci.DummyFileArtifact", "$filename" -> "a.txt", "$data" -> Array.fill[Byte](300)(7))
    } { (migrate, _, jdbc, _) =>
      migrate()
      // One data row for the one artifact, and the artifact row joined to its CI holds the
      // filename and the same 300 bytes.
      assertEquals(1, jdbc.queryForObject("select count(*) from XLD_ARTIFACT_DATA", classOf[Integer]))
      val artifact = jdbc.queryForMap("select a.filename, a.content from XLD_ARTIFACTS a join XLD_CIS c on a.ci_id = c.ID where c.path = ?", "/Applications/app/1.0/file")
      assertEquals(("a.txt", List.fill[Byte](300)(7)), (artifact.get("FILENAME"), artifact.get("CONTENT").asInstanceOf[Array[Byte]].toList))
    }
}
