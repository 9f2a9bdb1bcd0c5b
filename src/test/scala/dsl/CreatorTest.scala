/*
 * Tests the data-set DSL. EarUtils and EnvironmentUtils add environments, servers and a package to
 * a Creator's change set, which is then executed on an SQL repository over a Derby database named
 * "dsl". The assertions read the created CIs back and check their ids, members and properties.
 */
package dsl

import com.torrotro.deployit.plugin.api.udm.{Application, Environment}
import com.torrotro.deployit.plugin.test.v3.{DummyEar, DummyJeeServer}
import com.torrotro.deployit.core.sql.MainDatabase
import com.torrotro.deployit.repository.{ChangeSet, RepositoryService}
import com.torrotro.deployit.repository.sql.{CiHistoryRepository, SqlCiRepository, SqlRepositoryService, SqlRepositoryServiceTest}
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/** The data-set DSL builds environments of test servers and packages of EARs in one change set of the SQL repository. */
class CreatorTest {
  @Test def createsEnvironmentsAndPackagesInTheRepository(): Unit = {
    SqlRepositoryServiceTest.boot()
    val context = MainDatabase.context(MainDatabase.derby("dsl"), classOf[SqlCiRepository], classOf[CiHistoryRepository], classOf[SqlRepositoryService])
    val repository = context.getBean(classOf[RepositoryService])
    try {
      val c = new Creator(new ChangeSet)
      val utils = new EarUtils with EnvironmentUtils {}
      // The test expects environment 1dslEnv1 with members dslServer0 and dslServer1, whose
      // amountOfKBLogFiles and numberOfSteps come back as 64 and 3.
      utils.createEnvsWithServers(c, 2, 2, "dsl", 64, 3)
      utils.createPackageWithDummyEarWithFailingStep(c, "dslApp", 2, 2, "ear")
      // Applies the whole change set to the repository, and every read below comes after it.
      repository.execute(c.changeSet)

      val env: Environment = repository.read("Environments/1dslEnv1")
      assertEquals(Set("Infrastructure/dslServer0", "Infrastructure/dslServer1"), env.getMembers.asScala.map(_.getId).toSet)
      val server: DummyJeeServer = repository.read("Infrastructure/dslServer1")
      assertEquals((64, 3, "dummy.host"), (server.getProperty[Int]("amountOfKBLogFiles"), server.getProperty[Int]("numberOfSteps"), server.getProperty[String]("hostName")))
      // Version 1.0 of dslApp holds earfailing0, which is expected to be flagged to fail on
      // deployment.
      val failing: DummyEar = repository.read("Applications/dslApp/1.0/earfailing0")
      assertEquals(true, failing.getProperty[Boolean]("failToDeployOnDummyJeeServer"))
      assertEquals("1.0", repository.read[Application]("Applications/dslApp").getProperty[String]("lastVersion"))
    } finally context.close()
  }
}
