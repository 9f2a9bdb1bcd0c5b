/*
 * Runs inside the server's web context and checks the support report's JSON against one deployed
 * application stored in the repository and one archived task. deploy registers a one-step task
 * whose metadata names the environment, the application and the environment's internal key. It
 * then runs the task and archives it. The main test stores two deployed files, one scanned for
 * placeholders and one not, and looks for fragments of the report. The last test checks avg on
 * plain numbers.
 */
package com.torrotro.deployit.support.report

import java.nio.file.Files

import com.torrotro.deployit.WebContextTest
import com.torrotro.deployit.engine.api.execution.{StepState, TaskExecutionState}
import com.torrotro.deployit.engine.tasker.{BlockBuilders, IEngine, TaskSpecification, TaskStep}
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.{ConfigurationItem, Container, DeployableArtifact, DeployedApplication}
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployedArtifact
import com.torrotro.deployit.plugin.test.v3.step.DummyLoggingStep
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.repository.sql.CiRepository
import com.torrotro.overthere.local.LocalFile
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken

import scala.jdk.CollectionConverters._

/** The support report in the running server (no REST interface declares a route for it): the year's top deployed applications from the repository and the task archive. */
class SupportReportServiceTest extends WebContextTest("support") {
  /**
   * Creates a configuration item of the named type through its descriptor, with the given id.
   */
  private def ci[T <: ConfigurationItem](t: String, id: String): T = Type.valueOf(t).getDescriptor.newInstance[T](id)

  /**
   * Returns the id of the archived task, which the report is expected to name as taskId.
   */
  private def deploy(environmentPk: Int): String = {
    val engine = bean(classOf[IEngine])
    // The ascription to StepState makes Arrays.asList build a list of StepState rather than of
    // TaskStep.
    val spec = new TaskSpecification(null, "Deploy", new UsernamePasswordAuthenticationToken("admin", null), null,
      BlockBuilders.steps("Steps", java.util.Arrays.asList(new TaskStep(new DummyLoggingStep(3, 1)): StepState)).build(), null, true, true)
    Map("taskType" -> "INITIAL", "environment" -> "Environments/env", "application" -> "app", "environment_internal_id" -> environmentPk.toString)
      .foreach { case (k, v) => spec.getMetadata.put(k, v) }
    val id = engine.register(spec)
    engine.execute(id)
    // Polls every 10 ms for at most 10 s until the task reaches EXECUTED, then archives it whether
    // or not that state was reached.
    val end = System.currentTimeMillis() + 10000
    while (engine.retrieve(id).getState != TaskExecutionState.EXECUTED && System.currentTimeMillis() < end) Thread.sleep(10)
    engine.archive(id)
    id
  }

  @Test def reportsTheDeployedApplicationsWithTheirArtifactsPlaceholdersAndLongestTasks(): Unit = {
    val host = ci[Container]("overthere.LocalHost", "Infrastructure/host")
    val dir = Files.createTempDirectory("support")
    // Pairs a file.File artifact holding the given content with a file.DeployedFile on the host
    // that carries the given placeholder values.
    def deployed(name: String, content: String, scan: Boolean, placeholders: Map[String, String]) = {
      val file = ci[DeployableArtifact]("file.File", s"Applications/app/1.0/$name")
      file.setFile(LocalFile.valueOf(Files.writeString(dir.resolve(name), content).toFile))
      file.setProperty("scanPlaceholders", scan)
      val d = ci[BaseDeployedArtifact[DeployableArtifact, Container]]("file.DeployedFile", s"Infrastructure/host/$name")
      d.setDeployable(file)
      d.setContainer(host)
      d.setPlaceholders(placeholders.asJava)
      (file, d)
    }
    // Worked numbers: app.conf holds "port={{port}}", 13 bytes, scanned; run.sh holds "run", 3
    // bytes, not scanned; app.conf has 2 placeholder values and run.sh none, giving 2 resolved
    // placeholders and 2 deployeds.
    val files = Seq(deployed("app.conf", "port={{port}}", scan = true, Map("port" -> "8080", "host" -> "web")), deployed("run.sh", "run", scan = false, Map()))
    val app = ci[DeployedApplication]("udm.DeployedApplication", "Environments/env/app")
    files.foreach(f => app.addDeployed(f._2))
    app.setOrchestrator(List("sequential-by-container").asJava)
    // Stores every item in one create call, including the parents that the ids refer to.
    bean(classOf[RepositoryService]).create(Seq[ConfigurationItem](host, ci("udm.Application", "Applications/app"),
      ci("udm.DeploymentPackage", "Applications/app/1.0"), ci("udm.Environment", "Environments/env"), app) ++ files.flatMap(f => Seq(f._1, f._2)): _*)
    // pk returns an Option; get fails the test if the environment was not stored.
    val task = deploy(bean(classOf[CiRepository]).pk("Environments/env").get)

    val json = bean(classOf[SupportReportService]).top10DeployedApplicationsInYearJson()
    // Checks substrings instead of parsing, so the order of fields and any other fields in the
    // JSON do not matter.
    Seq(""""deployedApplicationId":"Environments/env/app"""", """"environmentId":"Environments/env"""", """"amountOfDeployeds":2""",
      """"amountOfResolvedPlaceholders":2""", """"scanPlaceholdersOn":{"number":1,"sizeOfBytes":13}""", """"scanPlaceholdersOff":{"number":1,"sizeOfBytes":3}""",
      """"numberOfResolvedPlaceholders":2""", """"numberOfSteps":1""", s""""taskId":"$task"""", """"orchestrators":["sequential-by-container"]""")
      .foreach(part => assertTrue(json.contains(part), s"$part in $json"))
  }

  @Test def averagesRoundHalfUpAndNothingPerNothingIsZero(): Unit = {
    // 5 / 3 = 1.666..., which rounds half up to 1.67; a zero count gives 0.0 rather than an
    // infinite or NaN result.
    assertEquals(1.67f, report.avg(5, 3))
    assertEquals(0.0f, report.avg(5, 0))
  }
}
