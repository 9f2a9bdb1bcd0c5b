/*
 * Starts only the beans the SQL support report needs, on a Derby database named "report". It
 * stores two deployed applications that share deployeds and checks how SqlSupportReportRepository
 * ranks them by number of deployeds. It then fills the task archive through the DataSet helpers
 * and checks which tasks are listed as an application's longest.
 */
package com.torrotro.deployit.support.report.sql

import ai.digital.deploy.tasker.common.TaskType._
import com.torrotro.deployit.core.sql.MainDatabase
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.{ConfigurationItem, Deployed, DeployedApplication}
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem
import com.torrotro.deployit.repository.{RepositoryService, RepositoryServiceHolder}
import com.torrotro.deployit.repository.sql.{CiHistoryRepository, SqlCiRepository, SqlRepositoryService, SqlRepositoryServiceTest}
import com.torrotro.deployit.rest.test.api.{Generator, DataSet}
import com.torrotro.deployit.task.archive.sql.SqlTaskArchive
import dsl.TaskState.SUCCESSFUL
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class SqlSupportReportRepositoryTest {

  @Test def findsTheApplicationsWithMostDeployedsAndTheirLongestDeploymentTasks(): Unit = {
    // Boots the type system before the context is created, so the types used below can be
    // resolved.
    SqlRepositoryServiceTest.boot()
    val context = MainDatabase.context(MainDatabase.derby("report"), classOf[SqlCiRepository], classOf[CiHistoryRepository], classOf[SqlRepositoryService],
      classOf[RepositoryServiceHolder], classOf[SqlTaskArchive], classOf[SqlSupportReportRepository])
    // The context is closed in finally, even when an assertion fails.
    try {
      val repository = context.getBean(classOf[RepositoryService])
      def ci[T <: ConfigurationItem](t: String, id: String): T = Type.valueOf(t).getDescriptor.newInstance[T](id)
      val deployeds = Seq("a", "b").map(n => ci[Deployed[_, _]]("test-plugin.Greeting", s"Infrastructure/host/$n"))
      def app(id: String, ds: Seq[Deployed[_, _]]) = { val a = ci[DeployedApplication]("udm.DeployedApplication", id); a.setDeployeds(ds.toSet[Deployed[_, _]].asJava); a }
      // app holds both deployeds and small holds only a, so with n = 1 the single entry is app
      // with 2.
      repository.create(Seq[ConfigurationItem](ci("overthere.LocalHost", "Infrastructure/host"), ci("udm.Application", "Applications/app"), ci("udm.Environment", "Environments/env"),
        app("Environments/env/app", deployeds), app("Environments/env/small", deployeds.take(1))) ++ deployeds: _*)
      val reports = context.getBean(classOf[SqlSupportReportRepository])
      // A window of one day on each side of now, so records created during the test fall inside
      // it.
      val (begin, end) = (DateTime.now.minusDays(1), DateTime.now.plusDays(1))

      val top = reports.topNDeployedApplications(begin, end, 1)
      assertEquals(Seq((2, "Environments/env/app", "Environments/env")), top.map(t => (t.amountOfDeployeds, t.deployedApplicationId, t.environmentId)))

      // DataSet's task helpers write through Generator.taskArchive, so it must point at this
      // context's archive before tasks are created.
      Generator.taskArchive = context.getBean(classOf[SqlTaskArchive])
      // The anonymous DataSet has a no-op generateSet; it exists only to reach createCurrentTask
      // from TaskUtils.
      val tasks = new DataSet with dsl.TaskUtils { def name() = "report"; def generateSet(args: List[String]): Unit = () }
      val (application, env) = (repository.read[BaseConfigurationItem]("Applications/app"), repository.read[BaseConfigurationItem]("Environments/env"))
      // Creates three successful tasks lasting 10, 30 and 50 minutes, of the types INITIAL,
      // UPGRADE and ROLLBACK.
      Seq(10 -> INITIAL, 30 -> UPGRADE, 50 -> ROLLBACK).foreach { case (minutes, t) => tasks.createCurrentTask(application, "1.0", env, 0, minutes, SUCCESSFUL, t) }
      val longest = reports.topNTasks(begin, end, 5, repository.read[DeployedApplication]("Environments/env/app"), top.head)
      // Durations come back in milliseconds and are divided by 60000 to get minutes; the 50-minute
      // ROLLBACK is not listed, and the other two come longest first.
      assertEquals(Seq(30, 10), longest.map(_.durationMillis / 60000))
    } finally context.close()
  }
}
