/*
 * Tests that data sets fill a Derby-backed SQL repository and task archive, with one database
 * named after each set. generate boots the repository and builds a context holding the repository
 * and archive beans. It then runs the set with its string arguments, hands the archive to a check,
 * and closes the context even when a step fails.
 */
package datasets

import com.torrotro.deployit.core.sql.MainDatabase
import com.torrotro.deployit.repository.{RepositoryServiceHolder, SearchParameters}
import com.torrotro.deployit.repository.sql.{CiHistoryRepository, SqlCiRepository, SqlRepositoryService, SqlRepositoryServiceTest}
import com.torrotro.deployit.rest.test.api.{DataSet, Generator}
import com.torrotro.deployit.task.ArchivedTaskSearchParameters
import com.torrotro.deployit.task.archive.sql.SqlTaskArchive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/** Data sets generated into an SQL repository and task archive. */
class DataSetsTest {
  private def generate(set: DataSet, args: String*)(check: SqlTaskArchive => Unit): Unit = {
    SqlRepositoryServiceTest.boot()
    val context = MainDatabase.context(MainDatabase.derby(set.name()), classOf[SqlCiRepository], classOf[CiHistoryRepository],
      classOf[SqlRepositoryService], classOf[RepositoryServiceHolder], classOf[SqlTaskArchive])
    try {
      // Assigned before generateSet, so that the generation and the check both use this context's
      // archive.
      Generator.taskArchive = context.getBean(classOf[SqlTaskArchive])
      set.generateSet(args.toList)
      check(Generator.taskArchive.asInstanceOf[SqlTaskArchive])
    } finally context.close()
  }

  @Test def ciExplorerSetMakesItsCisAndTasks(): Unit = generate(ciexplorer.CiExplorerSet1) { archive =>
    // The expected counts are 255 archived tasks in all, 6 of them for TestApp_Report, and 53 CIs
    // directly under Applications.
    assertEquals(255, archive.countTotalResults(new ArchivedTaskSearchParameters))
    assertEquals(6, archive.countTotalResults(new ArchivedTaskSearchParameters().forApplication("TestApp_Report")))
    assertEquals(53, RepositoryServiceHolder.getRepositoryService.list(new SearchParameters().setParent("Applications")).size)
  }

  /** 2 days of 10 deployments, each in 2 blocks of 1 block of 1 block of 3 steps, and a control task a day on an app read from the repository. */
  @Test def reportsSetMakesTasksWithNestedBlocks(): Unit = generate(ReportsPerformanceSet, "2", "10", "2", "1", "1", "3") { archive =>
    val tasks = archive.searchForTasks(new ArchivedTaskSearchParameters, false).iterator.asScala.toList.map(_.fully)
    // 2 days of 10 deployments give 20 non-control tasks, each with 2 × 1 × 1 × 3 = 6 steps.
    assertEquals(List.fill(20)(6), tasks.filter(_.getMetadata.get("taskType") != "CONTROL").map(_.getNrSteps))
    val secured = RepositoryServiceHolder.getRepositoryService.read[com.torrotro.deployit.plugin.api.udm.ConfigurationItem]("Applications").get$internalId
    // Filtering out nulls must leave exactly two values, one for each day's control task. Each
    // value is the internal id of Applications as text.
    assertEquals(List.fill(2)(secured.toString), tasks.map(_.getMetadata.get("controlTaskTargetSecureCI")).filter(_ != null))
  }
}
