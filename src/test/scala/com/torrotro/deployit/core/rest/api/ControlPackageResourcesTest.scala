/*
 * Exercises control tasks, inspection, task lifecycle refusals, package import and
 * environment/host queries through the REST API, in XML unless a call asks for JSON. A task is
 * prepared with a GET, created by POSTing the prepared body, started with runTask, then checked
 * over REST and directly through the engine bean. Refusals are asserted as a status plus a
 * fragment of their message, and one check counts incomplete tasks to show that a refused control
 * leaves none behind.
 */
package com.torrotro.deployit.core.rest.api

import com.torrotro.deployit.WebContextTest
import java.io.File

import com.torrotro.deployit.engine.api.execution.{FetchMode, StepExecutionState, TaskExecutionState}
import com.torrotro.deployit.engine.tasker.IEngine
import com.torrotro.deployit.packager.DarPackager
import com.torrotro.deployit.plugin.mail.SmtpServer
import com.torrotro.deployit.packager.writers.ManifestXmlWriter
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.{Application, ConfigurationItem, Container, Deployed, DeployedApplication, DeploymentPackage, Environment}
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.security.UserService
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.{AfterAll, Test}
import standin.SmtpStandIn

import scala.jdk.CollectionConverters._

/** Control tasks, package import and the environment/host relations over the server's web context, behind the licence filter. */
class ControlPackageResourcesTest extends WebContextTest("controlpackage") {
  /**
   * DARs for the import test are built here; the directory is deleted after all tests.
   */
  private val importable = new File("importablePackages")

  /**
   * Calls that do not pass accept get XML.
   */
  override protected def accepts = "application/xml"

  @AfterAll def removeImportables(): Unit = FileUtils.deleteDirectory(importable)

  private def ci[T <: ConfigurationItem](t: String, id: String): T = Type.valueOf(t).getDescriptor.newInstance[T](id)

  /**
   * Needs the test-v3 plugin types on the server's classpath.
   */
  @Test def anInspectionTaskRunsTheInspectStepsAndItsOwnerRetrievesTheFoundItems(): Unit = {
    val prepared = call("POST", "/inspection/prepare", """<test-v3.DummyJeeCluster id="Infrastructure/cluster"/>""").getContentAsString
    // Preparation answers the given CI wrapped in an inspection element.
    assertTrue(prepared.contains("<inspection><test-v3.DummyJeeCluster id=\"Infrastructure/cluster\""), prepared)
    val id = call("POST", "/inspection", prepared).getContentAsString
    val early = call("GET", s"/inspection/retrieve/$id")
    // Retrieving before the task has run answers 500 with a not-finished message.
    assertEquals((500, true), (early.getStatus, early.getContentAsString.contains("is not yet finished")), early.getContentAsString)
    runTask(id)
    val found = call("GET", s"/inspection/retrieve/$id").getContentAsString
    // The inspection finds two servers under the cluster, numbered 1 and 2.
    assertTrue(Seq(1, 2).forall(n => found.contains(s"""<test-v3.DummyDiscoveredJeeServer id="Infrastructure/cluster/DummyJeeServer$n">""")), found)
    // Inspecting a Directory is refused with 400.
    assertEquals(400, call("POST", "/inspection", """<inspection><core.Directory id="Infrastructure/d"/></inspection>""").getStatus)
    bean(classOf[UserService]).create("nobody", "n0body") // holds no permission
    // A user with no permission gets 403 on both inspection and the environment's hosts.
    assertEquals((403, 403), (call("GET", "/inspection/prepare/Infrastructure/web", user = "nobody:n0body").getStatus,
      call("GET", "/environment/Environments/test/hosts", accept = "application/json", user = "nobody:n0body").getStatus))
  }

  @Test def aPreparedControlTaskBecomesATaskThatRuns(): Unit = {
    val smtp = new SmtpStandIn
    try {
      val mail = ci[SmtpServer]("mail.SmtpServer", "Configuration/mail")
      // Points the mail server CI at the local SMTP server's port and sets its properties one by
      // one by name.
      Seq("host" -> "127.0.0.1", "port" -> Integer.valueOf(smtp.port()), "fromAddress" -> "deploy@example.com", "testAddress" -> "ops@example.com").foreach { case (k, v) => mail.setProperty(k, v) }
      bean(classOf[RepositoryService]).create(mail)
      val control = call("GET", "/control/prepare/sendTestMail/Configuration/mail")
      // The prepared control names the control task and holds the mail server CI.
      assertTrue(control.getContentAsString.contains("<control controlName=\"sendTestMail\"><mail.SmtpServer id=\"Configuration/mail\">"), control.getContentAsString)
      val created = call("POST", "/control", control.getContentAsString)
      assertEquals(200, created.getStatus, created.getContentAsString)
      val id = created.getContentAsString
      runTask(id)
      // The test mail went to the configured testAddress.
      assertEquals(java.util.List.of("ops@example.com"), smtp.received.get(0).recipients)
      // an executed task only waits to be archived: it does not start again, nor stop, abort or take a pause; the refusals answer 400 with their message
      val (again, stop, abort) = (call("POST", s"/tasks/v2/$id/start"), call("POST", s"/tasks/v2/$id/stop"), call("POST", s"/task/$id/abort"))
      // Starting again is refused, and the engine still reports EXECUTED afterwards.
      assertEquals((400, true, TaskExecutionState.EXECUTED), (again.getStatus, again.getContentAsString.contains("EXECUTED"), bean(classOf[IEngine]).retrieve(id).getState), again.getContentAsString)
      assertEquals((400, true), (stop.getStatus, stop.getContentAsString.contains(s"Task $id is not running")), stop.getContentAsString)
      assertEquals((400, true), (abort.getStatus, abort.getContentAsString.contains(s"Task $id cannot be aborted in state EXECUTED")), abort.getContentAsString)
      // Pausing is refused through both APIs, by step path and by step number.
      for (pause <- Seq(s"/tasks/v2/$id/step/0_1_1/pause", s"/task/$id/pause/1")) assertEquals(400, call("POST", pause, accept = "application/json").getStatus, pause)
      // The task has exactly one step, and it is DONE.
      assertEquals(List(StepExecutionState.DONE), bean(classOf[IEngine]).retrieve(id).getSteps.asScala.map(_.getState).toList)
      // archived DONE, its step is read by number as by path
      assertEquals(204, call("POST", s"/tasks/v2/$id/archive").getStatus)
      val (byNumber, byPath) = (call("GET", s"/task/$id/step/1"), call("GET", s"/tasks/v2/$id/step/0_1_1"))
      // Step 1 by number and step 0_1_1 by path give the same body; the archived task itself still
      // reports DONE.
      assertEquals((200, byPath.getContentAsString, true), (byNumber.getStatus, byNumber.getContentAsString, call("GET", s"/task/$id").getContentAsString.contains("DONE")), byNumber.getContentAsString)
      // An unknown control name is refused both when preparing and when creating the task.
      assertEquals(400, call("GET", "/control/prepare/noSuchTask/Configuration/mail").getStatus)
      val unknown = call("POST", "/control", control.getContentAsString.replace("controlName=\"sendTestMail\"", "controlName=\"noSuchTask\""))
      assertEquals((400, true), (unknown.getStatus, unknown.getContentAsString.contains("does not have a control task named noSuchTask")), unknown.getContentAsString)
      // a control task that refuses its input answers 400 with its message, and no task is made
      val incomplete = bean(classOf[IEngine]).getAllIncompleteTasks(FetchMode.SUMMARY).size
      // Blanking the test address makes the control task refuse its input.
      val refused = call("POST", "/control", control.getContentAsString.replace("ops@example.com", ""))
      assertEquals((400, true, incomplete), (refused.getStatus, refused.getContentAsString.contains("Please fill in the testAddress property before trying to send a test mail."), bean(classOf[IEngine]).getAllIncompleteTasks(FetchMode.SUMMARY).size), refused.getContentAsString)
      // a step of the older step API: the local host's connection check
      bean(classOf[RepositoryService]).create(ci[ConfigurationItem]("overthere.LocalHost", "Infrastructure/local"))
      val check = call("POST", "/control", call("GET", "/control/prepare/checkConnection/Infrastructure/local").getContentAsString).getContentAsString
      runTask(check)
      assertEquals(TaskExecutionState.EXECUTED, bean(classOf[IEngine]).retrieve(check).getState)
      // a task with a parameter type: its parameters go out and come back with the control
      val source = ci[ConfigurationItem]("stitch.GitSource", "Configuration/source")
      source.setProperty("repositoryUrl", "file:///nowhere")
      bean(classOf[RepositoryService]).create(source)
      val sync = call("GET", "/control/prepare/synchronizeSource/Configuration/source").getContentAsString
      // The prepared control carries a SyncParameters CI with an empty id after the source.
      assertTrue(sync.contains("</stitch.GitSource><stitch.SyncParameters id=\"\""), sync)
      // its clone of nowhere fails; a failed task is not archived
      val failed = call("POST", "/control", sync).getContentAsString
      runTask(failed)
      val archived = call("POST", s"/tasks/v2/$failed/archive")
      assertEquals((400, true, TaskExecutionState.FAILED), (archived.getStatus, archived.getContentAsString.contains(s"Task $failed cannot be archived in state FAILED"), bean(classOf[IEngine]).retrieve(failed).getState), archived.getContentAsString)
    } finally smtp.close()
  }

  @Test def skippingOrPausingAtAStepTheTaskDoesNotHaveIsRefusedAndPausingAtARealStepAddsAPauseStep(): Unit = {
    bean(classOf[RepositoryService]).create(ci[ConfigurationItem]("overthere.LocalHost", "Infrastructure/skipping"))
    val id = call("POST", "/control", call("GET", "/control/prepare/checkConnection/Infrastructure/skipping").getContentAsString).getContentAsString
    // The v2 API takes step paths in a JSON array and the older one takes numbers; this task has
    // neither step 0_1_9 nor step 9.
    for ((tasks, steps, step) <- Seq(("/tasks/v2", "[\"0_1_9\"]", "0_1_9"), ("/task", "[9]", "9"))) {
      val skip = call("POST", s"$tasks/$id/skip", steps, accept = "application/json")
      assertEquals((400, true), (skip.getStatus, skip.getContentAsString.contains(s"Task $id has no step $step")), skip.getContentAsString)
    }
    // Pausing at a path the task does not have is refused for both paths.
    for (step <- Seq("0_1_9", "0_9_1")) {
      val pause = call("POST", s"/tasks/v2/$id/step/$step/pause", accept = "application/json")
      assertEquals((400, true), (pause.getStatus, pause.getContentAsString.contains(s"Task $id has no step $step")), pause.getContentAsString)
    }
    val check = "Check connection to Infrastructure/skipping [overthere.LocalHost]"
    // Reads the task's state and its steps as (description, state) pairs straight from the engine.
    def stateAndSteps = { val task = bean(classOf[IEngine]).retrieve(id); (task.getState, task.getSteps.asScala.map(s => s.getDescription -> s.getState).toList) }
    assertEquals((TaskExecutionState.PENDING, List(check -> StepExecutionState.PENDING)), stateAndSteps)
    // Pausing at the real step 0_1_1 inserts a Wait for user input step before it, and the task
    // stays PENDING.
    val pause = call("POST", s"/tasks/v2/$id/step/0_1_1/pause", accept = "application/json")
    assertEquals(200, pause.getStatus, pause.getContentAsString)
    assertEquals((TaskExecutionState.PENDING, List("Wait for user input" -> StepExecutionState.PENDING, check -> StepExecutionState.PENDING)), stateAndSteps)
  }

  @Test def anImportablePackageIsListedAndImportedIntoTheRepository(): Unit = {
    val pkg = ci[DeploymentPackage]("udm.DeploymentPackage", "Applications/shop/1.0")
    pkg.setApplication(ci[Application]("udm.Application", "Applications/shop"))
    importable.mkdirs()
    val dar = new DarPackager(new ManifestXmlWriter()).buildPackage(pkg, importable.getPath).getFile
    // The listing is a JSON array of file names and holds only this DAR.
    assertEquals(s"""["${dar.getName}"]""", call("GET", "/package/import", accept = "application/json").getContentAsString)
    val imported = call("POST", s"/package/import/${dar.getName}")
    assertEquals(200, imported.getStatus, imported.getContentAsString)
    assertTrue(imported.getContentAsString.contains("<udm.DeploymentPackage id=\"Applications/shop/1.0\">"), imported.getContentAsString)
    // The imported version is stored with its application set.
    assertEquals("Applications/shop", bean(classOf[RepositoryService]).read[DeploymentPackage]("Applications/shop/1.0").getApplication.getId)
    // Importing a file that is not in the directory answers 404.
    assertEquals(404, call("POST", "/package/import/none.dar").getStatus)
  }

  @Test def environmentsAndHostsAnswerFromTheRepositoryRelations(): Unit = {
    // The host is a member of the environment, and the deployed application holds a deployed whose
    // id lies under the host; queries rely on these links.
    val (host, deployed, env) = (ci[Container]("overthere.LocalHost", "Infrastructure/web"), ci[Deployed[_, _]]("test-plugin.Greeting", "Infrastructure/web/hi"), ci[Environment]("udm.Environment", "Environments/test"))
    env.setMembers(Set(host).asJava)
    val app = ci[DeployedApplication]("udm.DeployedApplication", "Environments/test/app")
    app.setDeployeds(Set[Deployed[_, _]](deployed).asJava)
    bean(classOf[RepositoryService]).create(host, deployed, env, app)
    val hosts = call("GET", "/environment/Environments/test/hosts", accept = "application/json").getContentAsString
    // The host entry carries a lastDeploymentDateString value that begins with 20.
    assertTrue(hosts.contains("\"Infrastructure/web\"") && hosts.contains("lastDeploymentDateString\":\"20"), hosts)
    assertTrue(call("GET", "/environment/Environments/test/deployed-applications", accept = "application/json").getContentAsString.contains("Environments/test/app"))
    assertTrue(call("GET", "/host/deployed-applications/Infrastructure/web", accept = "application/json").getContentAsString.contains("Environments/test/app"))
    // The name filter TEST matches the environment test whatever the case.
    assertTrue(call("GET", "/host/Infrastructure/web/environments?name=TEST", accept = "application/json").getContentAsString.contains("Environments/test"))
    // The host belongs to exactly one environment.
    assertEquals("1", call("GET", "/host/Infrastructure/web/environments/count", accept = "application/json").getContentAsString)
  }
}
