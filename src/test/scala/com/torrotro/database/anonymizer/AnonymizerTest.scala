/*
 * Runs the anonymizer in a separate JVM with the test class path, inside a temporary home whose
 * conf files point the repository at an embedded Derby database. A source database with the main
 * Liquibase schema and one CI row is exported. A freshly created target database is then filled
 * with -import, and the row is checked.
 */
package com.torrotro.database.anonymizer

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.sql.{DriverManager, SQLException}

import com.torrotro.deployit.core.config.SqlConfiguration
import liquibase.Liquibase
import liquibase.database.jvm.JdbcConnection
import liquibase.resource.ClassLoaderResourceAccessor
import org.junit.jupiter.api.Assertions._
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.{AfterEach, Test}

/** Runs the anonymizer program as a process in a server home, against embedded Derby databases. */
class AnonymizerTest {
  private val home = Files.createTempDirectory("anonymizer").toFile
  // Set before the first Derby connection so Derby's log goes under target rather than the working
  // directory.
  System.setProperty("derby.stream.error.file", "target/derby.log")

  @AfterEach def removeHome(): Unit = FileUtils.deleteQuietly(home)

  private def url(db: String) = s"jdbc:derby:${new File(home, db).getAbsolutePath}"

  /**
   * Each use shuts the database down afterwards, releasing its files before the anonymizer process
   * opens the same database. Derby reports a successful shutdown by throwing SQLException, which
   * is why that exception is ignored.
   */
  private def withDb[T](db: String)(work: java.sql.Connection => T): T = {
    val c = DriverManager.getConnection(url(db) + ";create=true", "app", "")
    try work(c) finally {
      c.close()
      try DriverManager.getConnection(url(db) + ";shutdown=true") catch { case _: SQLException => }
    }
  }

  private def createSchema(db: String): Unit = withDb(db) { c =>
    // Empty contexts run every changeset of the main changelog.
    new Liquibase(SqlConfiguration.MainChangelog, new ClassLoaderResourceAccessor(), new JdbcConnection(c)).update("")
  }

  /**
   * Both conf files are rewritten before each run so the database URL follows db. An exit code
   * other than 0 fails the test, with the process log as the message.
   */
  private def anonymizer(db: String, args: String*): Unit = {
    new File(home, "conf").mkdirs()
    Files.write(new File(home, "conf/deployit.conf").toPath, "repository.keystore.password=pw\n".getBytes(UTF_8))
    Files.write(new File(home, "conf/xl-deploy.conf").toPath,
      s"xl.repository.database {\n  db-driver-classname = org.apache.derby.jdbc.EmbeddedDriver\n  db-url = \"${url(db)}\"\n  db-username = app\n  db-password = \"\"\n}\n".getBytes(UTF_8))
    val log = new File(home, "anonymizer.log")
    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    val process = new ProcessBuilder((Seq(java, "-cp", System.getProperty("java.class.path"), classOf[AnonymizerBootstrapper].getName) ++ args): _*)
      .directory(home).redirectErrorStream(true).redirectOutput(log).start()
    assertEquals(0, process.waitFor(), new String(Files.readAllBytes(log.toPath), UTF_8))
  }

  @Test def exportsAnonymizedAndImportsIntoAnEmptyDatabase(): Unit = {
    createSchema("source")
    withDb("source")(_.createStatement().executeUpdate(
      "insert into XLD_CIS (ci_type, name, path, created_by) values ('core.Directory', 'Applications', '/Applications', 'jdoe')"))
    anonymizer("source")
    assertTrue(new File(home, AnonymizerContants.DTD_FILE_NAME).isFile)

    createSchema("target")
    anonymizer("target", "-import")
    withDb("target") { c =>
      val rs = c.createStatement().executeQuery("select name, path, created_by, modified_by from XLD_CIS")
      assertTrue(rs.next())
      // name and path come back unchanged, created_by comes back as anonymous, and modified_by,
      // never set at insert, stays null.
      assertEquals(List("Applications", "/Applications", "anonymous", null), (1 to 4).map(rs.getString).toList)
      assertFalse(rs.next())
    }
  }
}
